package com.fendator.capacitor.plugin.podcast

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.podcast.service.DefaultPodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.view.PodcastPlayerContainerView
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.util.capacitor.CoroutineLauncher
import com.fendator.capacitor.util.capacitor.launch
import com.fendator.capacitor.util.cookies.loadCookies
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

@CapacitorPlugin(name = "FendatorPodcast", permissions = [])
class FendatorPodcast : Plugin() {

    private var playerContainerView: PodcastPlayerContainerView? = null

    private val podcastServiceInteractor: PodcastServiceInteractor by lazy {
        DefaultPodcastServiceInteractor(context)
    }

    /**
     * The first access builds the view model, the flow collector and the player view on top of the
     * bridge's WebView. From then on, `play` and `pause` share this one instance.
     */
    private val viewModel: PodcastViewModel by lazy {
        PodcastViewModel(interactor = podcastServiceInteractor).apply {
            onViewModelInitialized(this)
        }
    }

    /**
     * Creates the `podcastServiceInteractor` instance on first use and lets it load the associated service.
     *
     */
    override fun load() {
        super.load()
        podcastServiceInteractor.onLoad()
    }

    /**
     * Stops the podcast service whenever the plugin is destroyed.
     * A user is able to restart the podcast playback by invoking the 'play' method.
     */
    override fun handleOnDestroy() {
        // The service is stopped before the base class tears the plugin down.
        podcastServiceInteractor.onStop()
        super.handleOnDestroy()
    }

    @PluginMethod fun play(call : PluginCall) {
        // Only an absent or null `url` is rejected here. The other fields default to an empty
        // string.
        val urlString = call.getString(KEY_URL) ?: run {
            call.reject(ERROR_EMPTY_URL)
            return
        }
        val podcast = Podcast(
            url = urlString,
            imageUrl = call.getString(KEY_IMAGE_URL) ?: "",
            title = call.getString(KEY_TITLE) ?: "",
            subtitle = call.getString(KEY_SUBTITLE) ?: ""
        )
        // Cookies are loaded before the podcast is handed to the view model, so the request for
        // the new URL can carry them.
        loadCookies()
        viewModel.onEvent(PodcastViewModel.Event.Plugin.SetPodcast(podcast))
        call.resolve()
    }

    @PluginMethod fun pause(call : PluginCall) {
        // This sends a toggle, not a pause. If nothing is playing, calling it switches playback
        // on.
        viewModel.onEvent(PodcastViewModel.Event.Plugin.TogglePlayPause)
        call.resolve()
    }

    /**
     * A convenience method to invoke additional logic once a fully initialized `viewModel` object has been created.
     * A collector for the `playbackState` flow is also being introduced.
     * Through it the playing state of the podcast will be collected and forwarded to the platform
     * via corresponding play / pause events.
     * A `PodcastPlayerContainerView` is then created on top of the bridge's `WebView` and initialized.
     *
     */
    private fun onViewModelInitialized(vm: PodcastViewModel, customCoroutineLauncher: CoroutineLauncher? = null) {
        // Collection starts once, when the view model is first created, so play/pause events only
        // reach JavaScript after something has touched `viewModel`. Mapping to `isPlaying` and
        // then `distinctUntilChanged` means other playback-state changes never fire an event; only
        // a flip between playing and paused does. The first value is the initial (not playing)
        // state, not a flip, so it is dropped.
        launch(this, customCoroutineLauncher) {
            vm.playbackState
                .map { it.isPlaying }
                .distinctUntilChanged()
                .drop(1)
                .collect(::forwardIsPlayingEvent)
        }
        playerContainerView = PodcastPlayerContainerView(
            viewModel = vm,
            hostView = bridge.webView,
            context = context
        ).apply {
            initialize()
        }
    }

    /**
     * A method to forward the result of the `isPlaying` flow collection to the platform.
     *
     */
    private fun forwardIsPlayingEvent(isPlaying: Boolean) {
        val eventName = if (isPlaying) EVENT_PLAY else EVENT_PAUSE
        // The source is read from the current player state when the event is sent, not when the
        // state was emitted, so it names whatever audio URL is set at that moment.
        val eventData = JSObject().put(PAYLOAD_SOURCE, viewModel.playerState.value.audioUrl)
        notifyListenersWrapper(eventName, eventData)
    }

    /*
     * Introduced to have a caller for the `notifyListeners` method that is eligible for mocking.
     */
    fun notifyListenersWrapper(eventName: String, data: JSObject) {
        notifyListeners(eventName, data)
    }

    private companion object {
        const val KEY_URL = "url"
        const val KEY_IMAGE_URL = "image"
        const val KEY_TITLE = "title"
        const val KEY_SUBTITLE = "subtitle"
        const val PAYLOAD_SOURCE = "source"

        const val EVENT_PLAY = "podcastPlaybackStarted"
        const val EVENT_PAUSE = "podcastPlaybackPaused"

        const val ERROR_EMPTY_URL = "podcast url is empty"
    }
}
