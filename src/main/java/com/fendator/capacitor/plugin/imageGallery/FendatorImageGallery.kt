/*
 * Exposes a Capacitor method that reads image objects and display options from the JavaScript
 * call, loads cookies, and hands everything to a newly built presenter that drives a gallery view
 * and an image downloader. The call resolves as soon as the gallery is requested, with no result
 * and without waiting for the gallery to close. A missing or empty image list resolves at once and
 * opens nothing.
 */
package com.fendator.capacitor.plugin.imageGallery

import coil.Coil
import coil.request.ImageRequest
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.imageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.imageGallery.download.saveImage
import com.fendator.capacitor.plugin.imageGallery.download.share.ShareCompatImageSharer
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.cookies.loadCookies
import org.json.JSONException
import org.json.JSONObject

/**
 * This plugin opens a fullscreen image gallery with support for metadata.
 *
 * ```js
 * await FendatorImageGallery.openGallery({
 *   images: [
 *     { "uri": "https://example.com/image-1.jpg", "id": "123", "description": "AAA" }
 *     { "uri": "https://example.com/image-2.jpg", "id": "456", "description": "BBB" }
 *     { "uri": "https://example.com/image-3.jpg", "id": "789", "description": "CCC" }
 *   ],
 * });
 * ```
 */
@CapacitorPlugin(
  name = "FendatorImageGallery",
  permissions = []
)
class FendatorImageGallery : Plugin() {

  companion object {

    /**
     * Option keys read from the plugin call's JSON data.
     */
    const val KEY_IMAGES = "images"
    const val KEY_DISPLAY_INDEX = "displayIndex"

    const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"
    const val KEY_SHARE_ENABLED = "shareEnabled"
  }

  @Throws(JSONException::class)
  @PluginMethod
  fun openGallery(call: PluginCall) {

    if (!call.hasOption(KEY_IMAGES)) {
      call.resolve()
      return
    }

    // A null array falls back to an empty list, so a missing value and [] both reach the same
    // early resolve below.
    val images = call.getArray(KEY_IMAGES)?.toList<JSONObject>() ?: emptyList()
    if (images.isEmpty()) {
      call.resolve()
      return
    }

    // Load all cookies before the images are requested.
    loadCookies()

    // These options may be absent, and the values are passed on exactly as read, without defaults.
    val displayIndex = call.getInt(KEY_DISPLAY_INDEX)
    val downloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED)
    val shareEnabled = call.getBoolean(KEY_SHARE_ENABLED)

    presenter.openGallery(images, displayIndex, downloadEnabled, shareEnabled)

    call.resolve()
  }

  /**
   * This is a getter, not a stored value: each access builds a new view, downloader and presenter
   * bound to the current activity, so no state carries over between gallery openings.
   */
  val presenter: ImageGalleryPresenter
    get() {
      val galleryView = StfalconImageGalleryView(activity)
      val imageDownloader = ImageDownloader(
        imageLoader = Coil.imageLoader(activity),
        imageRequestBuilder = ImageRequest.Builder(activity),
        saveBitmapInContext = { saveImage(activity) },
        shareBitmapInContext = { ShareCompatImageSharer(activity).share(this) },
        writePermissionJobExecutor = { WritePermissionJobExecutor(activity) },
      )

      return ImageGalleryPresenter(galleryView, imageDownloader)
    }
}
