package com.fendator.capacitor.util.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Runs a job that writes to shared storage, asking for WRITE_EXTERNAL_STORAGE first where the
 * system still needs it (below API 29).
 */
class WritePermissionJobExecutor(private val activity: AppCompatActivity) {

    /**
     * A denied request drops the job without a callback.
     */
    fun perform(job: () -> Unit) {
        // From API 29 the job runs at once, on the caller's thread, without any permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isPermissionGranted()) {
            job()
            return
        }
        // Registered without a lifecycle owner, so this works after the activity has started; the
        // launcher unregisters itself once the result arrives.
        lateinit var launcher: ActivityResultLauncher<String>
        launcher = activity.activityResultRegistry.register(REGISTRY_KEY, RequestPermission()) { granted ->
            if (granted) job()
            // Unregistered after every result, granted or not, so the fixed key is free for the
            // next request.
            launcher.unregister()
        }
        // From here the job runs only later, in the result callback, never before perform returns.
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun isPermissionGranted() =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    private companion object {
        const val REGISTRY_KEY = "WritePermissionJobExecutor"
    }
}
