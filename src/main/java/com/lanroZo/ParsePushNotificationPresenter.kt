/*
 * Decides whether an incoming push JSON payload should become a system notification and, if so,
 * builds the PushNotificationViewModel for it. Payloads are dropped while the app is visible
 * (unless configured otherwise), when null, when their notificationID was seen recently, or when
 * they carry neither alert nor title. Recent IDs persist in SharedPreferences as one comma-joined
 * string capped at ten entries. With update notifications enabled, a process-wide alert history
 * accumulates texts into one notification with fixed id 1, and pushDismissed empties that history.
 */
package com.lanroZo

import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.app.NotificationCompat
import com.getcapacitor.Logger
import com.google.common.base.Joiner
import com.fendator.capacitor.plugin.parse.FendatorParseConfig
import org.json.JSONObject
import java.util.Random

/**
 * Builds a [PushNotificationViewModel] after checking that the received [pushData]
 * fulfills the requirements to be displayed as a system notification.
 *
 */
class ParsePushNotificationPresenter : PushNotificationPresenter {
    /**
     * Clearing only in update mode means the next push after a dismissal starts again as a single
     * BigTextStyle notification.
     */
    override fun pushDismissed() {
        if (FendatorParseConfig.isUpdateNotificationsEnabled) {
            Data.alertHistory.clear()
        }
    }

    override fun createPushNotificationPayload(
        pushData: JSONObject?,
        appDisplayName: String,
        preferences: SharedPreferences?,
        random: Random
    ): PushNotificationViewModel? {
        if (VisibilityManager.isVisible() && !FendatorParseConfig.showNotificationsWhileVisible) return null
        if (pushData == null) {
            return null
        }

        // A missing key yields the sentinel, which is mapped to null so checkDuplicate logs it and
        // treats the push as new; an ID that literally equals the sentinel is handled the same
        // way.
        var notificationID = pushData.optString(NOTIFICATION_ID, NOTIFICATION_ID_FALLBACK)
        notificationID = if (notificationID == NOTIFICATION_ID_FALLBACK) null else notificationID
        // Runs before the alert/title check, so an ID is recorded even when the payload is then
        // dropped for lacking both keys.
        if (checkDuplicate(notificationID, preferences)) {
            return null
        }

        // If there's no alert or title set, don't create a notification
        if (!pushData.has(PAYLOAD_KEY_ALERT) && !pushData.has(PAYLOAD_KEY_TITLE)) {
            return null
        }

        // A title-only payload gets the fallback text, and a payload without a title gets the app
        // display name.
        var contentText = pushData.optString(PAYLOAD_KEY_ALERT, FALLBACK_ALERT)
        val contentTitle = pushData.optString(PAYLOAD_KEY_TITLE, appDisplayName)

        var style: NotificationCompat.Style = NotificationCompat.BigTextStyle().bigText(contentText)
        // Example: with history ["a","b"] and incoming "c", history grows to 3, contentText
        // becomes "3 messages received", and the inbox shows lines a, b, c in place of the
        // BigTextStyle.
        if (FendatorParseConfig.isUpdateNotificationsEnabled) {
            Data.alertHistory.add(contentText)
            if (Data.alertHistory.size > 1) {
                val inboxStyle = NotificationCompat.InboxStyle()
                contentText = "${Data.alertHistory.size} ${LogMessage.MESSAGES_RECEIVED}"
                inboxStyle.setSummaryText(contentText)
                for (i in 0 until Data.alertHistory.size) {
                    inboxStyle.addLine(Data.alertHistory[i])
                }
                style = inboxStyle
            }
        }

        val backgroundColor = try {
            Color.parseColor(FendatorParseConfig.notificationBackgroundColor)
        } catch (e: IllegalArgumentException) {
            // An unparseable background color falls back to white.
            Logger.error(LogMessage.ERROR_BACKGROUND_COLOR + e.message)
            Color.WHITE
        }

        val contentIntentRequestCode = random.nextInt()
        val deleteIntentRequestCode = random.nextInt()

        // A fixed id of 1 in update mode makes each new notification replace the previous one;
        // otherwise the random content request code doubles as the id.
        return PushNotificationViewModel(
            id = if (FendatorParseConfig.isUpdateNotificationsEnabled) 1 else contentIntentRequestCode,
            contentTitle = contentTitle,
            contentText = contentText,
            backgroundColor = backgroundColor,
            style = style,
            contentIntentRequestCode = contentIntentRequestCode,
            deleteIntentRequestCode = deleteIntentRequestCode,
            defaultChannelId = DEFAULT_CHANNEL_ID,
            defaultChannelDescription = DEFAULT_CHANNEL_DESCRIPTION
        )
    }

