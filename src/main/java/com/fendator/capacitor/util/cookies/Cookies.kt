package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import com.getcapacitor.Plugin

/**
 * Copies the WebView's cookies for the URL the app is served from, so native requests made through
 * [AddCookieRequestInterceptor] carry the same session. No cookies leave an empty string.
 */
fun Plugin.loadCookies() {
    // Overwrites the earlier value, so cookies the WebView has dropped are dropped here too.
    AddCookieRequestInterceptor.cookies = CookieManager.getInstance().getCookie(bridge.localUrl).orEmpty()
}
