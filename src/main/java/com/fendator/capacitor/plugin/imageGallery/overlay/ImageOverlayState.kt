package com.fendator.capacitor.plugin.imageGallery.overlay

/**
 * What the overlay view shows; the heights are in pixels.
 */
data class ImageOverlayState(
    val titleText: String = "",
    val showTitle: Boolean = false,
    val showDownloadButton: Boolean = false,
    val showShareButton: Boolean = false,
    val statusBarHeight: Int = 0,
    val containerHeight: Int = 0,
)
