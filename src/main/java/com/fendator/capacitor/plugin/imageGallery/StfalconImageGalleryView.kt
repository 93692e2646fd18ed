/*
 * Shows images in the Stfalcon image viewer with an overlay holding a title and download and share
 * controls, and turns presenter updates into overlay events. launchGallery creates the overlay
 * view model and the viewer on the main thread. The setter methods all write to that view model,
 * so they work only after launchGallery's coroutine has run; before that, the lateinit field
 * throws. Page changes and button presses go back out through the callbacks passed to
 * launchGallery.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.pm.ActivityInfo
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayViewModel
import com.fendator.capacitor.util.activity.deviceHasNotch
import com.fendator.capacitor.util.activity.toast
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StfalconImageGalleryView(val activity: AppCompatActivity) : GalleryLauncherView {

  private lateinit var imageOverlayViewModel: ImageOverlayViewModel
  private var overlayView: ImageOverlayView? = null
  /**
   * Builds the view holder for each page, and that holder does the image loading, which is why the
   * viewer's own loader below does nothing.
   */
  private val viewHolderLoader: (ImageView) -> GalleryViewHolder = { GalleryViewHolder.buildViewHolder(it) }
  private var imageViewer: StfalconImageViewer<GalleryItem>? = null

  override fun launchGallery(
    items: List<GalleryItem>,
    startPosition: Int,
    onImageChanged: ((position: Int) -> Unit),
    onDownloadPressed: () -> Unit,
    onSharePressed: () -> Unit
  ) {
    // UI work is posted to the main dispatcher, so the viewer appears after this method has
    // already returned.
    CoroutineScope(Dispatchers.Main).launch {
      // Orientation is unlocked while the gallery is open, and the dismiss listener restores the
      // saved value.
      val initialOrientation = activity.requestedOrientation
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

      imageOverlayViewModel = ImageOverlayViewModel(
        onBackPressed = { imageViewer?.close() },
        onDownloadPressed = onDownloadPressed,
        onSharePressed = onSharePressed
      )
      overlayView = ImageOverlayView(activity, viewModel = imageOverlayViewModel)
      // The start image is reported by hand so it is handled the same way as later pages, which
      // arrive through the change listener.
      onImageChanged(startPosition)

      val loader = ImageLoader<GalleryItem> { _, _ -> } // Loading is done by the viewHolder.
      imageViewer = StfalconImageViewer.Builder(activity, items, loader, viewHolderLoader)
        .withStartPosition(startPosition)
        .withImagesMargin(R.dimen.image_card_padding)
        .withDismissListener { activity.requestedOrientation = initialOrientation }
        .withImageChangeListener { onImageChanged(it) }
        .withHiddenStatusBar(false)
        .withOverlayView(overlayView)
        .withStatusBarVisibilityToggledOnTap(!activity.deviceHasNotch())
        .show()
    }
  }

  override fun setImageDescription(title: String?) {
    imageOverlayViewModel.onEvent(ImageOverlayEvent.SetTitle(title.orEmpty()))
  }

  override fun enableDownloadButton(isEnabled: Boolean) {
    imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowDownloadButton(isEnabled))
  }

  override fun enableShareButton(isEnabled: Boolean) {
    imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowShareButton(isEnabled))
  }

  override fun notifyDownloadFinished() {
    imageOverlayViewModel.onEvent(ImageOverlayEvent.DownloadFinished)
  }

  override fun toast(resourceId: Int) {
    activity.resources.getString(resourceId).also { activity.toast(it) }
  }
}
