package com.fendator.capacitor

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's start: MainActivity under Robolectric, with the web page played by [FakePage]. It
 * posts the calls in the file named by -Dcalls in order and prints what the page receives.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val page = FakePage()
        // -Dcalls must name a JSON array of pluginId, methodName and optional options; without the
        // property File throws NullPointerException.
        val calls = JSONArray(File(System.getProperty("calls")).readText())
        val plugins = mutableMapOf<String, Pair<String, String>>()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val pluginId = call.getString("pluginId")
            val methodName = call.getString("methodName")
            val callbackId = page.post(pluginId, methodName, call.optJSONObject("options") ?: org.json.JSONObject())
            plugins[callbackId] = pluginId to methodName
            // A listener is answered only when its event comes.
            if (methodName != "addListener") page.awaitAnswer(callbackId)
        }
        // About a second more of pumping gathers events that arrive after the last answer.
        repeat(100) { page.pump(); Thread.sleep(10) }
        page.received.forEach { answer ->
            val (plugin, method) = plugins.getValue(answer.getString("callbackId"))
            val outcome = if (answer.getBoolean("success")) answer.opt("data") else answer.opt("error")
            println("$plugin.$method success=${answer.getBoolean("success")} ${outcome ?: ""}")
        }
        page.close()
    }
}
