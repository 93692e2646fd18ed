/*
 * Drives playback in PodcastService through a media3 MediaController that onLoad builds
 * asynchronously and onStop releases. Until that future is ready, every playback call finds a null
 * controller and does nothing, and getCurrentPosition reports 0. startPlaying keeps a single
 * Player.Listener attached, which turns player state changes into the caller's callbacks.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.fendator.capacitor.util.media.isReady
import com.fendator.capacitor.util.view.executeOnMainThread

class DefaultPodcastServiceInteractor(private val context: Context) : PodcastServiceInteractor {

    /**
     * Assigned only in onLoad, so reading it earlier (from onStop or the controller getter) throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>

    /**
     * Kept so the next startPlaying can detach it, which stops callbacks from an earlier call
     * firing alongside the new ones.
     */
    private var playerListener: Player.Listener? = null

    /**
     * Evaluated again on each access, so it yields null while the connection is still pending.
     */
    private val controller: MediaController?
        get() = if (controllerFuture.isReady()) {
            controllerFuture.get()
        } else {
            null
        }

    override fun onLoad() {
        val sessionToken =
            SessionToken(context, ComponentName(context, PodcastService::class.java))
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
    }

    override fun onStop() {
        MediaController.releaseFuture(controllerFuture)
    }

    override fun startPlaying(
        mediaItem: MediaItem,
        onIsPlayingChanged: (Boolean) -> Unit,
        onPlaybackReady: (duration: Long) -> Unit,
        onPlayerClosed: () -> Unit
    ) {
        context.executeOnMainThread {
            controller?.clearMediaItems()

            controller?.let { controller ->
                playerListener?.let {
                    controller.removeListener(it)
                }

                controller.setMediaItem(mediaItem)
                controller.prepare()

                playerListener = object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        onIsPlayingChanged(isPlaying)
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            // READY can come again after a spell of buffering, so onPlaybackReady
                            // may fire more than once for one item.
                            Player.STATE_READY -> onPlaybackReady(controller.duration)
                            // IDLE is reached after stop(), as in stopPlaying, or after a playback
                            // error.
                            Player.STATE_IDLE -> onPlayerClosed()
                        }
                    }
                }

                controller.addListener(playerListener!!)

                controller.play()
            }
        }
    }

    override fun stopPlaying() {
        context.executeOnMainThread {
            controller?.stop()
            controller?.clearMediaItems()
        }
    }

    override fun togglePlayPause() {
        context.executeOnMainThread {
            if (controller?.isPlaying == true) {
                controller?.pause()
            } else {
                controller?.play()
            }
        }
    }

    override fun getCurrentPosition(onCurrentPosition: (position: Long) -> Unit) {
        context.executeOnMainThread {
            onCurrentPosition(controller?.currentPosition ?: 0)
        }
    }
}
