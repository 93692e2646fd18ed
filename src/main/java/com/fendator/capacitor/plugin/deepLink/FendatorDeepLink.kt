/*
 * Registers a Capacitor plugin whose single method resolves the call at once, with no data and no
 * other effect.
 */
package com.fendator.capacitor.plugin.deepLink

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * placeholder class
 */
@CapacitorPlugin(
  name = "FendatorDeepLink",
  permissions = []
)
class FendatorDeepLink : Plugin() {
	@PluginMethod
	fun notifyReadyForMessages(call: PluginCall) {
		call.resolve()
	}
}
