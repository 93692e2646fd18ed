package com.fendator.capacitor.util.activity

import android.app.Activity
import android.os.Build
import android.widget.Toast

/**
 * Toast.makeText needs a thread with a Looper, such as the main thread.
 */
fun Activity.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * Display cutouts are reported from API 28; older devices, and windows not yet attached, count as
 * having none.
 */
fun Activity.deviceHasNotch(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // rootWindowInsets is null before the decor view is attached, which counts as no notch.
        window.decorView.rootWindowInsets?.displayCutout != null
    } else {
        false
    }
