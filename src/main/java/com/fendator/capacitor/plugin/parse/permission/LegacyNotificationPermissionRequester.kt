/*
 * Serves devices that need no notification runtime permission: it always reports granted and never
 * prompts.
 */
package com.fendator.capacitor.plugin.parse.permission

class LegacyNotificationPermissionRequester : NotificationPermissionRequester {

    override val isPermissionGranted: Boolean = true

    override fun firePermissionRequest() {
        // do nothing...
    }
}
