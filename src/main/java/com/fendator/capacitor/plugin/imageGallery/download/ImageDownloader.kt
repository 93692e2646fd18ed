/*
 * Fetches an image by URL or data URL through Coil, then saves or shares the decoded bitmap. Both
 * public entry points go through enqueueDownloadRequest, whose Target callbacks pass the Drawable
 * on to saveBitmapWithPermission or shareBitmap. Saving runs inside a WritePermissionJobExecutor
 * and reports success only when the injected save lambda returns a non-null Uri. Only
 * BitmapDrawable results can be saved or shared.
 */
package com.fendator.capacitor.plugin.imageGallery.download

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor

class ImageDownloader(
    private val imageLoader: ImageLoader,
    private val imageRequestBuilder: ImageRequest.Builder,
    private val saveBitmapInContext: Bitmap.() -> Uri?,
    private val shareBitmapInContext: Bitmap.() -> Unit,
    private val writePermissionJobExecutor: () -> WritePermissionJobExecutor
) {

    /**
     * The callback gets false on a load error, on a non-bitmap result, or when the save returns no
     * Uri.
     */
    fun download(url: String, onDownloadFinished: (Boolean) -> Unit) {
        enqueueDownloadRequest(
            url,
            onSuccess = { drawable -> saveBitmapWithPermission(drawable, onDownloadFinished) },
            onError = {
                onDownloadFinished(false)
            }
        )
    }

    /**
     * Load errors and non-bitmap results are ignored, so the caller gets no signal on failure.
     */
    fun share(url: String) {
        enqueueDownloadRequest(
            url,
            onSuccess = { drawable ->
                shareBitmap(drawable)
            },
            onError = { }
        )
    }

    fun saveBitmapWithPermission(
        result: Drawable?,
        onSaveFinished: (Boolean) -> Unit
    ) {
        // A result that is not a BitmapDrawable, or is null, ends the save with false before any
        // permission is requested.
        val bitmap = (result as? BitmapDrawable)?.bitmap ?: let {
            onSaveFinished(false)
            return
        }

        // A new executor is taken from the factory on each save; whether and when the block runs
        // is up to that executor.
        writePermissionJobExecutor().perform {
            val uri = bitmap.saveBitmapInContext()
            onSaveFinished(uri != null)
        }
    }

    fun shareBitmap(result: Drawable?) {
        // Non-bitmap results are dropped without calling the share lambda.
        val bitmap = (result as? BitmapDrawable)?.bitmap ?: return
        bitmap.shareBitmapInContext()
    }

    fun enqueueDownloadRequest(
        url: String,
        onSuccess: (Drawable) -> Unit,
        onError: () -> Unit
    ) {
        // The shared builder is reused, so each call overwrites the data and target set by the
        // previous request on it.
        // Coil has no fetcher for data URLs: their base64 part is handed over as bytes, as the
        // gallery's view holder does.
        val data: Any = if (url.startsWith("data:", ignoreCase = true)) {
            try {
                // Everything after the first comma is decoded, e.g. "data:image/png;base64,QUJD"
                // decodes "QUJD"; without a comma the whole string is decoded.
                Base64.decode(url.substringAfter(','), Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                // Returning here means invalid base64 reaches onError and no request is enqueued.
                return onError.invoke()
            }
        } else url
        val request = imageRequestBuilder.data(data)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {

                }

                override fun onError(error: Drawable?) {
                    onError.invoke()
                }

                override fun onSuccess(result: Drawable) {
                    onSuccess.invoke(result)
                }
            }).build()
        // Loading is asynchronous, so the Target callbacks fire after this returns.
        imageLoader.enqueue(request)
    }
}
