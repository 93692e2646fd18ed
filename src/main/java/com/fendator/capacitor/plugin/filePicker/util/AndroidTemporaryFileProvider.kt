/*
 * Creates temp files under the app-specific external directory for
 * SystemCallUtils.picturesDirectory, turns them into content URIs through FileProvider, and reads
 * their MIME types back from the content resolver.
 */
package com.fendator.capacitor.plugin.filePicker.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.fendator.capacitor.util.system.SystemCallUtils
import java.io.File
import java.io.IOException

class AndroidTemporaryFileProvider(
    private val context: Context
) : TemporaryFileProvider {

    /**
     * Looked up once; if it is null, createTempFile falls back to the system temp directory.
     */
    private val externalFilesDir = context.getExternalFilesDir(SystemCallUtils.picturesDirectory)

    @Throws(IOException::class)
    override fun createTempFile(prefix: String, suffix: String): File {
        return File.createTempFile(prefix, suffix, externalFilesDir)
    }

    override fun getUriFromFile(file: File): Uri {
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    override fun getMimeTypeFromUri(uri: Uri): String? {
        return context.contentResolver.getType(uri)
    }
}
