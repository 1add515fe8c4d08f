/*
 * Drives the gamepad dialog under Robolectric with real clicks and synthetic touches. A test opens
 * the dialog from the activity's button and picks a labelled key, then checks that the root layout
 * gains one round Button. It also checks that taps and drags on that key reach the WebView as
 * JavaScript. The helpers chain together: openDialog feeds pick, and pick returns the new
 * on-screen key for tap and touch.
 */
package com.cysalia.only

import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GamepadManagerTest {
    /**
     * JUnit makes a new test instance for each method, so every test starts with a fresh activity
     * and no leftover keys.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root = activity.findViewById<FrameLayout>(R.id.root)!!
    private val webView = activity.findViewById<WebView>(R.id.webView)!!

    private fun openDialog(): AlertDialog {
        activity.findViewById<Button>(R.id.btn_gamepad)!!.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun ViewGroup.views() = (0 until childCount).map { getChildAt(it) }

    private fun keys() = root.views().filterIsInstance<Button>()

    /**
     * The dialog's keys are found as the siblings of btn_ctrl, so every child of that container
     * must be a Button or the cast throws.
     */
    private fun dialogKeys(dialog: AlertDialog) =
        (dialog.findViewById<Button>(R.id.btn_ctrl)!!.parent as ViewGroup).views().map { it as Button }

    private fun pick(label: String): Button {
        val dialog = openDialog()
        dialogKeys(dialog).first { it.text == label }.performClick()
        assertFalse(dialog.isShowing)
        // single() fails if the label is missing or appears on more than one key in the root.
        return keys().single { it.text == label }
    }

    private fun touch(view: Button, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun tap(key: Button) {
        // The down and the up land on the same point, so there is no movement and the key fires
        // rather than being dragged.
        touch(key, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(key, MotionEvent.ACTION_UP, 10f, 10f)
    }

    @Test
    fun everyDialogKeyClosesTheDialogAndAddsOneRoundKeyWithItsLabel() {
        val labels = dialogKeys(openDialog()).map { it.text.toString() }
        assertEquals(44, labels.size)
        labels.forEach { pick(it) }
        assertEquals(labels, keys().map { it.text.toString() })
        assertEquals(R.drawable.circle_button, shadowOf(keys()[0].background).createdFromResId)

        // Picking a label that is already on screen must not add a second key. The count stays at
        // 44, and pick's single() would throw on a duplicate.
        pick("Enter")
        assertEquals(44, keys().size)
    }

    @Test
    fun tapDispatchesKeydownAndKeyupWithTheDomKeyCode() {
        // Expected codes are DOM keyCodes: Enter is 13, letters use their uppercase ASCII code (A
        // is 65) and digits use ASCII (9 is 57).
        for ((label, code) in listOf("Enter" to 13, "A" to 65, "9" to 57)) {
            tap(pick(label))
            // Only the last evaluated script is checked, so the keydown and the keyup must be sent
            // in one evaluateJavascript call.
            val js = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(js.contains("new KeyboardEvent('keydown', { keyCode: $code,"))
            assertTrue(js.contains("new KeyboardEvent('keyup', { keyCode: $code,"))
        }
    }

    @Test
    fun dragMovesTheKeyByTheFingerDistanceAndTheReleaseStillFires() {
        val key = pick("Up")
        val (x, y) = key.x to key.y
        touch(key, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(key, MotionEvent.ACTION_MOVE, 150f, 130f)
        touch(key, MotionEvent.ACTION_UP, 150f, 130f)
        // Worked case: the finger moves from (100,100) to (150,130), so the key shifts by 50 and
        // 30. The release still sends Up's keyCode, 38.
        assertEquals(x + 50f, key.x)
        assertEquals(y + 30f, key.y)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("keyCode: 38,"))
    }
}
