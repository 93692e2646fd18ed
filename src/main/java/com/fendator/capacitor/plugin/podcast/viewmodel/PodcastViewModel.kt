package com.fendator.capacitor.plugin.podcast.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.fendator.capacitor.plugin.podcast.Podcast
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PodcastViewModel(
    private val interactor: PodcastServiceInteractor
) : ViewModel() {

    sealed interface Event {
        sealed interface Plugin : Event {
            data class SetPodcast(val podcast: Podcast) : Plugin
            data object TogglePlayPause : Plugin
        }

        sealed interface MiniPlayer : Event {
            data object Close : MiniPlayer
            data object TogglePlayPause : MiniPlayer
        }
    }

    data class PlayerState(
        val audioUrl: String = "",
        val isConnected: Boolean = false,
        val title: String = "",
        val subtitle: String = "",
        val imageUrl: String = "",
    )

    data class PlaybackState(
        val isPlaying: Boolean = false,
        val duration: Long = 0,
        val position: Long = 0,
    )

    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()

    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Polls the position while playing; replaced each time playback starts, so only one runs.
     */
    private var positionJob: Job? = null

    fun onEvent(event: Event) {
        when (event) {
            is Event.Plugin.SetPodcast -> setPodcast(event.podcast)
            Event.Plugin.TogglePlayPause,
            Event.MiniPlayer.TogglePlayPause -> interactor.togglePlayPause()
            Event.MiniPlayer.Close -> {
                interactor.stopPlaying()
                disconnect()
            }
        }
    }

    private fun setPodcast(podcast: Podcast) {
        val mediaItem = MediaItem.Builder()
            .setUri(podcast.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(podcast.title)
                    .setSubtitle(podcast.subtitle)
                    .setArtworkUri(if (podcast.imageUrl.isNotEmpty()) Uri.parse(podcast.imageUrl) else null)
                    .build()
            )
            .build()

        _playerState.update {
            it.copy(
                audioUrl = podcast.url,
                isConnected = true,
                title = podcast.title,
                subtitle = podcast.subtitle,
                imageUrl = podcast.imageUrl,
            )
        }

        interactor.startPlaying(
            mediaItem,
            onIsPlayingChanged = { isPlaying ->
                _playbackState.update { it.copy(isPlaying = isPlaying) }
                if (isPlaying) startPositionUpdates()
            },
            onPlaybackReady = { duration ->
                _playbackState.update { it.copy(duration = duration) }
            },
            onPlayerClosed = { disconnect() }
        )
    }

    private fun startPositionUpdates() {
        positionJob?.cancel()
        positionJob = viewModelScope.launch {
            while (_playbackState.value.isPlaying) {
                interactor.getCurrentPosition { position ->
                    _playbackState.update { it.copy(position = position) }
                }
                delay(POSITION_UPDATE_INTERVAL_MS)
            }
        }
    }

    private fun disconnect() {
        _playerState.update { it.copy(isConnected = false) }
        _playbackState.update { it.copy(isPlaying = false) }
    }

    private companion object {
        const val POSITION_UPDATE_INTERVAL_MS = 500L
    }
}
