package com.fendator.capacitor.plugin.parse

object ParseConstant {
    /**
     * Name of this module.
     */
    const val MODULE_NAME = "parse"

    /**
     * Prefix for log messages.
     */
    const val LOGGER_PREFIX = "com.parse.push"

    /**
     * The actual name of the Plugin. It's used to access it in the web via the bridge API.
     */
    const val PLUGIN_NAME = "FendatorParse"

    /**
     * Keys used to look up values inside incoming push payloads.
     */
    object Key {
        /**
         * Key of the parse data if present inside a push notification payload.
         */
        const val PUSH_PAYLOAD = "com.parse.Data"
    }
}
