/*
 * Exposes Capacitor methods that report whether the device has a secure lock screen and that open
 * the system screen for setting one.
 */
package com.fendator.capacitor.plugin.passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode", permissions = [])
class FendatorPasscode : Plugin() {

    @PluginMethod
    fun deviceHasPasscode(call: PluginCall) {
        val keyguardManager =
            bridge.activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // isKeyguardSecure is true when a PIN, pattern or password is set.
        call.resolve(JSObject().put("hasPasscode", keyguardManager.isKeyguardSecure))
    }

    @PluginMethod
    fun openPasscodeSettings(call: PluginCall) {
        val intent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
        bridge.activity.startActivity(intent)
        // Resolves right after launching, so the caller learns nothing about whether a passcode
        // was actually set.
        call.resolve()
    }
}
