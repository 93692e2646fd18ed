/*
 * Hosts the ExoPlayer and MediaSession that controllers connect to for podcast audio. onCreate
 * builds the player: HTTP sources send fixed headers, only five container extractors are tried,
 * and the session shows the default media notification and opens the app when tapped. The session
 * lasts until stopSession, which runs when the app task is removed or the service is destroyed.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.flac.FlacExtractor
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ogg.OggExtractor
import androidx.media3.extractor.wav.WavExtractor
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor

class PodcastService : MediaSessionService() {

    companion object {
        /**
         * Asks for the byte range from offset zero to the end of the file on every request.
         */
        private val RANGE_HEADER = "range" to "bytes=0-"
    }

    private var mediaSession: MediaSession? = null

    /**
     * Built on first use in onCreate; it falls back to MainActivity when the package manager
     * returns no launch intent.
     */
    private val launchActivityPendingIntent: PendingIntent by lazy {
        val launchIntent = packageManager
            .getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    @OptIn(UnstableApi::class)
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        val notificationProvider =
            DefaultMediaNotificationProvider.Builder(this)
                .build()
        setMediaNotificationProvider(notificationProvider)

        // Every request carries the session cookie, the app header and a range header
        val dataSourceFactory = DataSource.Factory {
            DefaultHttpDataSource.Factory().apply {
                setDefaultRequestProperties(
                    mapOf(
                        AddCookieRequestInterceptor.cookieHeader,
                        AddCookieRequestInterceptor.fendatorAppHeader,
                        RANGE_HEADER
                    )
                )
            }.createDataSource()
        }

        val mediaSourceFactory =
            DefaultMediaSourceFactory(dataSourceFactory) {
                // Only these formats are probed, so media in any other container fails to load.
                arrayOf<Extractor>(Mp3Extractor(), Mp4Extractor(), FlacExtractor(), OggExtractor(), WavExtractor())
            }

        val player = ExoPlayer.Builder(this, mediaSourceFactory).build()

        mediaSession =
            MediaSession.Builder(this, player)
                .setSessionActivity(launchActivityPendingIntent)
                .build()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Playback also stops when the user swipes the app away, instead of continuing in the
        // background.
        stopSession()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        stopSession()
        super.onDestroy()
    }

    private fun stopSession() {
        // The player is released before the session, and clearing the field turns a second call,
        // such as onTaskRemoved followed by onDestroy, into a no-op.
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
    }
}
