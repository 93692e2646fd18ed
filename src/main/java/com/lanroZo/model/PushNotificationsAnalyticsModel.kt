package com.lanroZo.model

/**
 * Defaults stand for unknown values, such as alertStyle -1 and installationId "n/a", when only the
 * state is known.
 */
data class PushNotificationsAnalyticsModel(
    val pushNotificationState: Int,
    val soundEnabled: Boolean = false,
    val alertEnabled: Boolean = false,
    val badgeEnabled: Boolean = false,
    val alertStyle: Int = -1,
    val installationId: String = "n/a"
)
