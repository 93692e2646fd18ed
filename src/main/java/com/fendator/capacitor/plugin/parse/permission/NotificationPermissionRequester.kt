/*
 * Contract for checking the notification permission and asking for it when it is missing.
 */
package com.fendator.capacitor.plugin.parse.permission

interface NotificationPermissionRequester {
    val isPermissionGranted: Boolean
    fun firePermissionRequest()
}
