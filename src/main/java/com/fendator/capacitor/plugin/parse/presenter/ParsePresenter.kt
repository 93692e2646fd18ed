/*
 * Connects Parse push to the Capacitor plugin: it subscribes to and unsubscribes from channels,
 * lists them, reports the installation id and asks for notification permission. Notification
 * intents are forwarded only after the plugin is resumed and markReadyForNotifications has been
 * called. Until both happen, the latest intent is held in pendingIntent. It is replayed when
 * pluginResumed or markReadyForNotifications opens that gate, so the host must report resume and
 * pause and signal readiness for delivery to happen.
 */
package com.fendator.capacitor.plugin.parse.presenter

import android.content.Intent
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.lanroZo.VisibilityManager
import com.fendator.capacitor.plugin.parse.ParseConstant
import com.fendator.capacitor.plugin.parse.permission.NotificationPermissionRequester

class ParsePresenter(
    private val parseNotificationDataForwarder: ParseNotificationDataForwarder,
) {

    /**
     * Only the most recent undelivered intent is kept, and a newer one replaces it.
     */
    private var pendingIntent: Intent? = null
    private var pluginIsActive = false
    private var readyForNotifications = false

    fun pluginResumed() {
        Logger.debug(LogMessage.ON_RESUME)
        VisibilityManager.countResumed()
        pluginIsActive = true

        // The local copy lets the nullable var be smart-cast.
        val pendingIntent = pendingIntent
        // Replays an intent that was held while the plugin was paused or not yet ready.
        if (pendingIntent != null && readyForNotifications) {
            handleNewIntent(pendingIntent)
        }
    }

    fun pluginPaused() {
        Logger.debug(LogMessage.ON_PAUSE)
        VisibilityManager.countPaused()
        pluginIsActive = false
    }

    /**
     * If the plugin is still paused, the call below just stores the same intent again.
     */
    fun markReadyForNotifications() {
        readyForNotifications = true

        /*
         * The intent was stored in handleNewIntent() and is now forwarded here
         * if the plugin is active.
         */
        handleNewIntent(pendingIntent)
    }

    /**
     * Delivers the payload when both flags are set and otherwise stores the intent. Storing a null
     * intent clears any intent that was held.
     */
    fun handleNewIntent(intent: Intent?) {
        if (pluginIsActive && readyForNotifications) {
            val parseDataPayload =
                intent?.let {
                    val extras = it.extras
                    when {
                        // This is a non-local return: an intent without extras or without the
                        // payload key is dropped, and pendingIntent keeps its previous value.
                        extras == null -> return
                        extras.containsKey(ParseConstant.Key.PUSH_PAYLOAD) -> {
                            // A present key with a null value yields an empty string, which is
                            // still forwarded.
                            extras.getString(ParseConstant.Key.PUSH_PAYLOAD).orEmpty()
                        }

                        else -> return
                    }
                } ?: return

            parseNotificationDataForwarder.forward(parseDataPayload)
            // Cleared after delivery so that a later resume does not forward the same intent
            // twice.
            pendingIntent = null
        } else {
            pendingIntent = intent
        }
    }

    fun getInstallationInfoWithId(): JSObject {
        return JSObject().put(
            "id",
            ParseInstallation.getCurrentInstallation().installationId,
        )
    }

    fun subscribeToChannel(
        channel: String,
        onResponse: (result: ParseSubscriptionResult) -> Unit,
    ) {
        // The callback gets a null exception on success, and onResponse runs inside that callback,
        // not before this method returns.
        ParsePush.subscribeInBackground(channel) { e ->
            when (e) {
                null -> {
                    Logger.debug("${LogMessage.SUBSCRIBE_SUCCESS} $channel")
                    onResponse(ParseSubscriptionResult.Success)
                }

                else -> {
                    Logger.error("${LogMessage.SUBSCRIBE_FAILURE} $channel: ${e.message}")
                    // localizedMessage can be null, which is why errorMessage is nullable.
                    onResponse(ParseSubscriptionResult.Error(e.localizedMessage))
                }
            }
        }
    }

    fun unsubscribeToChannel(
        channel: String,
        onResponse: (result: ParseSubscriptionResult) -> Unit,
    ) {
        ParsePush.unsubscribeInBackground(channel) { e ->
            when (e) {
                null -> {
                    Logger.debug("${LogMessage.UNSUBSCRIBE_SUCCESS} $channel")
                    onResponse(ParseSubscriptionResult.Success)
                }

                else -> {
                    Logger.error("${LogMessage.UNSUBSCRIBE_FAILURE} $channel: ${e.message}")
                    onResponse(ParseSubscriptionResult.Error(e.localizedMessage))
                }
            }
        }
    }

    fun getSubscribedChannels(): ParseFetchSubscribedChannelsResult {
        // Reads the "channels" field of the current installation. A null list becomes Error, and
        // an empty list becomes Success with an empty array.
        val channels = ParseInstallation.getCurrentInstallation().getList<String>("channels")

        return when {
            channels != null -> {
                val jsArray = JSArray()
                for (channel in channels) {
                    jsArray.put(channel)
                }
                ParseFetchSubscribedChannelsResult.Success(jsArray)
            }

            else -> ParseFetchSubscribedChannelsResult.Error(LogMessage.LISTING_CHANNEL_FAILURE)
        }
    }

    fun registerForNotifications(permissionRequester: NotificationPermissionRequester) {
        // If the permission is already granted, no prompt is shown; with the legacy requester the
        // method always returns here.
        if (permissionRequester.isPermissionGranted) {
            return
        }

        permissionRequester.firePermissionRequest()
    }

    private companion object {
        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"
            const val ON_RESUME = "$LOG_PREFIX onResume"
            const val ON_PAUSE = "$LOG_PREFIX onPause"
            const val SUBSCRIBE_SUCCESS = "$LOG_PREFIX successfully subscribed to:"
            const val SUBSCRIBE_FAILURE = "$LOG_PREFIX failed to subscribe to:"
            const val UNSUBSCRIBE_SUCCESS = "$LOG_PREFIX successfully unsubscribed to:"
            const val UNSUBSCRIBE_FAILURE = "$LOG_PREFIX failed to unsubscribe to:"
            const val LISTING_CHANNEL_FAILURE =
                "Listing Parse channels failed. SubscribedChannels list is null."
        }
    }
}
