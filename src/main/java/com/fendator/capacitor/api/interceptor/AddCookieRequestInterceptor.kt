package com.fendator.capacitor.api.interceptor

import com.fendator.capacitor.plugin.parse.FendatorParseConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the cookies last taken from the WebView and the app header to every request.
 */
class AddCookieRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(cookieHeader.first, cookieHeader.second)
            .header(fendatorAppHeader.first, fendatorAppHeader.second)
            .build()
        return chain.proceed(request)
    }

    companion object {
        /**
         * Set by loadCookies, read by OkHttp's and the player's threads.
         */
        @Volatile
        var cookies: String = ""

        val cookieHeader: Pair<String, String>
            get() = "Cookie" to cookies

        val fendatorAppHeader: Pair<String, String>
            get() = "X-Fendator-App" to FendatorParseConfig.appSlug
    }
}
