package com.lanroZo

import androidx.core.app.NotificationCompat

/**
 * Data class for a Push notification payload.
 *
 * @property id Notification ID.
 * @property contentTitle Title to be displayed on the notification.
 * @property contentText Text to be displayed as content.
 * @property backgroundColor The Color to be used as background.
 * @property style A [Style] style like [BigTextStyle].
 * @property contentIntentRequestCode Request code for the content intent for opening the user's App.
 * @property deleteIntentRequestCode Request code for the delete intent for cancelling / dismissing
 * the notification.
 * @property defaultChannelId Id of the default [NotificationChannel].
 * @property defaultOptions Default sound and vibration on notification.
 * @property defaultChannelDescription Description of the default [NotificationChannel].
 * @property autoCancel Auto-cancel on click or on App opening.
 */
data class PushNotificationViewModel(
    val id: Int,
    val contentTitle: String,
    val contentText: String,
    val backgroundColor: Int,
    val style: NotificationCompat.Style,
    val contentIntentRequestCode: Int,
    val deleteIntentRequestCode: Int,
    val defaultChannelId: String,
    val defaultChannelDescription: String,
    val autoCancel: Boolean = true,
    val defaultOptions: Int = NotificationCompat.DEFAULT_ALL
)
