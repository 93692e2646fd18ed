/*
 * Playback contract the plugin uses; results arrive through callbacks, and the default
 * implementation expects onLoad before any other call.
 */
package com.fendator.capacitor.plugin.podcast.service

import androidx.media3.common.MediaItem

interface PodcastServiceInteractor {

    fun onLoad()

    fun onStop()

    fun startPlaying(
        mediaItem: MediaItem,
        onIsPlayingChanged: (Boolean) -> Unit,
        onPlaybackReady: (Long) -> Unit,
        onPlayerClosed: () -> Unit
    )

    fun stopPlaying()

    fun togglePlayPause()

    fun getCurrentPosition(onCurrentPosition: (position: Long) -> Unit)
}
