package com.fendator.capacitor.plugin.parse

import com.getcapacitor.Bridge

/**
 * @return The `parse` plugin instance if present.
 */
fun Bridge.getParsePlugin(): FendatorParse? {
    // Returns null when the registered instance is not a FendatorParse.
    return this
        .getPlugin(ParseConstant.PLUGIN_NAME)
        .instance as? FendatorParse
}
