// Stand-in for the Parse Android SDK's FCM module (com.parse.fcm.ParseFirebaseMessagingService): a
// small working replacement of the members this app calls.
package com.parse.fcm

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import com.parse.ParsePushBroadcastReceiver

/**
 * Hands Parse pushes to the app's ParsePushBroadcastReceiver and keeps the installation's device
 * token current.
 */
open class ParseFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * A Parse push carries its JSON payload as the "data" entry (and its channel as "channel");
     * messages without it are not Parse pushes and are ignored.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val pushData = remoteMessage.data["data"] ?: return
        val intent = Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
            .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, pushData)
            .setPackage(packageName)
        remoteMessage.data["channel"]?.let { intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, it) }
        sendBroadcast(intent)
    }

    override fun onNewToken(token: String) {
        val installation = ParseInstallation.getCurrentInstallation()
        installation.deviceToken = token
        installation.saveInBackground { e ->
            if (e != null) {
                Log.e(TAG, "Saving the new device token failed.", e)
            }
        }
    }

    private companion object {
        const val TAG = "com.parse.fcm"
    }
}
