/*
 * Loads the game's HTML page into a WebView with JavaScript and DOM storage on, then wires two
 * overlay buttons: one opens the gamepad dialog and the other opens the save menu. Both managers
 * are built once in onCreate and captured by the click listeners, so every press reuses the same
 * instance.
 */
package com.cysalia.only

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher activity: the game's WebView, with buttons over it for the gamepad dialog and the
 * save menu.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The !! makes a layout without this id fail at launch instead of on first use.
        val webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        // The game keeps its saves in localStorage, which SaveManager writes into.
        webView.settings.domStorageEnabled = true
        webView.loadUrl("file:///android_asset/game/index.html")

        // SaveManager registers result launchers, so it is built here, before STARTED.
        val saveManager = SaveManager(this, webView, packageName)
        // The tests read the round keys added by the gamepad dialog back as Button children of
        // this root FrameLayout.
        val gamepadManager = GamepadManager(this, webView, findViewById<FrameLayout>(R.id.root)!!)

        findViewById<Button>(R.id.btn_gamepad)!!.setOnClickListener { gamepadManager.showGamepadDialog() }
        findViewById<Button>(R.id.btn_save)!!.setOnClickListener { saveManager.showSaveMenu() }
    }
}
