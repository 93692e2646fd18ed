/*
 * Exposes two Capacitor plugin methods, deactivate and registerAndActivate. Each one only logs an
 * info line and resolves the call with no data, and nothing is stored.
 */
package com.fendator.capacitor.plugin.chirper

import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * placeholder class
 */
@CapacitorPlugin(
    name = "FendatorChirper",
    permissions = []
)
class FendatorChirper : Plugin() {

    @PluginMethod
    fun deactivate(call: PluginCall) {
        Logger.info(PUSH_LOG_TAG, "received deactivate call")
        call.resolve()
    }

    @PluginMethod
    fun registerAndActivate(call: PluginCall) {
        Logger.info(PUSH_LOG_TAG, "received registerAndActivate call")
        call.resolve()
    }

    companion object {
        /**
         * Tag used by both log lines.
         */
        const val PUSH_LOG_TAG = "PUSH"
    }
}
