package com.lanroZo

import android.content.Context
import com.getcapacitor.Logger
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.parse.Parse
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback
import com.fendator.capacitor.plugin.parse.ParseInitializationListener
import com.fendator.capacitor.plugin.parse.FendatorParseConfig
import org.json.JSONException

/**
 * Handles the initialization of the Parse library with a provided
 * configuration. In addition, the current FCM token is requested and if
 * successful, the resulting deviceToken is set on the current Parse Installation.
 *
 */
class ParseInitializer {
    private val config: FendatorParseConfig = FendatorParseConfig

    /**
     * Uses the provided application [Context] and the Parse config retrieved
     * from [FendatorParseConfig] to properly set up the Parse SDK.
     *
     * @param appContext Context for the application to be registered to Parse.
     */
    fun initialize(appContext: Context) {
        // Only JSONException is caught here, so an IllegalStateException from an empty Parse or
        // Firebase entry propagates to the caller.
        try {
            Logger.debug(LogMessage.APP_INIT)
            val configBuilder = Parse.Configuration.Builder(appContext)
            // Parse is initialized before Firebase, so an empty Parse entry stops initialization
            // before Firebase is touched.
            Parse.initialize(createParseConfig(configBuilder))
            Logger.info(LogMessage.FIREBASE_INIT)
            // The instance ID request below reads the default FirebaseApp, so initializeApp must
            // run before it.
            FirebaseApp.initializeApp(appContext, createFirebaseOptions())
            // The token arrives asynchronously; initialize returns before the installation is
            // updated.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(this::fetchDeviceTokenFromTaskResult)
        } catch (e: JSONException) {
            e.printStackTrace()
            Logger.error("${LogMessage.ERROR_APP_INIT}: $e")
        }
    }

    /**
     * Creates a new [Parse.Configuration] from the current [FendatorParseConfig] and
     * the provided [configBuilder].
     *
     * @param configBuilder An already initialized [Parse.Configuration.Builder].
     * @throws IllegalStateException Thrown when any config entries are missing / empty
     */
    @Throws(IllegalStateException::class)
    fun createParseConfig(configBuilder: Parse.Configuration.Builder): Parse.Configuration {
        // An empty server URL, application ID or client key throws instead of building a
        // configuration Parse cannot use.
        if (listOf(config.serverUrl, config.applicationId, config.clientKey).any { it.isEmpty() }) {
            throw IllegalStateException(LogMessage.ERROR_EMPTY_PARSE_KEY)
        }

        Logger.debug("${LogMessage.SET_SERVER} ${config.serverUrl}")
        return configBuilder
            .server(config.serverUrl)
            .applicationId(config.applicationId)
            .clientKey(config.clientKey)
            .build()
    }

    /**
     * Creates a new [FirebaseOptions] from the current [FendatorParseConfig].
     *
     * @throws IllegalStateException If any of the Firebase config entries is empty or missing.
     */
    @Throws(JSONException::class)
    fun createFirebaseOptions(): FirebaseOptions {
        // All three Firebase entries must be non-empty; one empty value throws before the options
        // are built.
        if (listOf(config.firebaseApiKey, config.firebaseAppId, config.firebaseProjectId).any { it.isEmpty() }) {
            throw IllegalStateException(LogMessage.ERROR_EMPTY_FIREBASE_KEY)
        }

        return FirebaseOptions.Builder()
            .setApiKey(config.firebaseApiKey)
            .setApplicationId(config.firebaseAppId)
            .setProjectId(config.firebaseProjectId)
            .build()
    }

