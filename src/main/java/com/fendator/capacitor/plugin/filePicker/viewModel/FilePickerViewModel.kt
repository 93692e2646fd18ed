package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.fendator.capacitor.plugin.filePicker.util.MediaPortablePathCreator
import com.fendator.capacitor.plugin.filePicker.util.TemporaryFileProvider
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.CameraSource
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import java.io.File
import java.io.IOException

/**
 * Turns picker events into the UI actions the plugin performs. Requests are served one at a time:
 * the type and limit of the last request, and the file of the last camera capture, are kept until
 * the next request overwrites them.
 */
class FilePickerViewModel(
    private val hasCamera: Boolean,
    private val mediaPortablePathCreator: MediaPortablePathCreator,
    private val temporaryFileProvider: TemporaryFileProvider,
) : ViewModel() {

    // A channel rather than a state flow: onEvent runs on the plugin thread or the main thread,
    // and every action, even one equal to the previous, must reach the collector once, also when
    // it is sent before the collector starts.
    private val actionChannel = Channel<FilePickerAction>(Channel.UNLIMITED)

    val actions: Flow<FilePickerAction> = actionChannel.receiveAsFlow()

    private var mediaItemType = MediaItemType.IMAGE
    private var limit = 1
    private var cameraFile: File? = null
    private var cameraUri: Uri? = null

    init {
        send(FilePickerAction.Init)
    }

    fun onEvent(event: FilePickerEvent) {
        when (event) {
            is FilePickerEvent.MediaItemRequested -> onMediaItemRequested(event)
            is FilePickerEvent.Prompt.SourceSelected.Gallery ->
                send(FilePickerAction.RequestMedia.FromGallery(mediaItemType, limit))
            is FilePickerEvent.Prompt.SourceSelected.Camera ->
                send(FilePickerAction.RequestMedia.RequestCameraPermission)
            is FilePickerEvent.Prompt.Cancelled -> sendError(ERROR_PROMPT_CANCELLED)
            is FilePickerEvent.CameraPermissionGranted -> onCameraPermissionGranted()
            is FilePickerEvent.CameraPermissionDenied -> sendError(ERROR_CAMERA_PERMISSION_DENIED)
            is FilePickerEvent.NewMediaItemTaken -> onNewMediaItemTaken(event.success)
            is FilePickerEvent.MediaItemsPicked -> onMediaItemsPicked(event.uris)
        }
    }

    private fun onMediaItemRequested(event: FilePickerEvent.MediaItemRequested) {
        mediaItemType = MediaItemType.fromValue(event.mediaItemType) ?: MediaItemType.IMAGE
        limit = event.limit ?: 1

        when (CameraSource.fromValue(event.cameraSource) ?: CameraSource.PROMPT) {
            CameraSource.PROMPT -> if (hasCamera) {
                send(
                    FilePickerAction.ShowPicker(
                        headerLabel = event.headerLabel ?: DEFAULT_HEADER_LABEL,
                        pickLabel = event.pickLabel ?: DEFAULT_PICK_LABEL,
                        recordLabel = event.recordLabel ?: DEFAULT_RECORD_LABEL,
                    )
                )
            } else {
                // Without a camera there is nothing to choose, so the gallery opens directly.
                send(FilePickerAction.RequestMedia.FromGallery(mediaItemType, limit))
            }
            CameraSource.GALLERY -> send(FilePickerAction.RequestMedia.FromGallery(mediaItemType, limit))
            CameraSource.CAMERA -> if (hasCamera) {
                send(FilePickerAction.RequestMedia.RequestCameraPermission)
            } else {
                sendError(ERROR_NO_CAMERA)
            }
        }
    }

    private fun onCameraPermissionGranted() {
        val suffix = when (mediaItemType) {
            MediaItemType.IMAGE -> IMAGE_SUFFIX
            MediaItemType.VIDEO -> VIDEO_SUFFIX
        }
        val file = try {
            temporaryFileProvider.createTempFile(TEMP_FILE_PREFIX, suffix)
        } catch (e: IOException) {
            sendError(ERROR_FILE_NOT_CREATED)
            return
        }
        val uri = temporaryFileProvider.getUriFromFile(file)
        cameraFile = file
        cameraUri = uri
        send(FilePickerAction.RequestMedia.FromCamera(mediaItemType, uri))
    }

    private fun onNewMediaItemTaken(success: Boolean) {
        val file = cameraFile
        val uri = cameraUri
        if (!success || file == null || uri == null) {
            sendError(ERROR_NOTHING_TAKEN)
            return
        }
        send(FilePickerAction.ForwardResult.Success(listOf(describe(file.absolutePath, uri))))
    }

    private fun onMediaItemsPicked(uris: List<Uri>) {
        // The system picker returns no uri when the user backs out of it.
        if (uris.isEmpty()) {
            sendError(ERROR_NOTHING_PICKED)
            return
        }
        send(FilePickerAction.ForwardResult.Success(uris.map { describe(it.toString(), it) }))
    }

    private fun describe(path: String, uri: Uri) = PickedFileDescriptor(
        path = path,
        portablePath = mediaPortablePathCreator.createFrom(uri.toString()),
        mimeType = temporaryFileProvider.getMimeTypeFromUri(uri),
    )

    private fun sendError(description: String) {
        send(FilePickerAction.ForwardResult.Error(description))
    }

    private fun send(action: FilePickerAction) {
        actionChannel.trySend(action)
    }

    companion object {
        private const val DEFAULT_HEADER_LABEL = "Select source"
        private const val DEFAULT_PICK_LABEL = "Gallery"
        private const val DEFAULT_RECORD_LABEL = "Camera"

        private const val TEMP_FILE_PREFIX = "capture_"
        private const val IMAGE_SUFFIX = ".jpg"
        private const val VIDEO_SUFFIX = ".mp4"

        const val ERROR_NO_CAMERA = "No camera available"
        const val ERROR_PROMPT_CANCELLED = "Source selection cancelled"
        const val ERROR_CAMERA_PERMISSION_DENIED = "Camera permission denied"
        const val ERROR_FILE_NOT_CREATED = "Could not create a file for the capture"
        const val ERROR_NOTHING_TAKEN = "No media item was taken"
        const val ERROR_NOTHING_PICKED = "No media item was picked"
    }
}
