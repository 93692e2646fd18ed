/*
 * Tests the FendatorPodcast plugin end to end: a local HttpServer serves one generated
 * three-second silent WAV for any path and records each request's path and headers, and
 * ClockAudioTrack makes playback advance with the shadowed clock instead of finishing at once.
 * Each test makes page calls, then loops in waitFor (pumping the main looper and stepping the
 * clock) until the expected events, requests or views appear. The checks cover the cookie and app
 * header on the media request, the mini player anchored under the WebView, pausing, resuming and
 * closing through its buttons, and switching episodes.
 */
package com.fendator.capacitor.plugin.podcast

import android.media.AudioTrack
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.media3.common.Player
import com.fendator.capacitor.FakePage
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's AudioTrack reports every written frame as played; this one plays them at the clock's pace. */
@Implements(AudioTrack::class)
class ClockAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow stands behind, read for its play state and sample rate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Milliseconds of playing time counted since the last flush.
     */
    private var playedMs = 0L
    /**
     * Uptime at the last play or head query, the start of the next interval to add.
     */
    private var lastMs = 0L

    /**
     * Resetting the baseline on play keeps time spent stopped from counting as played.
     */
    @Implementation override fun play() { super.play(); lastMs = SystemClock.uptimeMillis() }

    /**
     * Flush drops written frames, so played time restarts at zero as well.
     */
    @Implementation override fun flush() { super.flush(); playedMs = 0 }

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs
        lastMs = now
        // Adds the time since the last query only while playing, then caps frames at those
        // written; at 8,000 Hz, 250 ms played gives 2,000 frames unless fewer were written.
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1000).toInt()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class PodcastTest {
    /**
     * Copy-on-write because the server thread appends while the test thread reads.
     */
    private val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    /**
     * Port 0 lets the system pick a free port, which url reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val wav = wav(seconds = 3)
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.path to exchange.requestHeaders)
            // Sends the whole file with its exact length, whatever path was asked for.
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        start()
    }
    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name.wav"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun playsWithTheCookieShowsTheMiniPlayerPausesAndCloses() {
        val page = FakePage()
        val started = page.addListener("FendatorPodcast", "podcastPlaybackStarted")
        val paused = page.addListener("FendatorPodcast", "podcastPlaybackPaused")
        // The cookie is set for the bridge's local URL; play must forward it with the media
        // request.
        CookieManager.getInstance().setCookie(page.activity.bridge.localUrl, "session=abc")
        val url = url("episode")

        val play = JSONObject().put("url", url).put("title", "Episode 1").put("subtitle", "Show").put("image", "")
        assertTrue(page.call("FendatorPodcast", "play", play).getBoolean("success"))
        assertEquals(url, page.awaitEvent(started).getJSONObject("data").getString("source"))
        // Exactly one request is expected, carrying the page's cookie and the app header.
        val (path, headers) = requests.single()
        assertEquals("/episode.wav", path)
        assertEquals("session=abc", headers.getFirst("Cookie"))
        assertEquals("fendator", headers.getFirst("X-Fendator-App"))

        val webView = page.activity.bridge.webView
        val mini = page.miniPlayers().single()
        // The mini player is anchored to the WebView, and the WebView's bottom margin equals the
        // mini player's height so the two don't overlap.
        assertEquals(webView.id, (mini.layoutParams as CoordinatorLayout.LayoutParams).anchorId)
        assertEquals(mini.layoutParams.height, (webView.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin)
        assertEquals(1, mini.find("Episode 1", View.FIND_VIEWS_WITH_TEXT).size)

        // No paused event until the page pauses.
        assertFalse(page.received.toString(), page.received.any { it.optString("callbackId") == paused })
        assertTrue(page.call("FendatorPodcast", "pause").getBoolean("success"))
        assertEquals(url, page.awaitEvent(paused).getJSONObject("data").getString("source"))
        val player = page.podcastService.get().sessions.single().player
        assertEquals(Player.STATE_READY, player.playbackState)
        // After pause the single session's player stays READY with playWhenReady off: paused, not
        // stopped.
        assertFalse(player.playWhenReady)

        mini.find(page.activity.getString(R.string.podcast_play), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).single().performClick()
        // after = 1 waits for the second started event, the one caused by the play button.
        page.awaitEvent(started, after = 1)
        mini.find(page.activity.getString(R.string.podcast_close), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).single().performClick()
        page.awaitEvent(paused, after = 1)
        // Closing sends a paused event, removes the mini player, empties the playlist and returns
        // the player to IDLE, which resets the WebView's margin to zero.
        page.waitFor { page.miniPlayers().isEmpty() && player.playbackState == Player.STATE_IDLE }
        assertEquals(0, player.mediaItemCount)
        assertEquals(0, (webView.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin)
        page.close()
    }

    @Test
    fun playWithoutUrlRejects() {
        val page = FakePage()
        val answer = page.call("FendatorPodcast", "play", JSONObject().put("title", "No url"))
        assertFalse(answer.getBoolean("success"))
        assertEquals("podcast url is empty", answer.getJSONObject("error").getString("message"))
        // Gives 200 ms of clock for any late view or request to appear before asserting none did.
        page.pumpFor(200)
        assertTrue(page.miniPlayers().isEmpty())
        assertTrue(requests.isEmpty())
        page.close()
    }

    @Test
    fun playingAnotherPodcastSwitchesTheUrlCookieAndTitle() {
        val page = FakePage()
        val started = page.addListener("FendatorPodcast", "podcastPlaybackStarted")
        val cookies = CookieManager.getInstance()
        cookies.setCookie(page.activity.bridge.localUrl, "session=first")
        page.call("FendatorPodcast", "play", JSONObject().put("url", url("one")).put("title", "One"))
        page.awaitEvent(started)

        cookies.setCookie(page.activity.bridge.localUrl, "session=second")
        page.call("FendatorPodcast", "play", JSONObject().put("url", url("two")).put("title", "Two"))
        // The second play must fetch two.wav with the cookie as it stands now, so the cookie is
        // read on every play.
        page.waitFor { requests.size == 2 }
        assertEquals("/two.wav", requests.last().first)
        assertEquals("session=second", requests.last().second.getFirst("Cookie"))
        // Waits for a started event naming the second URL, since the first episode's event is
        // already in received.
        page.waitFor { page.received.any { it.optString("callbackId") == started && it.getJSONObject("data").getString("source") == url("two") } }
        val mini = page.miniPlayers().single()
        assertEquals(1, mini.find("Two", View.FIND_VIEWS_WITH_TEXT).size)
        // The mini player replaces its title rather than adding a second one.
        assertTrue(mini.find("One", View.FIND_VIEWS_WITH_TEXT).isEmpty())
        page.close()
    }

    private fun FakePage.miniPlayers(): List<MiniPlayerView> {
        val parent = activity.bridge.webView.parent as CoordinatorLayout
        // Mini players are added as siblings of the WebView in its CoordinatorLayout parent.
        return (0 until parent.childCount).map(parent::getChildAt).filterIsInstance<MiniPlayerView>()
    }

    /**
     * Collects the views under this one whose text or content description, per flags, matches.
     */
    private fun View.find(text: String, flags: Int) = ArrayList<View>().also { findViewsWithText(it, text, flags) }

    /** Runs the main looper and moves the clock on in 10 ms steps, as the player's threads need, until [done]. */
    private fun FakePage.waitFor(done: () -> Boolean) {
        // At most 3,000 steps of 10 ms, 30 seconds of shadowed clock; the 2 ms real sleep lets the
        // player's own threads run between steps.
        repeat(3000) {
            pump()
            if (done()) return
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        // The failure message lists every message received, to show what did arrive.
        throw AssertionError("timed out; received $received")
    }

    private fun FakePage.pumpFor(ms: Long) {
        // The end is measured on the shadowed clock, which only waitFor moves, so 200 ms takes
        // about 20 steps.
        val end = SystemClock.uptimeMillis() + ms
        waitFor { SystemClock.uptimeMillis() >= end }
    }

    private fun FakePage.awaitEvent(callbackId: String, after: Int = 0): JSONObject {
        waitFor { received.count { it.optString("callbackId") == callbackId } > after }
        // after counts earlier matching events to skip, so after = 1 returns the second one.
        return received.filter { it.optString("callbackId") == callbackId }[after]
    }

    /** A WAV of silence: PCM 16-bit mono at 8 kHz. */
    private fun wav(seconds: Int): ByteArray {
        // 8,000 samples per second at 2 bytes each; three seconds gives 48,000 data bytes.
        val data = 8000 * 2 * seconds
        // A 44-byte little-endian header; the RIFF size, 36 + data, counts every byte after the
        // first eight.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The data is all zero bytes, which is silence for 16-bit PCM.
        return ByteArrayOutputStream().apply { write(header.array()); write(ByteArray(data)) }.toByteArray()
    }
}
