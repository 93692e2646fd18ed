package com.fendator.capacitor.plugin.parse

import com.getcapacitor.util.JSONUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Configuration for the `parse` plugin.
 */
object FendatorParseConfig {

    /**
     * Flag indicating that the update notifications are enabled and should be shown to the user.
     */
    var isUpdateNotificationsEnabled: Boolean = false
        private set

    /**
     * Flag indicating that push notifications should be shown when the app is running in
     * foreground.
     */
    var showNotificationsWhileVisible: Boolean = false
        private set

    /**
     * Background color of push notifications.
     */
    var notificationBackgroundColor: String = "#ffffff"
        private set

    /**
     * Slug of the app.
     */
    var appSlug: String = ""
        private set

    /**
     * URL of the parse server.
     */
    var serverUrl: String = ""
        private set

    /**
     * Application id required for [Parse](https://github.com/parse-community/Parse-Firebase-SDK-Android).
     */
    var applicationId: String = ""
        private set

    /**
     * Client key required for [Parse](https://github.com/parse-community/Parse-Firebase-SDK-Android).
     */
    var clientKey: String = ""
        private set

    /**
     * Firebase API key.
     */
    var firebaseApiKey: String = ""
        private set

    /**
     * Firebase application ID.
     */
    var firebaseAppId: String = ""
        private set

    /**
     * Firebase projectID.
     */
    var firebaseProjectId: String = ""
        private set

    /**
     * Loads the required data from the Capacitor config JSON.
     *
     * @param inputStream The stream to read the config from.
     */
    @Throws(IOException::class, JSONException::class)
    fun load(inputStream: InputStream) {
        // The reader and the stream are closed when the block ends, even on error.
        BufferedReader(InputStreamReader(inputStream)).use {
            // A missing plugins object throws a JSONException and leaves the remaining fields at
            // their earlier values.
            val plugins = JSONObject(it.readText()).getJSONObject("plugins")
            // A missing extra object throws, while a missing slug just falls back to an empty
            // string.
            appSlug = JSONUtils.getString(plugins.getJSONObject("extra"), "slug", "")

            // The plugin section must exist under the plugin name, otherwise loading throws here.
            val parseConfig = plugins.getJSONObject(ParseConstant.PLUGIN_NAME)
            // Dotted keys such as android.updateNotifications are read as nested paths by
            // JSONUtils.
            isUpdateNotificationsEnabled =
                JSONUtils.getBoolean(parseConfig, "android.updateNotifications", false)
            showNotificationsWhileVisible =
                JSONUtils.getBoolean(parseConfig, "android.showNotificationsWhileVisible", false)
            // Defaults to white when no color is set.
            notificationBackgroundColor =
                JSONUtils.getString(parseConfig, "android.backgroundColor", "#ffffff")
            // Missing server and key values become empty strings instead of failing.
            serverUrl = JSONUtils.getString(parseConfig, "server", "")
            applicationId = JSONUtils.getString(parseConfig, "applicationId", "")
            clientKey = JSONUtils.getString(parseConfig, "clientKey", "")

            firebaseApiKey = JSONUtils.getString(parseConfig, "android.firebase.apiKey", "")
            firebaseAppId = JSONUtils.getString(parseConfig, "android.firebase.applicationId", "")
            firebaseProjectId = JSONUtils.getString(parseConfig, "android.firebase.projectId", "")
        }
    }
}
