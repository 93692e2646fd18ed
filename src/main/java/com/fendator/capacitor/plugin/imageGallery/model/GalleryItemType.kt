package com.fendator.capacitor.plugin.imageGallery.model

enum class GalleryItemType {
    IMAGE,
    GIF_IMAGE;

    companion object {
        /**
         * A data URL is a gif by its media type, e.g. `data:image/gif;base64,...`; any other URL by
         * the extension of its path, so `https://example.com/a.gif?size=2` is a gif too.
         */
        fun fromUrl(url: String): GalleryItemType {
            val isGif = if (url.startsWith(DATA_SCHEME, ignoreCase = true)) {
                url.substringAfter(':').substringBefore(',').substringBefore(';')
                    .trim().equals(GIF_MIME_TYPE, ignoreCase = true)
            } else {
                url.substringBefore('#').substringBefore('?').endsWith(GIF_EXTENSION, ignoreCase = true)
            }
            return if (isGif) GIF_IMAGE else IMAGE
        }

        private const val DATA_SCHEME = "data:"
        private const val GIF_MIME_TYPE = "image/gif"
        private const val GIF_EXTENSION = ".gif"
    }
}
