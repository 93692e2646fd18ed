package com.fendator.capacitor.plugin.filePicker.util

import android.net.Uri
import java.io.File
import java.io.IOException

/**
 * This interface is used to abstract the way to create temporary files.
 * We can have an implementation to create files in cache or in external storage for example.
 */
interface TemporaryFileProvider {
    /**
     * Thrown when the file cannot be created, for example on a full or unwritable directory.
     */
    @Throws(IOException::class)
    fun createTempFile(prefix: String, suffix: String): File
    fun getUriFromFile(file: File): Uri
    /**
     * Null when the provider reports no type for the uri.
     */
    fun getMimeTypeFromUri(uri: Uri): String?
}
