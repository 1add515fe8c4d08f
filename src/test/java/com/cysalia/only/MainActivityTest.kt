/*
 * A single smoke test that launches the activity and checks how the WebView is set up. It then
 * opens the gamepad dialog and the save menu in turn and checks what each shows.
 */
package com.cysalia.only

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsTheGameAndOpensGamepadDialogAndSaveMenu() {
        // setup() runs create, start and resume, the same path as a normal launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        assertTrue(webView.parent is FrameLayout)
        assertEquals("file:///android_asset/game/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)

        activity.findViewById<Button>(R.id.btn_gamepad)!!.performClick()
        val gamepad = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(gamepad.isShowing)
        assertEquals("Ctrl", gamepad.findViewById<Button>(R.id.btn_ctrl)!!.text)
        // Dismissed so that the save menu opens with no other dialog showing.
        gamepad.dismiss()

        activity.findViewById<Button>(R.id.btn_save)!!.performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Save Menu", menu.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The menu order is fixed: index 0 imports and index 1 downloads. SaveManagerTest's
        // chooseInSaveMenu relies on these positions.
        assertEquals("Import File", menu.listView.adapter.getItem(0))
        assertEquals("Download File", menu.listView.adapter.getItem(1))
    }
}
