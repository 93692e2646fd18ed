// Stand-in for the Parse Android SDK (com.parse.ParsePushBroadcastReceiver): a small working
// replacement of the members this app calls.
package com.parse

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import org.json.JSONException
import org.json.JSONObject
import java.util.Random

/**
 * Receives the push broadcasts sent by ParseFirebaseMessagingService (and the delete/open intents
 * of its notifications) and dispatches them by action.
 */
open class ParsePushBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_PUSH_RECEIVE -> onPushReceive(context, intent)
            ACTION_PUSH_DELETE -> onPushDismiss(context, intent)
            ACTION_PUSH_OPEN -> onPushOpen(context, intent)
        }
    }

    /**
     * Posts the notification from getNotification, if it returns one.
     */
    open fun onPushReceive(context: Context, intent: Intent) {
        getPushData(intent) ?: return
        val builder = getNotification(context, intent) ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(Random().nextInt(), builder.build())
    }

    open fun onPushDismiss(context: Context, intent: Intent) {
    }

    /**
     * Starts the app's launch activity with the push extras.
     */
    open fun onPushOpen(context: Context, intent: Intent) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.extras?.let { launchIntent.putExtras(it) }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(launchIntent)
    }

    /**
     * @return The "com.parse.Data" extra as JSON, or null when missing or malformed.
     */
    open fun getPushData(intent: Intent): JSONObject? {
        val pushData = intent.getStringExtra(KEY_PUSH_DATA) ?: return null
        return try {
            JSONObject(pushData)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * A plain notification with the payload's "title" (default: the app's name) and "alert";
     * null when the payload has neither. Tapping it opens the launch activity.
     */
    open fun getNotification(context: Context, intent: Intent): NotificationCompat.Builder? {
        val pushData = getPushData(intent) ?: return null
        if (!pushData.has("alert") && !pushData.has("title")) return null

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT),
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(pushData.optString("title", ManifestInfo.getDisplayName(context)))
            .setContentText(pushData.optString("alert"))
            .setSmallIcon(getSmallIconId(context, intent))
            .setLargeIcon(getLargeIcon(context, intent))
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launchIntent ->
            intent.extras?.let { launchIntent.putExtras(it) }
            // Tapping opens the launch activity directly, so onPushOpen never runs from these
            // notifications. The SDK's notification sends an ACTION_PUSH_OPEN broadcast to this
            // receiver instead, and ACTION_PUSH_DELETE when it is dismissed.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    Random().nextInt(),
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        return builder
    }

    /**
     * The app's icon, or a platform icon when the app has none.
     */
    open fun getSmallIconId(context: Context, intent: Intent): Int =
        context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info

    open fun getLargeIcon(context: Context, intent: Intent): Bitmap? = null

    companion object {
        const val ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE"
        const val ACTION_PUSH_DELETE = "com.parse.push.intent.DELETE"
        const val ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN"
        const val KEY_PUSH_DATA = "com.parse.Data"
        const val KEY_PUSH_CHANNEL = "com.parse.Channel"
        private const val CHANNEL_ID = "com.parse.push"
    }
}
