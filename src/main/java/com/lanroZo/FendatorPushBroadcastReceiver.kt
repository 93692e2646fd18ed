/*
 * Posts a notification for each incoming push straight from getNotification instead of handing a
 * builder back to the Parse base receiver. getPushData turns the payload extra into JSON. The
 * presenter then turns that JSON, the app's display name and the "parse" shared preferences into a
 * payload with the title, text, channel, style, id and request codes. Tapping the notification
 * opens MainActivity and dismissing it sends a DELETE broadcast, both carrying the push's original
 * extras. Dismissals that reach onPushDismiss are then reported to the presenter.
 */
package com.lanroZo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.getcapacitor.Logger
import com.parse.ManifestInfo
import com.parse.ParsePushBroadcastReceiver
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.parse.ParseConstant
import org.json.JSONException
import org.json.JSONObject

class FendatorPushBroadcastReceiver : ParsePushBroadcastReceiver() {
    private val pushNotificationPresenter: PushNotificationPresenter = ParsePushNotificationPresenter()

    /**
     * Yields null both when the payload extra is missing and when it is not valid JSON; the parse
     * error is only logged.
     */
    override fun getPushData(intent: Intent): JSONObject? {
        var jsonData: JSONObject? = null
        val pushData = intent.getStringExtra(ParseConstant.Key.PUSH_PAYLOAD) ?: return null
        try {
            jsonData = JSONObject(pushData)
        } catch (e: JSONException) {
            Logger.error(ERROR_PUSH_RECEIVE + e.localizedMessage)
        }
        return jsonData
    }

    override fun onPushDismiss(context: Context, intent: Intent) {
        super.onPushDismiss(context, intent)
        // Runs after the base class handling, so the presenter learns of the dismissal last.
        pushNotificationPresenter.pushDismissed()
    }

    override fun getNotification(context: Context, intent: Intent): NotificationCompat.Builder? {
        // A null payload from the presenter means nothing is posted and no builder is returned.
        val pushNotificationPayload = pushNotificationPresenter.createPushNotificationPayload(
            pushData = getPushData(intent),
            appDisplayName = ManifestInfo.getDisplayName(context),
            preferences = context.getSharedPreferences("parse", Context.MODE_PRIVATE)
        ) ?: return null

        // OPEN: MainActivity
        val launchNotifIntent = Intent(context, MainActivity::class.java)
            .setPackage(context.packageName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // DELETE:
        val launchDeleteIntent =
            Intent(DELETE_INTENT).setPackage(context.packageName)

        // Pass the push extras on to both intents
        val extras = intent.extras
        // Copying the extras lets both the tap and the dismissal carry the same push data.
        if (extras != null) {
            launchNotifIntent.putExtras(extras)
            launchDeleteIntent.putExtras(extras)
        }

        // The payload's two request codes keep the content and delete pending intents apart, and
        // FLAG_UPDATE_CURRENT replaces the extras of a matching one already held.
        val pendingIntent = PendingIntent.getActivity(
            context,
            pushNotificationPayload.contentIntentRequestCode,
            launchNotifIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val pendingDeleteIntent = PendingIntent.getBroadcast(
            context,
            pushNotificationPayload.deleteIntentRequestCode,
            launchDeleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Notification title, text and icon
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not reset settings the user has changed
        // for it.
        val channel =
            NotificationChannel(pushNotificationPayload.defaultChannelId, pushNotificationPayload.defaultChannelDescription, NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(context, pushNotificationPayload.defaultChannelId)
            .setContentTitle(pushNotificationPayload.contentTitle)
            .setContentText(pushNotificationPayload.contentText)
            .setColor(pushNotificationPayload.backgroundColor)
            .setStyle(pushNotificationPayload.style)
            .setSmallIcon(getSmallIconId(context, intent))
            .setLargeIcon(getLargeIcon(context, intent))
            .setContentIntent(pendingIntent)
            .setDeleteIntent(pendingDeleteIntent)
            .setAutoCancel(pushNotificationPayload.autoCancel)
            .setDefaults(pushNotificationPayload.defaultOptions)
            .build()

        // On SecurityException the post is retried once with defaults limited to lights and sound,
        // which leaves out vibration; a second failure propagates.
        try {
            notificationManager.notify(pushNotificationPayload.id, notification)
        } catch (exception: SecurityException) {
            notification.defaults = Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND
            notificationManager.notify(pushNotificationPayload.id, notification)
        }

        // Null because the notification has already been posted above.
        return null
    }

    /**
     * The log prefix, and the delete action that the manifest lists for this receiver.
     */
    private companion object {
        const val ERROR_PUSH_RECEIVE = "com.parse.ParsePushReceiver: Unexpected JSONException when receiving push data: "

        const val DELETE_INTENT = "com.parse.push.intent.DELETE"
    }
}
