/*
 * Lets the user pick keys from a dialog and places each one as a draggable round button over the
 * root layout; tapping a placed button fires a keydown and then a keyup for that key code inside
 * the web page. showGamepadDialog ties each dialog button to addKeyButton with a label and a code.
 * addKeyButton creates or replaces the floating button and records it in keyButtons by label. The
 * button's click calls sendKeyEvent, which runs script in the WebView. The drag offsets dX and dY
 * are shared by every placed button and are set on touch-down before any move reads them.
 */
package com.cysalia.only

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

class GamepadManager(
    private val context: Context,
    private val webView: WebView,
    private val rootView: FrameLayout
) {
    /**
     * Holds at most one floating button per label; addKeyButton looks up and removes the previous
     * button here before adding its replacement.
     */
    private val keyButtons = mutableMapOf<String, Button>()
    /**
     * Offset from the finger to the view's origin, captured on ACTION_DOWN. For example, view.x
     * 100 with rawX 130 gives dX -30, so a move to rawX 200 puts the view at 170 and keeps the
     * grip point under the finger.
     */
    private var dX = 0f
    private var dY = 0f

    fun showGamepadDialog() {
        // The layout is given by resource id, so its views exist only after show(); the lookups
        // below must stay after the show() call, or they return null and the safe calls attach no
        // listener.
        val dialog = AlertDialog.Builder(context)
            .setView(R.layout.dialog_gamepad)
            .create()

        // Clears the default window background so only the inflated layout's own drawing shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        // Function Keys
        dialog.findViewById<Button>(R.id.btn_ctrl)?.setOnClickListener {
            // Each handler passes a label and its key code, then dismisses, so one opening of the
            // dialog adds exactly one key.
            addKeyButton("Ctrl", 17)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_shift)?.setOnClickListener {
            addKeyButton("Shift", 16)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_enter)?.setOnClickListener {
            addKeyButton("Enter", 13)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_space)?.setOnClickListener {
            addKeyButton("Space", 32)
            dialog.dismiss()
        }

        // Arrow Keys
        dialog.findViewById<Button>(R.id.btn_up)?.setOnClickListener {
            addKeyButton("Up", 38)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_down)?.setOnClickListener {
            addKeyButton("Down", 40)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_left)?.setOnClickListener {
            addKeyButton("Left", 37)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_right)?.setOnClickListener {
            addKeyButton("Right", 39)
            dialog.dismiss()
        }

        // Letter Keys A-Z
        dialog.findViewById<Button>(R.id.btn_a)?.setOnClickListener { addKeyButton("A", 65); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_b)?.setOnClickListener { addKeyButton("B", 66); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_c)?.setOnClickListener { addKeyButton("C", 67); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_d)?.setOnClickListener { addKeyButton("D", 68); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_e)?.setOnClickListener { addKeyButton("E", 69); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_f)?.setOnClickListener { addKeyButton("F", 70); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_g)?.setOnClickListener { addKeyButton("G", 71); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_h)?.setOnClickListener { addKeyButton("H", 72); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_i)?.setOnClickListener { addKeyButton("I", 73); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_j)?.setOnClickListener { addKeyButton("J", 74); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_k)?.setOnClickListener { addKeyButton("K", 75); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_l)?.setOnClickListener { addKeyButton("L", 76); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_m)?.setOnClickListener { addKeyButton("M", 77); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_n)?.setOnClickListener { addKeyButton("N", 78); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_o)?.setOnClickListener { addKeyButton("O", 79); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_p)?.setOnClickListener { addKeyButton("P", 80); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_q)?.setOnClickListener { addKeyButton("Q", 81); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_r)?.setOnClickListener { addKeyButton("R", 82); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_s)?.setOnClickListener { addKeyButton("S", 83); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_t)?.setOnClickListener { addKeyButton("T", 84); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_u)?.setOnClickListener { addKeyButton("U", 85); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_v)?.setOnClickListener { addKeyButton("V", 86); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_w)?.setOnClickListener { addKeyButton("W", 87); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_x)?.setOnClickListener { addKeyButton("X", 88); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_y)?.setOnClickListener { addKeyButton("Y", 89); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_z)?.setOnClickListener { addKeyButton("Z", 90); dialog.dismiss() }

        // Number Keys 0-9
        dialog.findViewById<Button>(R.id.btn_0)?.setOnClickListener { addKeyButton("0", 48); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_1)?.setOnClickListener { addKeyButton("1", 49); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_2)?.setOnClickListener { addKeyButton("2", 50); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_3)?.setOnClickListener { addKeyButton("3", 51); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_4)?.setOnClickListener { addKeyButton("4", 52); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_5)?.setOnClickListener { addKeyButton("5", 53); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_6)?.setOnClickListener { addKeyButton("6", 54); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_7)?.setOnClickListener { addKeyButton("7", 55); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_8)?.setOnClickListener { addKeyButton("8", 56); dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btn_9)?.setOnClickListener { addKeyButton("9", 57); dialog.dismiss() }
    }

    private fun addKeyButton(label: String, keyCode: Int) {
        // Picking a key that is already on screen removes the old view and its map entry first, so
        // buttons with the same label never stack.
        keyButtons[label]?.let {
            rootView.removeView(it)
            keyButtons.remove(label)
        }

        val button = Button(context).apply {
            text = label
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            setBackgroundResource(R.drawable.circle_button)
            gravity = android.view.Gravity.CENTER

            // Size and margins are raw pixel values. With no gravity set, each new button starts
            // at the same spot near the top-left corner, inset by the margins, until it is dragged
            // away.
            layoutParams = FrameLayout.LayoutParams(60, 60).apply {
                setMargins(16, 16, 16, 16)
            }

            // This listener is reached only through the performClick call in the touch listener
            // below.
            setOnClickListener {
                sendKeyEvent(keyCode)
            }

            // Consumes all touches to drag the button; a release triggers the click
            setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        dX = view.x - event.rawX
                        dY = view.y - event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        view.x = event.rawX + dX
                        view.y = event.rawY + dY
                    }
                    MotionEvent.ACTION_UP -> {
                        view.performClick()
                    }
                }
                // Returning true consumes every touch event, so the view's own click detection
                // never runs and the key is sent only from ACTION_UP.
                true
            }
        }

        // The map entry is written before the view is added, so a later pick of the same label can
        // find this button and remove it.
        keyButtons[label] = button
        rootView.addView(button)
    }
    
    private fun sendKeyEvent(keyCode: Int) {
        // Gives the WebView focus before the synthetic events are dispatched into its page.
        webView.requestFocus()
        // The key code is interpolated into a self-invoking script that dispatches both events on
        // document; bubbles true lets listeners on window receive them too.
        val jsCode = """
            (function() {
                var eventDown = new KeyboardEvent('keydown', { keyCode: $keyCode, bubbles: true });
                var eventUp = new KeyboardEvent('keyup', { keyCode: $keyCode, bubbles: true });
                document.dispatchEvent(eventDown);
                document.dispatchEvent(eventUp);
            })();
        """.trimIndent()
        // The null callback discards the script's result; the script runs asynchronously in the
        // page.
        webView.evaluateJavascript(jsCode, null)
    }
}
