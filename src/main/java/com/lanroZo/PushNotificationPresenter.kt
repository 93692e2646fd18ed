package com.lanroZo

import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Random

/**
 * Builds a Push notification based on the current configuration and incoming data.
 *
 */
interface PushNotificationPresenter {
    /**
     * Cleans up any resources after the notification has been cancelled.
     */
    fun pushDismissed()

    /**
     * Creates a new [PushNotificationViewModel] from the incoming [pushData].
     *
     * @param pushData The incoming push data payload, received by the push notification receiver.
     * @param appDisplayName The application's display name.
     * @param preferences SharedPreferences for token based duplicate checks.
     * @param random An instance of [Random] to get unique IDs for notifications.
     *
     * @return A [PushNotificationViewModel] with the parsed data from [pushData],
     * if the model represents a valid push notification
     * (fulfills necessary conditions specific to the extending implementation,
     * in most cases a valid mixed payload is expected).
     */
    fun createPushNotificationPayload(
        pushData: JSONObject?,
        appDisplayName: String,
        preferences: SharedPreferences?,
        random: Random = Random()
    ): PushNotificationViewModel?
}
