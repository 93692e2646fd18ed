// Stand-in for the Parse Android SDK (com.parse.Parse): a small working replacement of the members
// this app calls.
package com.parse

import android.content.Context

/**
 * Holds the configuration that the installation and push helpers read.
 */
object Parse {

    lateinit var configuration: Configuration
        private set

    @JvmStatic
    fun initialize(configuration: Configuration) {
        this.configuration = configuration
    }

    class Configuration private constructor(
        val context: Context,
        val server: String,
        val applicationId: String,
        val clientKey: String,
    ) {
        class Builder(context: Context) {
            private val context: Context = context.applicationContext
            private var server = ""
            private var applicationId = ""
            private var clientKey = ""

            fun server(url: String) = apply { server = url }

            fun applicationId(id: String) = apply { applicationId = id }

            fun clientKey(key: String) = apply { clientKey = key }

            fun build() = Configuration(context, server, applicationId, clientKey)
        }
    }
}
