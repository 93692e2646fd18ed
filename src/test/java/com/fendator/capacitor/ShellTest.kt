package com.fendator.capacitor

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import org.junit.Assert.assertEquals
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
        shadowOf(keyguard).setIsKeyguardSecure(true)
        assertEquals(true, page.call("FendatorPasscode", "deviceHasPasscode").getJSONObject("data").getBoolean("hasPasscode"))
        shadowOf(keyguard).setIsKeyguardSecure(false)
        assertEquals(false, page.call("FendatorPasscode", "deviceHasPasscode").getJSONObject("data").getBoolean("hasPasscode"))

        assertEquals(true, page.call("FendatorPasscode", "openPasscodeSettings").getBoolean("success"))
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(page.activity).nextStartedActivity.action)
        page.close()
    }
}
