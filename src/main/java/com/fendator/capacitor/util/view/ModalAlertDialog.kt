/*
 * Shows caller-supplied content in a dialog sized to at least the host window's visible area. The
 * FrameLayout overload wraps its content in a vertical LinearLayout and passes it to the
 * LinearLayout overload. That overload hides the soft keyboard, sets the minimum size, builds the
 * dialog, applies the slide animation and back-key handling, then shows the dialog. The dialog is
 * kept in a lateinit field, so close() before any open() throws
 * UninitializedPropertyAccessException. Each open() replaces the held dialog, and close() acts
 * only on the latest one.
 */
package com.fendator.capacitor.util.view

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.fendator.capacitor.R

class ModalAlertDialog {
    private lateinit var alertDialog: AlertDialog

    fun open(contentLayout: FrameLayout, hostActivity: Activity): AlertDialog {
        val layout = LinearLayout(hostActivity)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        // Weight 1f lets the content take all vertical space left in the wrapper.
        layout.addView(contentLayout, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        return open(layout, hostActivity)
    }

    fun open(contentLayout: LinearLayout, hostActivity: Activity): AlertDialog {
        dismissKeyboard(hostActivity)
        // For a visible frame of 1080x2200 the content gets a minimum of 1080 wide and 2200 high,
        // which happens before the dialog is built.
        setContentLayoutMinSize(contentLayout, hostActivity)
        createAlertDialog(contentLayout, hostActivity)
        setupAnimation()
        setBackButtonBehavior()

        alertDialog.show()

        return alertDialog
    }

    private fun dismissKeyboard(hostActivity: Activity) {
        hostActivity.currentFocus?.also {
            (hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    private fun setContentLayoutMinSize(contentLayout: LinearLayout, hostActivity: Activity) {
        val r = Rect()
        // The frame is the part of the host window not covered by system decorations.
        hostActivity.window.decorView.getWindowVisibleDisplayFrame(r)
        contentLayout.minimumWidth = r.width()
        contentLayout.minimumHeight = r.height()
    }


    private fun createAlertDialog(contentLayout: LinearLayout, hostActivity: Activity) {
        val builder = AlertDialog.Builder(hostActivity, R.style.BrowserDialog)
        builder.setView(contentLayout)
        alertDialog = builder.create()
    }

    private fun setupAnimation() {
        val window = alertDialog.window
        if (window != null) {
            window.setWindowAnimations(R.style.SlidingDialogAnimation)
            // The same style is set again in a runnable posted to the decor view, so it also
            // applies after the window's pending work runs.
            window.decorView.post {
                window.setWindowAnimations(R.style.SlidingDialogAnimation)
            }
        }
    }

    private fun setBackButtonBehavior() {
        // Only back is consumed, and it acts once, on release only; other keys reach the content.
        alertDialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                alertDialog.onBackPressed()
            }
            keyCode == KeyEvent.KEYCODE_BACK
        })
    }

    /**
     * Goes through the same onBackPressed path as the back key. It needs a prior open().
     */
    fun close() {
        alertDialog.onBackPressed()
    }
}
