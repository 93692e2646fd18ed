/*
 * Holds the image overlay's UI state as a StateFlow. It turns overlay events either into state
 * changes or into calls to the three callbacks the owner passes in. Title and button-visibility
 * events rewrite the state through copy, while back, share and download presses go straight to the
 * callbacks. When the view model is created, it computes the status bar and container heights in
 * pixels once and publishes them.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.system.FendatorSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class ImageOverlayViewModel(
    val onBackPressed: () -> Unit,
    val onDownloadPressed: () -> Unit,
    val onSharePressed: () -> Unit,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ImageOverlayState())
    val uiState: StateFlow<ImageOverlayState> = _uiState.asStateFlow()

    /**
     * Set on a download press and cleared only by a DownloadFinished event, so if that event is
     * never sent, every later download press is ignored.
     */
    private var isDownloading: Boolean = false

    fun onEvent(event: ImageOverlayEvent) {
        when (event) {
            is ImageOverlayEvent.BackButtonPressed -> onBackPressed()
            is ImageOverlayEvent.ShareButtonPressed -> onSharePressed()
            is ImageOverlayEvent.DownloadButtonPressed -> {
                if (isDownloading) return

                isDownloading = true
                onDownloadPressed()
            }

            is ImageOverlayEvent.SetTitle -> _uiState.update {
                // A whitespace-only title such as "  " is still stored but sets showTitle to
                // false.
                it.copy(
                    titleText = event.title,
                    showTitle = event.title.trim().isNotEmpty(),
                )
            }

            is ImageOverlayEvent.DownloadFinished -> isDownloading = false

            is ImageOverlayEvent.SetShowDownloadButton -> {
                _uiState.update { it.copy(showDownloadButton = event.isEnabled) }
            }

            is ImageOverlayEvent.SetShowShareButton -> {
                _uiState.update { it.copy(showShareButton = event.isEnabled) }
            }
        }
    }

    // Converts the status bar and overlay heights to pixels, falling back to defaults when the system values are unknown
    private fun emitStatusBarHeight() {
        val screenDensity = FendatorSystem.screenDensity ?: DEFAULT_SCREEN_DENSITY
        val statusBarHeight = FendatorSystem.statusBarHeight ?: DEFAULT_STATUS_BAR_HEIGHT
        // With the defaults, 46 × 3.5 = 161 and 24 × 3.5 = 84, giving a container height of 245;
        // each part is rounded on its own before adding.
        val totalHeight =
            (DEFAULT_OVERLAY_HEIGHT * screenDensity).roundToInt() + (statusBarHeight * screenDensity).roundToInt()
        _uiState.update {
            it.copy(
                statusBarHeight = (statusBarHeight * screenDensity).roundToInt(),
                containerHeight = totalHeight,
            )
        }
    }

    init {
        viewModelScope.launch {
            emitStatusBarHeight()
        }
    }

    companion object {
        private const val DEFAULT_OVERLAY_HEIGHT = 46
        private const val DEFAULT_SCREEN_DENSITY = 3.5F
        private const val DEFAULT_STATUS_BAR_HEIGHT = 24
    }
}
