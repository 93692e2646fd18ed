/*
 * Writes a bitmap as a full-quality JPEG into shared pictures storage and returns its Uri, or null
 * on failure. On API 29 and up it inserts a pending MediaStore entry, streams into it, then clears
 * the pending flag. Below that it writes a file in the app's external pictures directory and
 * registers its path with MediaStore. One presenter per save fixes the file name and timestamps.
 */
package com.fendator.capacitor.plugin.imageGallery.download

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.Images
import com.fendator.capacitor.util.system.SystemCallUtils
import java.io.File
import java.io.FileOutputStream

// Method to save an image to host device
fun Bitmap.saveImage(context: Context): Uri? {
    // The presenter reads the current time once, so the file name and every date column agree.
    val presenter = ImageSavePresenter()

    return if (SystemCallUtils.isMinSdk29) {
        saveImageApiQ(context, presenter)
    } else saveImageCompat(context, presenter)
}

fun Bitmap.saveImageApiQ(context: Context, presenter: ImageSavePresenter): Uri? {
    val values = ContentValues()
        .fromMap(presenter.getContentValuesMap())

    // If MediaStore refuses the insert, nothing is written and null is returned.
    val uri = context.contentResolver
        .insert(Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null

    // Save the bitmap to the contentResolver stream; a failed write is a failed save.
    if (!presenter.saveImageToStream(this, context.contentResolver.openOutputStream(uri))) return null

    // Clear the pending save flag
    values.markComplete()
    // The update resends every column, now with IS_PENDING 0, which makes the entry visible.
    context.contentResolver.update(uri, values, null, null)
    return uri
}

fun Bitmap.saveImageCompat(
    context: Context,
    presenter: ImageSavePresenter
): Uri? {
    val storePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
    val dir = File(storePath)
    if (!dir.exists()) {
        dir.mkdirs()
    }
    val file = File(dir, presenter.fileName)
    // The stream is closed by saveImageToStream, whether the write succeeds or not.
    val fos = FileOutputStream(file)
    if (!presenter.saveImageToStream(this, fos)) return null
    val values = ContentValues()
        .fromMap(presenter.getContentValuesCompat(file))

    // Add the image to the system gallery
    context.contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values)

    // Return the location of the saved image
    return Uri.fromFile(file)
}

/**
 * Setting IS_PENDING to 0 publishes an entry that was inserted with 1.
 */
fun ContentValues.markComplete() = this.put(Images.Media.IS_PENDING, 0)

/**
 * Only String, Int and Long values are copied; values of any other type are skipped without error.
 * The same ContentValues is returned, so calls can be chained.
 */
fun ContentValues.fromMap(values: Map<String, Any>) =
    also { contentValues -> values.forEach { (key, value) ->
        when (value) {
            is String -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
        }
    }
}
