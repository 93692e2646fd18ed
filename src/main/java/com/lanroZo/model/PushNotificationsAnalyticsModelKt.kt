@file:JvmName("PushNotificationsAnalyticsModelKt")

package com.lanroZo.model

import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent

const val ANALYTICS_EVENT_PUSH_NOTIFICATION = "PushNotificationState"
const val NOTIFICATION_STATE_DENIED = 1
const val NOTIFICATION_STATE_AUTHORIZED = 2

/**
 * The keys are the event property names, so renaming one changes what analytics receives.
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
 * Sent under the "PushNotificationState" event name with no third argument.
 */
fun PushNotificationsAnalyticsModel.toAnalyticsTrackActivityEvent(): AnalyticsTrackActivityEvent {
    return AnalyticsTrackActivityEvent(
        ANALYTICS_EVENT_PUSH_NOTIFICATION, this.toMap(), null
    )
}
