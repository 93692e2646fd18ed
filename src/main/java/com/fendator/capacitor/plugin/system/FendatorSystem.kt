package com.fendator.capacitor.plugin.system

import android.content.Context
import kotlin.math.roundToInt

/**
 * Screen values for code without a context at hand; null until [load] has run.
 */
object FendatorSystem {

    var screenDensity: Float? = null
        private set

    /**
     * The status bar height in dp; stays null when the system does not name it.
     */
    var statusBarHeight: Int? = null
        private set

    fun load(context: Context) {
        val resources = context.resources
        val density = resources.displayMetrics.density
        screenDensity = density
        // getIdentifier returns 0 when the resource does not exist; statusBarHeight then keeps its
        // earlier value.
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarHeightId != 0) {
            // Pixels over density give dp, rounded to nearest: 63 px at density 2.625 is 24 dp.
            statusBarHeight = (resources.getDimensionPixelSize(statusBarHeightId) / density).roundToInt()
        }
    }
}
