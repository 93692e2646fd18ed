/*
 * Lets a Capacitor web caller pick images or videos from the gallery, or capture them with the
 * camera, and returns file descriptors. pickFiles saves the call and sends a request event to
 * FilePickerViewModel. The view model answers with actions that load() collects, and
 * performUiAction turns each one into a bottom-sheet prompt, a camera permission request, a camera
 * or gallery launch, or a resolve or reject of the saved call. Activity results and prompt choices
 * flow back as events, so the view model drives the whole sequence. load() must run before
 * pickFiles, because it registers the launchers and starts collecting actions.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Bridge
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.fendator.capacitor.plugin.filePicker.view.OptionListBottomSheetDialogFragment
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerEvent
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerFactory
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerViewModel
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType
import kotlinx.coroutines.launch

@CapacitorPlugin(
	name = "FendatorFilePicker",
	permissions = [
		Permission(
			alias = FendatorFilePicker.PERMISSION_CAMERA,
			strings = [Manifest.permission.CAMERA]
		)
	]
)
class FendatorFilePicker : Plugin() {
	/**
	 * Built on first access, which is the collect started in load(). It needs activity, bridge and
	 * context to be available by then.
	 */
	private val viewModel: FilePickerViewModel by lazy {
		val hasCamera = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
		val mediaPortablePathCreator = FilePickerFactory.createMediaPortablePathCreator(bridge)
		val temporaryFileProvider = FilePickerFactory.createTemporaryFileProvider(context)

		FilePickerViewModel(hasCamera, mediaPortablePathCreator, temporaryFileProvider)
	}

	/**
	 * One sheet instance is reused for every prompt, and its title and options are reset before
	 * each show.
	 */
	private val bottomDialogFragment by lazy { OptionListBottomSheetDialogFragment() }

	/**
	 * These stay null until load() registers them. The ?. calls in performUiAction then skip the
	 * launch instead of failing.
	 */
	private var pickMediaItemLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
	private var takeVideoLauncher: ActivityResultLauncher<Uri>? = null
	private var takePictureLauncher: ActivityResultLauncher<Uri>? = null

	override fun load() {
		super.load()
		// If the user backs out, the uri is null and listOfNotNull turns it into an empty list.
		// The view model still gets MediaItemsPicked, with zero items.
		pickMediaItemLauncher = bridge.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
			viewModel.onEvent(FilePickerEvent.MediaItemsPicked(listOfNotNull(uri)))
		}

		// The camera contracts report only a success flag, because the output goes to the uri
		// given at launch. Photo and video therefore send the same event.
		takePictureLauncher = bridge.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
			viewModel.onEvent(FilePickerEvent.NewMediaItemTaken(success))
		}

		takeVideoLauncher = bridge.registerForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
			viewModel.onEvent(FilePickerEvent.NewMediaItemTaken(success))
		}

		// Collects for as long as the activity's lifecycleScope lives, and dispatches every action
		// the view model emits.
		bridge.launch {
			viewModel.actions.collect { action ->
				performUiAction(action)
			}
		}
	}

	@PluginMethod
	fun pickFiles(call: PluginCall) {
		// Keeps the call after this method returns, so later actions can resolve or reject it
		// through savedLastCall.
		saveCall(call)
		viewModel.onEvent(
			FilePickerEvent.MediaItemRequested(
				mediaItemType = call.getString(KEY_FILE_TYPE),
				cameraSource = call.getString(KEY_SOURCE),
				limit = call.getInt(KEY_LIMIT),
				headerLabel = call.getString(KEY_LABEL_HEADER),
				pickLabel = call.getString(KEY_LABEL_PICK),
				recordLabel = call.getString(KEY_LABEL_RECORD)
			)
		)
	}

	@PermissionCallback
	fun cameraPermissionCallback(call: PluginCall) {
		// Reads the permission state again instead of trusting the call. Any state other than
		// GRANTED counts as denied.
		val hasPermission = getPermissionState(PERMISSION_CAMERA) == PermissionState.GRANTED

		viewModel.onEvent(
			if (hasPermission) FilePickerEvent.CameraPermissionGranted
			else FilePickerEvent.CameraPermissionDenied
		)
	}

	fun performUiAction(action: FilePickerAction) {
		when (action) {
			is FilePickerAction.Init -> Unit
			is FilePickerAction.ShowPicker -> {

				showMediaPickPrompt(
					title = action.headerLabel,
					optionPickTitle = action.pickLabel,
					optionRecordTitle = action.recordLabel,
					onCancelled = { viewModel.onEvent(FilePickerEvent.Prompt.Cancelled) },
					onIndexSelected = {
						when(it) {
							0 -> viewModel.onEvent(FilePickerEvent.Prompt.SourceSelected.Gallery)
							1 -> viewModel.onEvent(FilePickerEvent.Prompt.SourceSelected.Camera)
						}
					}
				)
			}
			is FilePickerAction.RequestMedia.RequestCameraPermission -> {
				// The callback is named by string, so Capacitor invokes cameraPermissionCallback
				// with the saved call once the user answers.
				requestPermission(arrayOf(PERMISSION_CAMERA), savedLastCall, CAMERA_CALLBACK_FUNCTION_NAME)
			}
			is FilePickerAction.RequestMedia.FromCamera -> {
				// The camera writes its output to action.uri.
				when (action.type) {
					MediaItemType.IMAGE -> { takePictureLauncher?.launch(action.uri) }
					MediaItemType.VIDEO -> { takeVideoLauncher?.launch(action.uri) }
				}
			}
			is FilePickerAction.RequestMedia.FromGallery -> {
				var launcher = pickMediaItemLauncher

				// A limit above one registers a fresh multi-select launcher under the saved call's
				// callbackId, since PickMultipleVisualMedia takes its maximum at construction, and
				// unregisters it once it answers; a limit of one or less uses the single-item
				// launcher from load().
				if (action.limit > 1) {
					// The callback reads the var launcher after this assignment, so the unregister
					// call removes this same registration.
					launcher = activity.activityResultRegistry
						.register(savedLastCall.callbackId, PickMultipleVisualMedia(action.limit)) { uris ->
							launcher?.unregister()
							viewModel.onEvent(FilePickerEvent.MediaItemsPicked(uris))
						}
				}

				// For example, limit 3 with IMAGE opens the multi-select picker with a maximum of
				// 3 and the ImageOnly filter, while limit 1 uses the single-item launcher.
				launcher?.launch(
					PickVisualMediaRequest(
						when (action.type) {
							MediaItemType.IMAGE -> PickVisualMedia.ImageOnly
							MediaItemType.VIDEO -> PickVisualMedia.VideoOnly
						}
					)
				)
			}

			is FilePickerAction.ForwardResult.Success -> {
				// Each descriptor becomes {path, webPath, mimeType}, and the result is {files:
				// [...]}. An empty list gives files: [].
				val filesArray = JSArray()
				action.files.forEach { fileDescriptor ->
					filesArray.put(
						JSObject().apply {
							put(OUT_KEY_PATH, fileDescriptor.path)
							put(OUT_KEY_WEB_PATH, fileDescriptor.portablePath)
							put(OUT_KEY_MIME_TYPE, fileDescriptor.mimeType)
						}
					)
				}

				val response = JSObject().apply {
					put(OUT_KEY_FILES, filesArray)
				}
				savedLastCall.resolve(response)
			}
			is FilePickerAction.ForwardResult.Error -> {
				// The description becomes the rejection message.
				savedLastCall.reject(action.description)
			}
		}
	}

	private fun showMediaPickPrompt(
		title: String,
		optionPickTitle: String,
		optionRecordTitle: String,
		onCancelled: () -> Unit,
		onIndexSelected: (index: Int) -> Unit
	) {
		bottomDialogFragment.title = title
		bottomDialogFragment.setOptions(
			options = listOf(optionPickTitle, optionRecordTitle),
			onSelected = { index -> onIndexSelected.invoke(index) },
			onCanceled = { onCancelled.invoke() }
		)

		// With a null activity, no sheet is shown.
		activity?.let { activity ->
			bottomDialogFragment.show(activity.supportFragmentManager, ACTION_SHEET_ID)
		}
	}

	/**
	 * Forwards its arguments unchanged to requestPermissionForAliases.
	 */
	fun requestPermission(aliases: Array<String>, call: PluginCall, callbackName: String) {
		requestPermissionForAliases(aliases, call, callbackName)
	}

	companion object {
		/**
		 * The KEY_ names are the options read from the JS call, and the OUT_KEY_ names make up the
		 * result object.
		 */
		const val KEY_FILE_TYPE = "requestedFileType"
		const val KEY_LABEL_HEADER = "promptLabelHeader"
		const val KEY_LABEL_PICK = "promptLabelPick"
		const val KEY_LABEL_RECORD = "promptLabelRecord"
		const val KEY_LIMIT = "limit"
		const val KEY_SOURCE = "source"

		const val OUT_KEY_FILES = "files"
		const val OUT_KEY_PATH = "path"
		const val OUT_KEY_WEB_PATH = "webPath"
		const val OUT_KEY_MIME_TYPE = "mimeType"

		const val PERMISSION_CAMERA = "permissionCamera"
		const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionCallback"

		/**
		 * Fragment tag under which the bottom sheet is shown.
		 */
		const val ACTION_SHEET_ID = "capacitorModalsActionSheet"
	}
}

/**
 * Launches the coroutine on the activity's lifecycleScope.
 */
fun Bridge.launch(block: suspend () -> Unit) {
    // The lifecycleScope is cancelled when the activity is destroyed, and that also ends the
    // action collection started in load().
    activity.lifecycleScope.launch {
        block()
    }
}
