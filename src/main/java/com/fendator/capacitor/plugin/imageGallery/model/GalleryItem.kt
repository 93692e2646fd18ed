package com.fendator.capacitor.plugin.imageGallery.model

import org.json.JSONObject

/**
 * One image of the gallery, read from an entry of the plugin call's `images` array.
 */
class GalleryItem(json: JSONObject) {
    val url: String = json.getString(KEY_URI)

    /**
     * Empty when the entry has no description or it is null.
     */
    val title: String = if (json.isNull(KEY_DESCRIPTION)) "" else json.getString(KEY_DESCRIPTION)

    val type: GalleryItemType = GalleryItemType.fromUrl(url)

    private companion object {
        const val KEY_URI = "uri"
        const val KEY_DESCRIPTION = "description"
    }
}
