/*
 * Hands incoming Firebase push messages and new tokens to the Parse Firebase messaging base class,
 * and logs both. Message delivery is gated on ParseInitializationListener: until setInitialized
 * has run, each message is held in a listener that calls the base handler later.
 */
package com.fendator.capacitor.plugin.parse

import com.getcapacitor.Logger
import com.google.firebase.messaging.RemoteMessage
import com.parse.fcm.ParseFirebaseMessagingService

class FendatorMessagingService : ParseFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages arriving before the initialization has finished are handled once it is done.
        if (ParseInitializationListener.isInitialized) {
            super.onMessageReceived(remoteMessage)
        } else {
            Logger.info(LogMessage.WAITING_FOR_INIT)
            // The listener runs on the thread that calls setInitialized, because stored handlers
            // are dispatched directly rather than posted.
            ParseInitializationListener.addOnInitializedListener {
                super.onMessageReceived(remoteMessage)
                true
            }
        }
    }

    override fun onNewToken(token: String) {
        Logger.info(LogMessage.NEW_TOKEN)
        super.onNewToken(token)
    }

    private object LogMessage {
        const val WAITING_FOR_INIT = "${ParseConstant.LOGGER_PREFIX} onMessageReceived -- Wait for initialization."
        const val NEW_TOKEN = "${ParseConstant.LOGGER_PREFIX} New token received."
    }
}