    /**
     * Extracts the FCM token from the successful async request via [FirebaseInstanceId].
     *
     * @param task [Task] with the result as [InstanceIdResult].
     */
    fun fetchDeviceTokenFromTaskResult(task: Task<InstanceIdResult?>) {
        try {
            // Reading result throws RuntimeExecutionException when the task failed; a null result
            // is logged and nothing is updated.
            val result: InstanceIdResult = task.result ?: return Logger.error(LogMessage.ERROR_TASK_RESULT_NULL)
            val token = result.token
            Logger.debug("${LogMessage.RECEIVED_TOKEN}: $token")
            updateDeviceToken(token)
            // The listener is marked initialized once the token has been handed to the
            // installation, before the background save completes.
            ParseInitializationListener.setInitialized()
        } catch (exception: RuntimeExecutionException) {
            Logger.error("${LogMessage.ERROR_INVALID_TOKEN}: $exception")
        }
    }

    /**
     * Sets the given Parse [Installation]'s [Installation.DEVICE_TOKEN] to the provided FCM [token].
     *
     * @param token FCM token to be set. (Can be obtained with [fetchDeviceTokenFromTaskResult])
     */
    fun updateDeviceToken(token: String) {
        Logger.debug(LogMessage.UPDATE_TOKEN)
        val installation = ParseInstallation.getCurrentInstallation()
        installation.deviceToken = token
        // The save runs in the background; on failure the installation is not subscribed to the
        // broadcast channel.
        installation.saveInBackground(SaveCallback { e ->
            if (e != null) {
                Logger.error("${LogMessage.ERROR_INIT_FAILED}: ${e.localizedMessage}")
                e.printStackTrace()
            } else {
                // The token is read again from the current installation after the save and is
                // checked for null before subscribing.
                val deviceToken = ParseInstallation.getCurrentInstallation().deviceToken
                if (deviceToken == null) {
                    Logger.error(LogMessage.ERROR_NULL_TOKEN)
                } else {
                    Logger.info("${LogMessage.SUCCESSFUL_INIT}: $deviceToken")

                    // The empty channel name subscribes the installation to the broadcast channel.
                    ParsePush.subscribeInBackground("", SaveCallback { ex ->
                        if (ex != null) {
                            Logger.error("${LogMessage.ERROR_SUBSCRIBE_FAILED}: ${ex.localizedMessage}")
                            ex.printStackTrace()
                        } else {
                            Logger.info(LogMessage.SUBSCRIBE_BROADCAST)
                        }
                    })
                }
            }
        })

        // This logs right after the save is queued, so it appears before either callback's result.
        Logger.info(LogMessage.INIT_SUBSCRIBING)
    }

    private companion object {
        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"
            const val APP_INIT = "$LOG_PREFIX onApplicationCreate"
            const val ERROR_APP_INIT = "$LOG_PREFIX onApplicationCreate failed."
            const val FIREBASE_INIT = "$LOG_PREFIX onFirebaseInit"
            const val SET_SERVER = "$LOG_PREFIX building parse configuration for"
            const val SUCCESSFUL_INIT = "$LOG_PREFIX initialized successfully, deviceToken"
            const val SUBSCRIBE_BROADCAST = "$LOG_PREFIX successfully subscribed to the broadcast channel."
            const val UPDATE_TOKEN = "$LOG_PREFIX updating device token."
            const val ERROR_TASK_RESULT_NULL = "$LOG_PREFIX task result is null."
            const val ERROR_INVALID_TOKEN = "$LOG_PREFIX unable to obtain deviceToken."
            const val RECEIVED_TOKEN = "$LOG_PREFIX obtained deviceToken"
            const val ERROR_NULL_TOKEN = "$LOG_PREFIX deviceToken is null."
            const val ERROR_INIT_FAILED = "$LOG_PREFIX failed to initialize"
            const val ERROR_EMPTY_PARSE_KEY = "$LOG_PREFIX 'key' is empty or missing."
            const val ERROR_EMPTY_FIREBASE_KEY = "$LOG_PREFIX 'android.firebase.key' is empty or missing."
            const val ERROR_SUBSCRIBE_FAILED = "$LOG_PREFIX failed to subscribe for push"
            const val INIT_SUBSCRIBING =
                "$LOG_PREFIX Initializing Parse and subscribing to default channel ..."
        }
    }
}
