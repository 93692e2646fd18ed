/*
 * Registers the FendatorMail Capacitor plugin, whose composeMail method resolves every call at
 * once without reading arguments or returning data.
 */
package com.fendator.capacitor.plugin.mail

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "FendatorMail",
    permissions = [],
)
class FendatorMail : Plugin() {

    @PluginMethod
    fun composeMail(call: PluginCall) {
        call.resolve()
    }
}
