package com.fendator.capacitor.util.system

import android.os.Build
import android.os.Environment

object SystemCallUtils {
    /**
     * The pictures folder's name, both an external files type and a MediaStore relative path.
     */
    val picturesDirectory: String = Environment.DIRECTORY_PICTURES

    /**
     * Read on each access; both checks compare the running SDK_INT, not the target SDK.
     */
    val isMinSdk29: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isMinSdk33(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