    /**
     * Checks if the parameter [notificationId] was already registered by
     * querying the [preferences] for previously stored notification IDs.
     *
     * @param notificationId The notification's Id. (Android Parse, 'notificationID')
     * @param preferences The Android [SharedPreferences].
     *
     * @return True, if [notificationId] was already registered, otherwise false.
     */
    fun checkDuplicate(notificationId: String?, preferences: SharedPreferences?): Boolean {
        if (notificationId == null) {
            Logger.error(LogMessage.ERROR_MISSING_NOTIFICATION_ID)
            return false
        }
        if (preferences == null) {
            Logger.error(LogMessage.ERROR_INVALID_PREFS)
            return false
        }

        // A missing or empty entry splits into [""], which dropLastWhile removes, leaving an empty
        // list.
        val storedIds = preferences.getString(RECENTS_ID, "")
            ?.split(ID_SEPARATOR)
            ?.dropLastWhile { it.isEmpty() }
            ?: emptyList()

        val mutableStoredIds = storedIds.toMutableList()

        if (mutableStoredIds.contains(notificationId)) {
            Logger.warn("${LogMessage.WARN_DUPLICATE_ID}$notificationId")
            return true
        }

        // Evicts the oldest IDs first; with ten stored, one is removed before the new ID is
        // appended, so the list stays at ten.
        while (mutableStoredIds.size >= PUSH_IDS_MAX_SIZE) {
            mutableStoredIds.removeFirst()
        }

        mutableStoredIds.add(notificationId)
        storeIds(mutableStoredIds, preferences)
        return false
    }

    /**
     * Stores the comma separated input list of [ids]
     * as a string in [preferences].
     *
     * @param ids An ordered [List] of notification IDs already send.
     * @param preferences The Android [SharedPreferences].
     */
    fun storeIds(ids: List<String>, preferences: SharedPreferences) {
        val editor = preferences.edit()
        editor.putString(RECENTS_ID, Joiner.on(ID_SEPARATOR).join(ids))
        // commit writes synchronously, so the updated list is stored before this method returns.
        editor.commit()
    }

    companion object {
        const val FALLBACK_ALERT = "Notification received."
        const val ID_SEPARATOR = ","
        const val DEFAULT_CHANNEL_ID = "default"
        const val DEFAULT_CHANNEL_DESCRIPTION = "Default"
        const val NOTIFICATION_ID_FALLBACK = "_FALLBACK_ID"
        const val NOTIFICATION_ID = "notificationID"
        const val PAYLOAD_KEY_ALERT = "alert"
        const val PAYLOAD_KEY_TITLE = "title"
        const val RECENTS_ID = "recentNotificationIds"
        const val PUSH_IDS_MAX_SIZE = 10

        /**
         * Lives only in memory, is shared by every presenter instance in the process, and is lost
         * when the process ends.
         */
        object Data {
            val alertHistory: MutableList<String> = ArrayList()
        }

        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"
            const val ERROR_MISSING_NOTIFICATION_ID = "$LOG_PREFIX Received notification without notificationId"
            const val ERROR_INVALID_PREFS = "$LOG_PREFIX Unable to obtain SharedPreferences"
            const val WARN_DUPLICATE_ID = "$LOG_PREFIX Found duplicate notification, notificationID="
            const val ERROR_BACKGROUND_COLOR = "Invalid color string for parse.android.backgroundColor: "
            const val MESSAGES_RECEIVED = "messages received"
        }
    }
}
