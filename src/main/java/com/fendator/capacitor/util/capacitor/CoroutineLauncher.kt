package com.fendator.capacitor.util.capacitor

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts a coroutine in place of the plugin activity's lifecycleScope, e.g. a test scope.
 */
fun interface CoroutineLauncher {
    /**
     * The implementation picks the dispatcher and owns cancellation.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit)
}

/**
 * Runs [block] through [launcher] when one is given, otherwise on the plugin activity's
 * lifecycleScope, where it is cancelled when the activity is destroyed.
 */
fun launch(plugin: Plugin, launcher: CoroutineLauncher?, block: suspend CoroutineScope.() -> Unit) {
    if (launcher != null) {
        launcher.launch(block)
    } else {
        // lifecycleScope dispatches on Dispatchers.Main.immediate, so block starts at once when
        // called on the main thread.
        plugin.activity.lifecycleScope.launch { block() }
    }
}
