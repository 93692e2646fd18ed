/*
 * Asks for the POST_NOTIFICATIONS runtime permission through the Activity Result API and reports
 * whether it is granted. The grant state is read from the system on each access, not from the
 * request callback.
 */
package com.fendator.capacitor.plugin.parse.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class Api33NotificationPermissionRequester(
    val activity: AppCompatActivity,
) : NotificationPermissionRequester {

    /**
     * This launcher is registered at construction because AndroidX throws if registration happens
     * after the activity reaches STARTED.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        activity
            .registerForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) {
                // the result is ignored
            }

    override val isPermissionGranted: Boolean
        get() =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    override fun firePermissionRequest() {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
