// Stand-in for the Parse Android SDK (com.parse.ParseInstallation): a small working replacement of
// the members this app calls. Saves go to the Parse server's REST API (classes/_Installation).
package com.parse

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The device's installation. Its fields (installationId, deviceToken, channels and the server's
 * objectId) are kept as one JSON object in the app's SharedPreferences across starts.
 */
class ParseInstallation private constructor(private val prefs: SharedPreferences) {

    private val data = JSONObject(prefs.getString(KEY_STATE, null) ?: "{}")

    init {
        if (!data.has(KEY_INSTALLATION_ID)) {
            put(KEY_INSTALLATION_ID, UUID.randomUUID().toString())
        }
    }

    val installationId: String = data.getString(KEY_INSTALLATION_ID)

    var deviceToken: String?
        @Synchronized get() = optString(KEY_DEVICE_TOKEN)
        @Synchronized set(value) = put(KEY_DEVICE_TOKEN, value)

    /**
     * @return The list stored under key, or null when none was set.
     */
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> getList(key: String): List<T>? {
        val array = data.optJSONArray(key) ?: return null
        return List(array.length()) { array.get(it) as T }
    }

    @Synchronized
    internal fun addUnique(key: String, value: Any) {
        val list = getList<Any>(key).orEmpty()
        if (value !in list) {
            put(key, JSONArray(list + value))
        }
    }

    @Synchronized
    internal fun removeAll(key: String, value: Any) {
        val list = getList<Any>(key) ?: return
        put(key, JSONArray(list.filter { it != value }))
    }

    /**
     * Creates the installation on the server on the first save (POST) and updates it afterwards
     * (PUT). The callback runs on the main thread.
     */
    fun saveInBackground(callback: SaveCallback) {
        // Every save sends the whole stored state. The SDK sends only changed fields, and list
        // changes as operations.
        val body = synchronized(this) { JSONObject(data.toString()) }
        body.remove(KEY_OBJECT_ID)
        val context = Parse.configuration.context
        // The SDK also sends appVersion, parseVersion and localeIdentifier; this stub does not.
        body.put("deviceType", "android")
            .put("appName", ManifestInfo.getDisplayName(context))
            .put("appIdentifier", context.packageName)
            .put("timeZone", TimeZone.getDefault().id)
        if (body.has(KEY_DEVICE_TOKEN)) {
            body.put("pushType", "gcm")
        }

        executor.execute {
            val error = try {
                save(body)
                null
            } catch (e: ParseException) {
                e
            }
            Handler(Looper.getMainLooper()).post { callback.done(error) }
        }
    }

    /**
     * Runs on the save thread, so saves are sent in order and a later one sees the objectId of
     * the first.
     */
    private fun save(body: JSONObject) {
        val config = Parse.configuration
        val objectId = synchronized(this) { optString(KEY_OBJECT_ID) }
        val url = config.server.trimEnd('/') + "/classes/_Installation" + (objectId?.let { "/$it" } ?: "")
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = if (objectId == null) "POST" else "PUT"
            connection.doOutput = true
            connection.setRequestProperty("X-Parse-Application-Id", config.applicationId)
            connection.setRequestProperty("X-Parse-Client-Key", config.clientKey)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }

            val status = connection.responseCode
            val success = status in 200..299
            val text = (if (success) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            if (!success) {
                val error = try {
                    JSONObject(text.orEmpty())
                } catch (e: JSONException) {
                    JSONObject()
                }
                throw ParseException(
                    error.optInt("code", ParseException.OTHER_CAUSE),
                    error.optString("error", "HTTP $status"),
                )
            }
            if (objectId == null) {
                val newObjectId = JSONObject(text.orEmpty()).getString(KEY_OBJECT_ID)
                synchronized(this) { put(KEY_OBJECT_ID, newObjectId) }
            }
        } catch (e: IOException) {
            throw ParseException(ParseException.CONNECTION_FAILED, e.message).apply { initCause(e) }
        } catch (e: JSONException) {
            throw ParseException(ParseException.INVALID_JSON, e.message).apply { initCause(e) }
        } finally {
            connection?.disconnect()
        }
    }

    private fun optString(key: String): String? = if (data.has(key)) data.getString(key) else null

    /**
     * Sets a field (null removes it) and keeps the new state in the preferences.
     */
    private fun put(key: String, value: Any?) {
        data.put(key, value)
        prefs.edit().putString(KEY_STATE, data.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "com.parse.installation"
        private const val KEY_STATE = "currentInstallation"
        private const val KEY_INSTALLATION_ID = "installationId"
        private const val KEY_DEVICE_TOKEN = "deviceToken"
        private const val KEY_OBJECT_ID = "objectId"

        private val executor = Executors.newSingleThreadExecutor()
        private var current: ParseInstallation? = null

        @JvmStatic
        @Synchronized
        fun getCurrentInstallation(): ParseInstallation =
            current ?: ParseInstallation(
                Parse.configuration.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            ).also { current = it }
    }
}
