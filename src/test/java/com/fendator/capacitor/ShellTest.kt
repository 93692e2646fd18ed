/*
 * Drives plugins through a fresh FakePage in each test. It covers the passcode plugin against a
 * shadowed keyguard, a set of plugin methods that must resolve with success, and how
 * ModalAlertDialog handles keys and dismissal. Each test ends with page.close so the next test
 * starts without an activity, media service or Firebase app.
 */
package com.fendator.capacitor

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fendator.capacitor.util.view.ModalAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    @Test
    fun passcodeReportsTheKeyguardAndOpensTheSettings() {
        val page = FakePage()
        val keyguard = page.activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // deviceHasPasscode reports this shadow flag as data.hasPasscode, and flipping the flag
        // between the two calls shows it is read on each call.
        shadowOf(keyguard).setIsKeyguardSecure(true)
        assertEquals(true, page.call("FendatorPasscode", "deviceHasPasscode").getJSONObject("data").getBoolean("hasPasscode"))
        shadowOf(keyguard).setIsKeyguardSecure(false)
        assertEquals(false, page.call("FendatorPasscode", "deviceHasPasscode").getJSONObject("data").getBoolean("hasPasscode"))

        assertEquals(true, page.call("FendatorPasscode", "openPasscodeSettings").getBoolean("success"))
        // Robolectric records started activities instead of opening them, so the settings screen
        // is checked through the action of the next recorded intent.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(page.activity).nextStartedActivity.action)
        page.close()
    }

    @Test
    fun placeholderPluginsAreRegisteredAndResolve() {
        val page = FakePage()
        listOf(
            "FendatorChirper" to "registerAndActivate",
            "FendatorChirper" to "deactivate",
            "FendatorDeepLink" to "notifyReadyForMessages",
            "FendatorMail" to "composeMail",
        ).forEach { (plugin, method) -> assertTrue("$plugin.$method", page.call(plugin, method).getBoolean("success")) }
        page.close()
    }

    @Test
    fun modalDialogFillsTheWindowAndBackOrCloseDismissesIt() {
        val page = FakePage()
        val modal = ModalAlertDialog()
        val keys = mutableListOf<Int>()
        val content = FrameLayout(page.activity).apply {
            isFocusable = true
            setOnKeyListener { _, keyCode, _ -> keys.add(keyCode) }
        }
        val dialog = modal.open(content, page.activity)
        // pump runs the queued main-looper tasks before the dialog's state is read.
        page.pump()
        assertTrue(dialog.isShowing)
        assertTrue(content.isAttachedToWindow)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)
        // Keys other than back reach the content.
        content.requestFocus()
        // ENTER is routed through the dialog to the focused content, whose listener records it;
        // without requestFocus the key would not reach that listener.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER), keys)

        // Back is sent as ACTION_UP only, and that event alone has to dismiss the dialog.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        page.pump()
        assertFalse(dialog.isShowing)

        val second = modal.open(FrameLayout(page.activity), page.activity)
        page.pump()
        // close on the same ModalAlertDialog dismisses the dialog it opened last.
        modal.close()
        page.pump()
        assertFalse(second.isShowing)
        page.close()
    }
}
