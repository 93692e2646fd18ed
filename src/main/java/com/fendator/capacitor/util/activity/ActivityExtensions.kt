/*
 * Gets the activity's application as MyApplication; any other application class throws.
 */
package com.fendator.capacitor.util.activity

import android.app.Activity
import com.fendator.capacitor.MyApplication

fun Activity.getMyApplication(): MyApplication = application as MyApplication
