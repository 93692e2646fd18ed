package com.fendator.capacitor.plugin.filePicker

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Bridge
import kotlinx.coroutines.launch

/**
 * Launches the coroutine on the activity's lifecycleScope.
 */
public fun Bridge.launch(block: suspend () -> Unit) {
    // The coroutine is cancelled when the activity is destroyed, so block may stop partway and
    // must not rely on running to completion.
    activity.lifecycleScope.launch {
        block()
    }
}
