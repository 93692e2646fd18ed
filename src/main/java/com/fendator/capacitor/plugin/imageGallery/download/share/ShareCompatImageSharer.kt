package com.fendator.capacitor.plugin.imageGallery.download.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Shares a bitmap as a JPEG through the system chooser. The file lives in the cache folder, which
 * res/xml/file_paths.xml exposes to the FileProvider; each share overwrites the previous one.
 */
class ShareCompatImageSharer(private val activity: Activity) {

    fun share(bitmap: Bitmap) {
        val directory = File(activity.cacheDir, IMAGES_DIRECTORY).apply { mkdirs() }
        val file = File(directory, FILE_NAME)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + AUTHORITY_SUFFIX, file)
        val chooserIntent = ShareCompat.IntentBuilder(activity)
            .setType(MIME_TYPE)
            .setStream(uri)
            .createChooserIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(chooserIntent)
    }

    private companion object {
        const val IMAGES_DIRECTORY = "images"
        const val FILE_NAME = "shared_image.jpg"
        const val AUTHORITY_SUFFIX = ".fileprovider"
        const val MIME_TYPE = "image/jpeg"
        const val JPEG_QUALITY = 100
    }
}
