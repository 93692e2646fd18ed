package com.fendator.capacitor.util.view

import android.content.Context
import android.os.Handler
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Posts [block] to the main thread's queue, so it runs later even when called from the main thread.
 */
fun Context.executeOnMainThread(block: () -> Unit) {
    // A new Handler each call; nothing keeps it, so a posted block cannot be removed.
    Handler(mainLooper).post(block)
}

/**
 * Rounds to nearest: 10 dp at density 2.625 is 26.25 px, giving 26.
 */
fun dpToPixel(context: Context, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
        .roundToInt()
