/*
 * Tests the FendatorParse plugin and the push path against a running Parse server, with
 * Robolectric's shadows standing in for notifications and permissions. Page calls go through
 * FakePage; pushes go straight into FendatorMessagingService.onMessageReceived, after which the
 * main looper runs so posted work takes effect. Server state is checked by counting _Installation
 * rows over REST. Process-wide state (ParseInitializationListener's flag and handlers,
 * FendatorParseConfig and Firebase instances) is set or reset by each test as it needs, and every
 * config edit is reloaded away in a finally block.
 */
package com.fendator.capacitor.plugin.parse

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.fendator.capacitor.FakePage
import com.fendator.capacitor.MainActivity
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.RemoteMessage
import com.lanroZo.ParseInitializer
import com.parse.ParseInstallation
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ParseTest {
    /**
     * The Robolectric application of the running test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the service is created only in tests that push, after they have set up
     * initialization.
     */
    private val service by lazy { Robolectric.buildService(FendatorMessagingService::class.java).create().get() }
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** MyApplication starts Firebase in every test's new application, while its instances live on. */
    @After
    fun forgetFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun subscribeListsAndUnsubscribesAChannelOnTheServer() {
        val page = FakePage()
        // The installation id from the plugin is what server queries filter on.
        val id = page.call(PLUGIN, "installationInfo").getJSONObject("data").getString("id")
        val news = JSONObject().put("channel", "news")
        // Matches this installation only while "news" is among its channels, using Parse's $in
        // operator.
        val withNews = JSONObject().put("installationId", id).put("channels", JSONObject().put("\$in", JSONArray().put("news")))
        assertTrue(page.call(PLUGIN, "subscribe", news).getBoolean("success"))
        // The count is read right after the answer with no polling, so subscribe must already be
        // saved when it reports success.
        assertEquals(1, serverCount(withNews))
        assertTrue("news" in channels(page))

        assertTrue(page.call(PLUGIN, "unsubscribe", news).getBoolean("success"))
        assertEquals(0, serverCount(withNews))
        assertFalse("news" in channels(page))

        // No options at all, so the channel is missing.
        val missing = page.call(PLUGIN, "subscribe")
        assertFalse(missing.getBoolean("success"))
        assertEquals("`channel` not provided", missing.getJSONObject("error").getString("message"))
        page.close()
    }

    @Test
    fun registerForNotificationsAsksForThePermissionOnlyWhenMissing() {
        val page = FakePage()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission already granted, the call succeeds and no request is recorded.
        assertTrue(page.call(PLUGIN, "registerForNotifications").getBoolean("success"))
        assertNull(shadowOf(page.activity).lastRequestedPermission)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        page.call(PLUGIN, "registerForNotifications")
        // The permission request is made from posted work, so the looper is pumped before reading
        // the recorded request.
        page.pump()
        val requested = shadowOf(page.activity).lastRequestedPermission.requestedPermissions
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requested)
        page.close()
    }

    @Test
    fun tokenTaskSavesTheTokenSubscribesBroadcastAndReleasesWaitingMessages() {
        // Puts the listener back to its process-start state so the next push arrives before
        // initialization.
        resetInitialization()
        push(JSONObject().put("alert", "early"))
        // A push before initialization shows nothing yet; it waits for initialization.
        assertTrue(notifications.isEmpty())

        val token = "token-${UUID.randomUUID()}"
        // Hands a finished task straight to the initializer in place of a real token fetch; the
        // random token makes the server query below match only this run.
        ParseInitializer().fetchDeviceTokenFromTaskResult(Tasks.forResult<InstanceIdResult?>(object : InstanceIdResult {
            override fun getId() = "iid"
            override fun getToken() = token
        }))
        assertTrue(ParseInitializationListener.isInitialized)
        // Running the looper lets the released handlers post the notification for the held push.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("early", notifications.single().extras.getString(Notification.EXTRA_TEXT))

        val id = ParseInstallation.getCurrentInstallation().installationId
        val saved = JSONObject().put("installationId", id).put("deviceToken", token)
            .put("channels", JSONObject().put("\$in", JSONArray().put("")))
        val deadline = System.currentTimeMillis() + 10_000
        // The installation save is asynchronous, so the count is polled every 50 ms for up to 10
        // seconds, idling the main looper each time.
        while (serverCount(saved) == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(1, serverCount(saved))
    }

    @Test
    fun tappedNotificationReachesThePageOnceItIsReady() {
        // Marks initialization done so pushes are handled at once.
        ParseInitializationListener.setInitialized()
        val page = FakePage()
        // The returned callback id identifies this listener's events in page.received.
        val listener = page.addListener(PLUGIN, "messagePushed")
        val payload = JSONObject().put("title", "Hello").put("alert", "World").put("notificationID", "n1")
        push(payload, page)
        // While the page is visible a push posts no notification.
        assertTrue("no notification while visible", notifications.isEmpty())

        page.controller.pause()
        // After pause, two pushes with the same notificationID still leave a single notification.
        push(payload, page)
        push(payload, page)
        val notification = notifications.single()
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the Intent inside the PendingIntent a tap would send; it must open
        // MainActivity.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        page.controller.resume()
        // Delivers the tap to the resumed activity as a new intent.
        page.controller.newIntent(intent)
        page.pump()
        // Until the page calls notifyReadyForMessages, the tapped message is held back from the
        // listener.
        assertTrue(page.received.none { it.optString("callbackId") == listener })
        page.call(PLUGIN, "notifyReadyForMessages")
        // Waits for the listener's event once the page is ready; its data carries the pushed
        // fields unchanged.
        val data = page.awaitAnswer(listener).getJSONObject("data")
        assertEquals(listOf("Hello", "World", "n1"), listOf("title", "alert", "notificationID").map { data.getString(it) })
        page.close()
    }

    @Test
    fun updateNotificationsCountAlertsUntilDismissed() {
        ParseInitializationListener.setInitialized()
        // Turns on updateNotifications in the android section, which folds pushes into one
        // counting notification.
        loadConfig { it.getJSONObject("android").put("updateNotifications", true) }
        try {
            push(JSONObject().put("alert", "one"))
            push(JSONObject().put("alert", "two"))
            val notification = notifications.single()
            // Two pushes give one notification reading "2 messages received" rather than the last
            // alert.
            assertEquals("2 messages received", notification.extras.getString(Notification.EXTRA_TEXT))

            // Broadcasting the delete intent acts as a dismissal, so the third push shows its own
            // text instead of a count of 3.
            app.sendBroadcast(shadowOf(notification.deleteIntent).savedIntent)
            push(JSONObject().put("alert", "three"))
            assertEquals("three", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        } finally {
            // Reloads the unedited config, since FendatorParseConfig is shared by every later
            // test.
            loadConfig {}
        }
    }

    @Test
    fun emptyServerStopsInitialization() {
        loadConfig { it.put("server", "") }
        try {
            // An empty server value makes initialize throw IllegalStateException before anything
            // else runs.
            assertThrows(IllegalStateException::class.java) { ParseInitializer().initialize(app) }
        } finally {
            loadConfig {}
        }
    }

    /** A Parse push as FCM hands it to the app's messaging service; then the main looper runs. */
    private fun push(payload: JSONObject, page: FakePage? = null) {
        // The Parse payload travels as a JSON string under the "data" key, as the service reads
        // it.
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("data", payload.toString()).build())
        // With a page, FakePage's pump runs the posted work; otherwise the main looper is idled
        // directly.
        page?.pump() ?: shadowOf(Looper.getMainLooper()).idle()
    }

    private fun channels(page: FakePage): List<String> {
        val array = page.call(PLUGIN, "subscribedChannels").getJSONObject("data").getJSONArray("channels")
        // Copies the JSONArray into a list so membership can be tested with in.
        return List(array.length()) { array.getString(it) }
    }

    /** Reloads the app's config with its FendatorParse section edited. */
    private fun loadConfig(edit: (JSONObject) -> Unit) {
        // Reads the asset afresh each time, so edits never build on one another.
        val config = JSONObject(app.assets.open("capacitor.config.json").bufferedReader().use { it.readText() })
        edit(config.getJSONObject("plugins").getJSONObject(PLUGIN))
        // Replaces the process-wide config with the edited copy.
        FendatorParseConfig.load(ByteArrayInputStream(config.toString().toByteArray()))
    }

    /** Puts the process-wide listener back to "not initialized", as at a process start. */
    private fun resetInitialization() {
        val type = ParseInitializationListener::class.java
        // Reflection is used because the fields aren't writable from here; the null receiver reads
        // and writes them as static fields.
        type.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        (type.getDeclaredField("initializationHandlers").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    /** Counts the server's installations matching where, read with the master key. */
    private fun serverCount(where: JSONObject): Int {
        // count=1 with limit=0 asks Parse for the matching count without returning any rows.
        val query = "classes/_Installation?count=1&limit=0&where=" + URLEncoder.encode(where.toString(), "UTF-8")
        val connection = URL(FendatorParseConfig.serverUrl + query).openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Parse-Application-Id", FendatorParseConfig.applicationId)
        connection.setRequestProperty("X-Parse-Master-Key", "fendator-master-key")
        // HttpURLConnection throws when reading the body of an error status, so a rejected query
        // fails the test rather than counting zero.
        return connection.inputStream.bufferedReader().use { JSONObject(it.readText()).getInt("count") }
    }

    private companion object {
        const val PLUGIN = "FendatorParse"
    }
}
