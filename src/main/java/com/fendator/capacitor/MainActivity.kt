package com.fendator.capacitor

import android.content.Intent
import android.os.Bundle
import com.fendator.capacitor.plugin.chirper.FendatorChirper
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.kvStore.FendatorKVStore
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.parse.getParsePlugin
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.getcapacitor.BridgeActivity

/**
 * Hosts the web page; the app's plugins are registered before the bridge is created in onCreate.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugins(
            listOf(
                FendatorChirper::class.java,
                FendatorDeepLink::class.java,
                FendatorFilePicker::class.java,
                FendatorImageGallery::class.java,
                FendatorKVStore::class.java,
                FendatorMail::class.java,
                FendatorParse::class.java,
                FendatorPasscode::class.java,
                FendatorPodcast::class.java,
            )
        )
        super.onCreate(savedInstanceState)
        FendatorSystem.load(this)
        // A tapped notification that started the app carries its push data in the launch intent.
        bridge.getParsePlugin()?.handleNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        bridge.getParsePlugin()?.handleNewIntent(intent)
    }
}
