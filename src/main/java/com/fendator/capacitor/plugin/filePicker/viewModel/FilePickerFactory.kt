/*
 * Builds the file picker's helpers behind their interfaces, so callers depend only on the
 * interface types while this object chooses the Android and Capacitor implementations, returning a
 * new instance on each call.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.content.Context
import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.filePicker.util.AndroidTemporaryFileProvider
import com.fendator.capacitor.plugin.filePicker.util.CapacitorMediaPortablePathCreator
import com.fendator.capacitor.plugin.filePicker.util.MediaPortablePathCreator
import com.fendator.capacitor.plugin.filePicker.util.TemporaryFileProvider

object FilePickerFactory {
    fun createTemporaryFileProvider(context: Context): TemporaryFileProvider {
        return AndroidTemporaryFileProvider(context)
    }

    fun createMediaPortablePathCreator(bridge: Bridge): MediaPortablePathCreator {
        // The path creator receives only the bridge's local URL, read once at creation, rather
        // than the bridge itself.
        return CapacitorMediaPortablePathCreator(bridge.getLocalUrl())
    }
}
