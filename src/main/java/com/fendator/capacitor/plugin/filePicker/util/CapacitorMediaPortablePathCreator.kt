package com.fendator.capacitor.plugin.filePicker.util

class CapacitorMediaPortablePathCreator(private val localUrl: String) : MediaPortablePathCreator {

    override fun createFrom(url: String): String? = if (url.startsWith("content://")) {
        localUrl + url.replace("content:/", "/_capacitor_content_")
    } else {
        null
    }

}
