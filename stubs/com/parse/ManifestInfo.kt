// Stand-in for the Parse Android SDK (com.parse.ManifestInfo): a small working replacement of the
// members this app calls.
package com.parse

import android.content.Context

object ManifestInfo {
    /**
     * The application's label as shown by the launcher.
     */
    @JvmStatic
    fun getDisplayName(context: Context): String =
        context.packageManager.getApplicationLabel(context.applicationInfo).toString()
}
