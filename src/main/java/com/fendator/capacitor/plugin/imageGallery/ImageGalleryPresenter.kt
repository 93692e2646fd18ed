/*
 * Turns JSON image descriptions into gallery items and opens them through a GalleryLauncherView,
 * choosing the start page and which buttons are allowed. The callbacks it passes track the page
 * shown, update the caption and buttons, and send download and share requests for that page's URL
 * to ImageDownloader.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.imageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

class ImageGalleryPresenter(
        val galleryLauncherView: GalleryLauncherView,
        val imageDownloader: ImageDownloader
) {

    fun openGallery(
        images: List<JSONObject>,
        displayIndex: Int?,
        showDownloadButton: Boolean?,
        showShareButton: Boolean?
    ) {
        // With an empty list lastIndex is -1, so the clamped start position still comes out as 0.
        val availableImages = images.map { GalleryItem(it) }
        // A null or negative index falls back to 0, e.g. -3 becomes 0; an index past the end opens
        // the last image.
        var currentImagePosition = max(0, min(displayIndex ?: -1, availableImages.lastIndex))
        // Enabling share also enables download, so share true with download null turns on both
        // buttons.
        val isShareButtonEnabled = showShareButton == true
        val isDownloadButtonEnabled = isShareButtonEnabled || showDownloadButton == true
        // The lambdas capture currentImagePosition, so download and share act on the page
        // onImageChanged last reported; GIF items turn off both buttons whatever the flags say.
        galleryLauncherView.launchGallery(
            items = availableImages,
            startPosition = currentImagePosition,
            onImageChanged = { newImagePosition ->
            currentImagePosition = newImagePosition
            val currentItem = availableImages[newImagePosition]
            val isGif = currentItem.type == GalleryItemType.GIF_IMAGE
            galleryLauncherView.setImageDescription(availableImages[newImagePosition].title)
            galleryLauncherView.enableDownloadButton(isDownloadButtonEnabled && isGif.not())
            galleryLauncherView.enableShareButton(isShareButtonEnabled && isGif.not())
            },
            onDownloadPressed = {
            downloadImage(url = availableImages[currentImagePosition].url)
            },
            onSharePressed = {
            imageDownloader.share(url = availableImages[currentImagePosition].url)
            }
        )
    }

    /**
     * The completion callback shows the success or failure string, then tells the view that the
     * download is done.
     */
    fun downloadImage(url: String) {
        imageDownloader.download(url) { didSucceed ->
            galleryLauncherView.toast(
                if (didSucceed) RES_ID_DOWNLOAD_SUCCESS else RES_ID_DOWNLOAD_FAILURE
            )
            galleryLauncherView.notifyDownloadFinished()
        }
    }

    companion object {
        private const val RES_ID_DOWNLOAD_FAILURE = R.string.ImageDownloadFailure
        private const val RES_ID_DOWNLOAD_SUCCESS = R.string.ImageDownloadSuccess
    }
}
