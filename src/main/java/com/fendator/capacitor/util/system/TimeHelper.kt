package com.fendator.capacitor.util.system

/**
 * Wall-clock time, which can jump back when the device clock changes.
 */
object TimeHelper {
    /**
     * The current time in milliseconds since the epoch.
     */
    val now: Long
        get() = System.currentTimeMillis()
}
