package com.fendator.capacitor.plugin.filePicker.util

/**
 * Creates a portable path from a content uri, or null if the uri is not a content uri.
 */
interface MediaPortablePathCreator {
    fun createFrom(url: String): String?
}
