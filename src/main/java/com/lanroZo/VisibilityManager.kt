/*
 * Tracks app visibility process-wide by counting resume and pause calls; the app counts as visible
 * whenever the counts differ, so every resume needs a matching pause.
 */
package com.lanroZo

import com.getcapacitor.Logger

object VisibilityManager {

    private const val TAG = "CapacitorParse-VisibilityManager"

    private var pauseCount = 0
    private var resumeCount = 0

    fun countResumed() {
        resumeCount++
        Logger.info("$TAG Resumed Count: $resumeCount")
    }

    fun countPaused() {
        pauseCount++
        Logger.info("$TAG Paused Count: $pauseCount")
    }

    fun isVisible(): Boolean {
        val isVisible = resumeCount != pauseCount
        Logger.info("$TAG isVisible: $isVisible")
        return isVisible
    }
}
