/*
 * Keeps a mini player under the host view in step with the view model's connection state.
 * initialize starts two collectors in the view model's scope. Player-state emissions add or remove
 * the mini player and pass the state on to it, while playback-state emissions go straight to the
 * mini player. The miniPlayerIsShown flag changes on the calling thread, but every view change is
 * posted to the main thread.
 */
package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.util.view.dpToPixel
import com.fendator.capacitor.util.view.executeOnMainThread
import kotlinx.coroutines.launch

/**
 * Shows a mini player anchored below the [hostView] while the podcast player is connected.
 *
 * The mini player is added to the [CoordinatorLayout] parent of the [hostView], and the
 * [hostView]'s bottom margin is adjusted to make room for it.
 */
class PodcastPlayerContainerView(
    private val viewModel: PodcastViewModel,
    private val hostView: View,
    private val context: Context,
) {

    /**
     * Created in addPodcastView and cleared inside the posted block of removePodcastView; while it
     * is null, state updates are dropped.
     */
    private var miniPlayerView: MiniPlayerView? = null
    /**
     * Captured once at construction; if the host's params are not CoordinatorLayout params, the
     * bottom-margin changes are skipped.
     */
    private val webViewLayoutParams = hostView.layoutParams as? CoordinatorLayout.LayoutParams
    /**
     * Null when the host's parent is not a CoordinatorLayout, in which case the mini player is
     * never attached.
     */
    private val webViewParentLayout = hostView.parent as? CoordinatorLayout

    private var miniPlayerIsShown = false

    /**
     * Each call starts two more collectors, so call it once.
     */
    fun initialize() {
        viewModel.viewModelScope.launch {
            viewModel.playerState.collect { setState(it) }
        }
        viewModel.viewModelScope.launch {
            viewModel.playbackState.collect { setPlaybackState(it) }
        }
    }

    private fun setState(state: PodcastViewModel.PlayerState) {
        if (state.isConnected) {
            addPodcastView()
            // Runs on every connected emission, not only the first, so later state changes reach a
            // player that is already shown.
            miniPlayerView?.setPlayerState(state)
        } else {
            removePodcastView()
        }
    }

    private fun setPlaybackState(state: PodcastViewModel.PlaybackState) {
        miniPlayerView?.setPlaybackState(state)
    }

    private fun addPodcastView() {
        // Repeated connected emissions return here, so the view is added only once.
        if (miniPlayerIsShown) return
        miniPlayerIsShown = true
        miniPlayerView = MiniPlayerView(
            context,
            onCloseAction = { viewModel.onEvent(PodcastViewModel.Event.MiniPlayer.Close) },
            onPlayPauseAction = { viewModel.onEvent(PodcastViewModel.Event.MiniPlayer.TogglePlayPause) },
        )

        // The same 65 dp pixel value is used for the player's height and for the host's bottom
        // margin, so the host gives up exactly the space the player takes.
        val bottomMargin = dpToPixel(context, 65f)
        val params = CoordinatorLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            bottomMargin,
        ).apply {
            // Anchors the player to the bottom edge of the view with id webview.
            anchorId = R.id.webview
            anchorGravity = Gravity.BOTTOM
            gravity = Gravity.BOTTOM
        }

        context.executeOnMainThread {
            webViewLayoutParams?.bottomMargin = bottomMargin
            hostView.requestLayout()

            miniPlayerView?.layoutParams = params
            webViewParentLayout?.addView(miniPlayerView)
        }
    }

    private fun removePodcastView() {
        if (!miniPlayerIsShown) return
        miniPlayerIsShown = false

        context.executeOnMainThread {
            // The margin goes back to 0 rather than to any value it had before.
            webViewLayoutParams?.bottomMargin = 0
            hostView.requestLayout()
            webViewParentLayout?.removeView(miniPlayerView)
            miniPlayerView = null
        }
    }
}
