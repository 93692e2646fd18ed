/*
 * Declares the view operations that ImageGalleryPresenter drives: opening the viewer with a start
 * page and callbacks for page changes, download and share, then toggling buttons, captions and
 * download feedback.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem

interface GalleryLauncherView {

    fun launchGallery(
        items: List<GalleryItem>,
        startPosition: Int,
        onImageChanged: (position: Int) -> Unit,
        onDownloadPressed: () -> Unit,
        onSharePressed: () -> Unit
    )

    fun enableDownloadButton(isEnabled: Boolean)

    fun enableShareButton(isEnabled: Boolean)

    fun setImageDescription(title: String?)

    fun toast(resourceId: Int)

    fun notifyDownloadFinished()
}
