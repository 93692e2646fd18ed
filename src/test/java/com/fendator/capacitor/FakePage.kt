package com.fendator.capacitor

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.media3.session.MediaSessionService
import org.robolectric.RuntimeEnvironment
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import com.fendator.capacitor.stubs.keystore.AndroidKeyStoreStub
import com.getcapacitor.JSObject
import com.google.firebase.FirebaseApp
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the web page: starts MainActivity, posts plugin calls to the bridge's message handler as
 * Capacitor's web side does, and reads back every response and event sent to the page.
 */
class FakePage {
    val controller: ActivityController<MainActivity>
    val podcastService: ServiceController<PodcastService>
    val activity: MainActivity get() = controller.get()
    val received = mutableListOf<JSONObject>()
    private var lastScript: String? = null
    /**
     * Counts up per page, so ids read cb1, cb2, and so on, and never repeat within one page.
     */
    private var nextCallbackId = 0

    init {
        // What a device gives: a WebView package and its keystore.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        AndroidKeyStoreStub.install()
        // The system's part in binding the media session service, which Robolectric leaves out.
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, PodcastService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        podcastService = Robolectric.buildService(PodcastService::class.java, intent).create()
        // From here, binding PodcastService returns this service's binder instead of nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(component, podcastService.get().onBind(intent))
        // Built last, so a bind made while the activity starts finds the service registered above.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Ends the activity and, as a process would, the Firebase app that MyApplication started. */
    fun close() {
        // The activity goes before the service; pump then runs the teardown tasks they queued.
        controller.pause().stop().destroy()
        podcastService.destroy()
        pump()
        // Deleting them lets the next test's application initialize the default Firebase app
        // again.
        FirebaseApp.getApps(activity).forEach { it.delete() }
    }

    /** Posts a call and returns its callbackId. */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = "cb${++nextCallbackId}"
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
        // Reached by reflection, as the bridge keeps msgHandler private; renaming that field
        // breaks every call.
        val field = activity.bridge.javaClass.getDeclaredField("msgHandler").apply { isAccessible = true }
        (field.get(activity.bridge) as MessageHandler).postMessage(message.toString())
        return callbackId
    }

    /** Posts a call and waits for its first answer. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val callbackId = post(pluginId, methodName, options)
        return awaitAnswer(callbackId)
    }

    fun addListener(pluginId: String, eventName: String): String =
        post(pluginId, "addListener", JSONObject().put("eventName", eventName))

    fun awaitAnswer(callbackId: String, after: Int = 0, timeoutMs: Long = 10_000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            pump()
            // after skips earlier answers to the same callbackId: after = 1 waits for a listener's
            // second event.
            received.filter { it.optString("callbackId") == callbackId }.drop(after).firstOrNull()?.let { return it }
            // Plugin work on other threads needs real time to post its results back to the main
            // looper.
            Thread.sleep(5)
        }
        // Lists everything received, to show what came instead.
        throw AssertionError("no answer for $callbackId; received $received")
    }

    /** Runs the main looper's tasks one by one, catching each script the bridge sends the page. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            // One task at a time: lastEvaluatedJavascript keeps only the latest script, so running
            // several would lose answers.
            looper.runOneTask()
            val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
            // By identity: an equal answer built anew still counts, while the same string seen
            // again after another task does not.
            if (script != null && script !== lastScript) {
                lastScript = script
                // window.Capacitor.fromNative({...}) leaves {...}; scripts without the prefix are
                // skipped.
                script.removePrefix(PREFIX).removeSuffix(")").takeIf { script.startsWith(PREFIX) }
                    ?.let { received.add(JSObject(it)) }
            }
        }
    }

    private companion object {
        const val PREFIX = "window.Capacitor.fromNative("
    }
}
