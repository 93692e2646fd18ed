package com.fendator.capacitor.plugin.imageGallery.download

import android.graphics.Bitmap
import android.provider.MediaStore.Images
import com.fendator.capacitor.util.system.SystemCallUtils
import com.fendator.capacitor.util.system.TimeHelper
import java.io.File
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Calculates the data required for saving a JPEG image file.
 */
class ImageSavePresenter(
    timestampFormat: DateFormat = SimpleDateFormat(
        "yyyyMMdd_HHmmss",
        Locale.getDefault()
    )
) {
    /**
     * Captured once per instance, so the file name and the date columns always agree; create a new
     * presenter for each image.
     */
    private val timestampMillisNow = TimeHelper.now
    private val timestamp: String = timestampFormat.format(timestampMillisNow)
    val fileName = "IMG_$timestamp.jpg"

    /**
     * MediaStore keeps DATE_TAKEN in milliseconds but DATE_ADDED in seconds, e.g. 1700000000123 ms
     * becomes 1700000000.
     * IS_PENDING 1 hides the entry until it is cleared.
     */
    fun getContentValuesMap() = mapOf(
        Images.Media.MIME_TYPE to "image/jpeg",
        Images.Media.DATE_TAKEN to timestampMillisNow,
        Images.Media.DATE_ADDED to timestampMillisNow / 1000,
        Images.Media.RELATIVE_PATH to SystemCallUtils.picturesDirectory,
        Images.Media.IS_PENDING to 1,
        Images.Media.DISPLAY_NAME to fileName,
    )

    fun getContentValuesCompat(file: File) = mapOf(
        Images.Media.DATA to file.absolutePath
    )

    /**
     * Returns whether the whole JPEG was written; the stream is closed even when writing fails.
     */
    fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?): Boolean {
        if (outputStream != null) {
            try {
                // Quality 100 is the maximum for JPEG.
                return outputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }
}
