/*
 * Exposes Parse push features to the web layer as a Capacitor plugin and delegates almost all work
 * to a ParsePresenter. The presenter gets this plugin as its ParseNotificationDataForwarder and
 * sends pushed payloads back through forward, which emits them as messagePushed events. Lifecycle
 * callbacks report resume and pause to the presenter, and handleOnStart picks the permission
 * requester that registerForNotifications needs.
 */
package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.parse.permission.Api33NotificationPermissionRequester
import com.fendator.capacitor.plugin.parse.permission.LegacyNotificationPermissionRequester
import com.fendator.capacitor.plugin.parse.permission.NotificationPermissionRequester
import com.fendator.capacitor.plugin.parse.presenter.ParseFetchSubscribedChannelsResult
import com.fendator.capacitor.plugin.parse.presenter.ParseNotificationDataForwarder
import com.fendator.capacitor.plugin.parse.presenter.ParsePresenter
import com.fendator.capacitor.plugin.parse.presenter.ParseSubscriptionResult
import com.fendator.capacitor.util.system.SystemCallUtils

/**
 * Service class to delegate Parse CloudSDK calls.
 */
@CapacitorPlugin(
    name = ParseConstant.PLUGIN_NAME,
    permissions = [],
)
@Suppress("TooManyFunctions")
class FendatorParse : Plugin(), ParseNotificationDataForwarder {

    companion object {
        object Key {
            /**
             * Key of the `channel` string property.
             */
            const val CHANNEL = "channel"

            /**
             * Key of the plugin result property of `subscribedChannels`.
             */
            const val SUBSCRIBED_CHANNELS = "channels"
        }

        /**
         * Different possible events that can be transmitted from native to web.
         */
        enum class Event(val eventName: String) {
            /**
             * Event carrying the payload of a pushed message.
             */
            MESSAGE_PUSHED("messagePushed"),
        }

        private object LogMessage {
            const val CHANNEL_NOT_PROVIDED = "`channel` not provided"
        }
    }

    private val presenter = ParsePresenter(this)
    /**
     * Set only in handleOnStart; calling registerForNotifications before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationPermissionRequester: NotificationPermissionRequester

    override fun handleOnStart() {
        super.handleOnStart()
        // On API 33 and above the requester is bound to the current activity; older versions get
        // the legacy requester, which takes no arguments.
        notificationPermissionRequester = if (SystemCallUtils.isMinSdk33()) {
            Api33NotificationPermissionRequester(activity)
        } else {
            LegacyNotificationPermissionRequester()
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        presenter.pluginResumed()
    }

    override fun handleOnPause() {
        super.handleOnPause()
        presenter.pluginPaused()
    }

    override fun forward(parseDataPayload: String) {
        // JSObject parses the string as a JSON object, so a payload that is not a JSON object
        // throws JSONException before any listener is notified.
        notifyListeners(Event.MESSAGE_PUSHED.eventName, JSObject(parseDataPayload))
    }

    /**
     * Passes a new intent on to the presenter.
     *
     * @param intent The new intent the app was opened with.
     */
    fun handleNewIntent(intent: Intent?) {
        presenter.handleNewIntent(intent)
    }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        // Marks the web side as ready with the presenter and then resolves without data.
        presenter.markReadyForNotifications()
        call.resolve()
    }

    @PluginMethod
    fun installationInfo(call: PluginCall) {
        call.resolve(presenter.getInstallationInfoWithId())
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        val channel = call.getString(Key.CHANNEL)

        // A missing or null `channel` rejects the call with a fixed message and never reaches the
        // presenter; an empty string is still passed on.
        if (channel == null) {
            call.reject(LogMessage.CHANNEL_NOT_PROVIDED)
            return
        }

        // The call stays pending until the presenter invokes this callback, which resolves on
        // Success or rejects with the error message.
        presenter.subscribeToChannel(channel) { result ->
            when (result) {
                is ParseSubscriptionResult.Success -> call.resolve()
                is ParseSubscriptionResult.Error -> call.reject(result.errorMessage)
            }
        }
    }

    @PluginMethod
    fun unsubscribe(call: PluginCall) {
        val channel = call.getString(Key.CHANNEL)

        // Same check as in subscribe: without a channel the call is rejected at once.
        if (channel == null) {
            call.reject(LogMessage.CHANNEL_NOT_PROVIDED)
            return
        }

        presenter.unsubscribeToChannel(channel) { result ->
            when (result) {
                is ParseSubscriptionResult.Success -> call.resolve()
                is ParseSubscriptionResult.Error -> call.reject(result.errorMessage)
            }
        }
    }

    @PluginMethod
    fun subscribedChannels(call: PluginCall) {
        // Unlike subscribe, the presenter returns its result directly; on success the list becomes
        // the `channels` property of the resolved object.
        when (val subscribedChannels = presenter.getSubscribedChannels()) {
            is ParseFetchSubscribedChannelsResult.Success -> {
                call.resolve(
                    JSObject()
                        .put(Key.SUBSCRIBED_CHANNELS, subscribedChannels.channels),
                )
            }

            is ParseFetchSubscribedChannelsResult.Error -> {
                call.reject(subscribedChannels.errorMessage)
            }
        }
    }

    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        // Resolves right after handing the requester to the presenter, so the web side gets no
        // permission outcome from this call.
        presenter.registerForNotifications(notificationPermissionRequester)
        call.resolve()
    }

    /**
     * getPushStatus, getBadgeNumber and setBadgeNumber each resolve at once with no data.
     */
    @PluginMethod
    fun getPushStatus(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun getBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun setBadgeNumber(call: PluginCall) {
        call.resolve()
    }
}

/**
 * @return The `parse` plugin instance if present.
 */
fun Bridge.getParsePlugin(): FendatorParse? {
    // Returns null when the registered instance is not a FendatorParse.
    return this
        .getPlugin(ParseConstant.PLUGIN_NAME)
        .instance as? FendatorParse
}
