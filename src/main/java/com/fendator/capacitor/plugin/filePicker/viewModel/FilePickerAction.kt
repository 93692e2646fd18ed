package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType

/**
 * UI steps the file picker view model asks the plugin to perform.
 */
sealed interface FilePickerAction {
    data object Init : FilePickerAction

    data class ShowPicker(
        val headerLabel: String,
        val pickLabel: String,
        val recordLabel: String,
    ) : FilePickerAction

    sealed interface RequestMedia : FilePickerAction {
        data object RequestCameraPermission : RequestMedia

        /**
         * The camera app writes the captured item to uri.
         */
        data class FromCamera(
            val type: MediaItemType,
            val uri: Uri,
        ) : RequestMedia

        data class FromGallery(
            val type: MediaItemType,
            val limit: Int,
        ) : RequestMedia
    }

    sealed interface ForwardResult : FilePickerAction {
        data class Success(
            val files: List<PickedFileDescriptor>,
        ) : ForwardResult

        data class Error(
            val description: String,
        ) : ForwardResult
    }
}

/**
 * portablePath is the path the web view can load, null when the item has no content uri;
 * mimeType is null when the provider reports none.
 */
data class PickedFileDescriptor(
    val path: String,
    val portablePath: String?,
    val mimeType: String?,
)
