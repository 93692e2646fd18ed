// Stand-in for the Parse Android SDK (com.parse.ParsePush): a small working replacement of the
// members this app calls.
package com.parse

/**
 * Channel subscriptions of the current installation; each change is saved to the server with the
 * installation's full channel list.
 */
object ParsePush {
    private const val KEY_CHANNELS = "channels"

    @JvmStatic
    fun subscribeInBackground(channel: String, callback: SaveCallback) {
        val installation = ParseInstallation.getCurrentInstallation()
        installation.addUnique(KEY_CHANNELS, channel)
        installation.saveInBackground(callback)
    }

    @JvmStatic
    fun unsubscribeInBackground(channel: String, callback: SaveCallback) {
        val installation = ParseInstallation.getCurrentInstallation()
        installation.removeAll(KEY_CHANNELS, channel)
        installation.saveInBackground(callback)
    }
}
