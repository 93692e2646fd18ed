package com.fendator.capacitor.plugin.imageGallery.overlay

/**
 * Button presses from the overlay view and changes from the gallery, handled by
 * [ImageOverlayViewModel.onEvent].
 */
sealed class ImageOverlayEvent {
    data object BackButtonPressed : ImageOverlayEvent()

    data object ShareButtonPressed : ImageOverlayEvent()

    data object DownloadButtonPressed : ImageOverlayEvent()

    data class SetTitle(val title: String) : ImageOverlayEvent()

    data object DownloadFinished : ImageOverlayEvent()

    data class SetShowDownloadButton(val isEnabled: Boolean) : ImageOverlayEvent()

    data class SetShowShareButton(val isEnabled: Boolean) : ImageOverlayEvent()
}
