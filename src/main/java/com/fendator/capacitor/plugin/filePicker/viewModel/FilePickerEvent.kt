/*
 * Sealed hierarchy of the file picker's inputs, so a when over it can be exhaustive: a media
 * request, the prompt's outcomes, the camera result, the permission answers and the picked URIs.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri

sealed interface FilePickerEvent {
    data class MediaItemRequested(
        val mediaItemType: String?,
        val cameraSource: String?,
        val limit: Int?,
        val headerLabel: String?,
        val pickLabel: String?,
        val recordLabel: String?,
    ) : FilePickerEvent

    sealed interface Prompt : FilePickerEvent {
        /**
         * Nesting under Prompt lets a handler match Camera and Gallery together as SourceSelected,
         * or any prompt outcome at once.
         */
        sealed interface SourceSelected : Prompt {
            data object Camera : SourceSelected
            data object Gallery : SourceSelected
        }

        data object Cancelled : Prompt
    }

    data class NewMediaItemTaken(
        val success: Boolean,
    ) : FilePickerEvent

    data class MediaItemsPicked(
        val uris: List<Uri>,
    ) : FilePickerEvent

    data object CameraPermissionDenied : FilePickerEvent

    data object CameraPermissionGranted : FilePickerEvent
}
