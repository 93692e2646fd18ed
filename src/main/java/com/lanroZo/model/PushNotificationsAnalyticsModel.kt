/*
 * Holds a push permission snapshot for analytics and turns it into a track event named
 * PushNotificationState. Fields left unknown default to false, -1 and "n/a".
 */
package com.lanroZo.model

import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent

data class PushNotificationsAnalyticsModel(
    val pushNotificationState: Int,
    val soundEnabled: Boolean = false,
    val alertEnabled: Boolean = false,
    val badgeEnabled: Boolean = false,
    val alertStyle: Int = -1,
    val installationId: String = "n/a"
)

const val ANALYTICS_EVENT_PUSH_NOTIFICATION = "PushNotificationState"
const val NOTIFICATION_STATE_DENIED = 1
const val NOTIFICATION_STATE_AUTHORIZED = 2

/**
 * Keys match the property names, so the event carries every field, including the default values.
 */
fun PushNotificationsAnalyticsModel.toMap(): Map<String, Any> = mapOf(
    "pushNotificationState" to pushNotificationState,
    "soundEnabled" to soundEnabled,
    "alertEnabled" to alertEnabled,
    "badgeEnabled" to badgeEnabled,
    "alertStyle" to alertStyle,
    "installationId" to installationId
)

/**
 * The third event argument is always passed as null.
 */
fun PushNotificationsAnalyticsModel.toAnalyticsTrackActivityEvent(): AnalyticsTrackActivityEvent {
    return AnalyticsTrackActivityEvent(
        ANALYTICS_EVENT_PUSH_NOTIFICATION, this.toMap(), null
    )
}
