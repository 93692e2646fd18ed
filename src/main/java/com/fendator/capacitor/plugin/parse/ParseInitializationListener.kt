/*
 * Runs callbacks once Firebase initialization is reported through setInitialized. Callbacks
 * registered earlier are wrapped in main-looper Handlers and stored; setInitialized dispatches
 * them in order and then sets the flag. Later registrations run immediately, and synchronization
 * keeps a registration from slipping between dispatch and the flag update.
 */
package com.fendator.capacitor.plugin.parse

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.getcapacitor.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listener which is notified when Firebase was initialized.
 */
object ParseInitializationListener {

    private val initializationHandlers: MutableList<Handler> = CopyOnWriteArrayList()
    var isInitialized = false
        private set

    @Synchronized
    fun setInitialized() {
        if (isInitialized) {
            return
        }

        initializationHandlers.forEach { handler ->
            try {
                // dispatchMessage calls the callback on the current thread instead of posting it;
                // an exception is logged so the remaining handlers still run.
                handler.dispatchMessage(Message())
            } catch (e: Exception) {
                Logger.error(LogMessage.INIT_LISTENER_ERROR + e)
            }
        }

        Logger.info(LogMessage.INIT_FINISHED)
        isInitialized = true
    }

    @Synchronized
    fun addOnInitializedListener(callback: Handler.Callback) {
        if (isInitialized) {
            callback.handleMessage(Message())
            return
        }

        val handler = Handler(Looper.getMainLooper(), callback)
        initializationHandlers.add(handler)
    }

    private object LogMessage {
        private const val LOG_PREFIX = ParseConstant.LOGGER_PREFIX
        const val INIT_FINISHED = "$LOG_PREFIX Finished initialization of firebase."
        const val INIT_LISTENER_ERROR = "$LOG_PREFIX Error on calling initialization listener: "
    }
}
