package com.fendator.capacitor

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import com.fendator.capacitor.plugin.parse.FendatorParseConfig
import com.lanroZo.ParseInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MyApplication : Application(), ImageLoaderFactory {

    internal val encryptedKVStoreRepository: EncryptedKVStoreRepository by lazy {
        EncryptedKVStoreRepository.build(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Expired entries stay in the store until this cleanup, which runs once a start.
        CoroutineScope(Dispatchers.IO).launch { encryptedKVStoreRepository.removeExpiredEntries() }

        assets.open(CAPACITOR_CONFIG).use { FendatorParseConfig.load(it) }
        ParseInitializer().initialize(this)
    }

    /**
     * Coil's shared loader sends the WebView's cookies and the app's header, so images that the
     * page can see load natively too.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { OkHttpClient.Builder().addInterceptor(AddCookieRequestInterceptor()).build() }
            .build()

    private companion object {
        const val CAPACITOR_CONFIG = "capacitor.config.json"
    }
}
