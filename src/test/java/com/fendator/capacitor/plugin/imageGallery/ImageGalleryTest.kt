/*
 * Tests the FendatorImageGallery plugin's openGallery viewer against a local HTTP server. The
 * server sends PNG bytes for /a.png and /c.gif, a JPEG for /b.jpg and 404 for any other path, and
 * it records each request's headers by path. open posts the call, waits for a new dialog that is
 * showing and returns its decor view. The views and button helpers then find the pager, title and
 * buttons in it, while waitUntil polls as images load off the main thread. Each test gets a fresh
 * Coil loader, server and FakePage, and tearDown stops the server and closes the page.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import coil.Coil
import com.fendator.capacitor.FakePage
import com.fendator.capacitor.R
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageGalleryTest {
    /**
     * The server's thread writes these headers, hence the concurrent map; a test reads them to
     * check the Cookie sent with an image request.
     */
    private val requests = ConcurrentHashMap<String, Headers>()
    private lateinit var server: HttpServer
    private lateinit var page: FakePage
    private lateinit var png: ByteArray

    @Before
    fun setUp() {
        Coil.reset() // Coil's loader is static: each test gets one from its own application.
        png = compress(Bitmap.CompressFormat.PNG)
        val jpeg = compress(Bitmap.CompressFormat.JPEG)
        // Port 0 lets the system choose a free port, which open reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requests[exchange.requestURI.path] = exchange.requestHeaders
                // /c.gif is answered with the PNG bytes under a .gif path.
                val body = mapOf("/a.png" to png, "/b.jpg" to jpeg, "/c.gif" to png)[exchange.requestURI.path]
                // A length of -1 tells HttpServer there is no body, which is how unknown paths get
                // an empty 404.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
        page = FakePage()
    }

    @After
    fun tearDown() {
        server.stop(0)
        page.close()
    }

    @Test
    fun openGalleryShowsTheChosenImageWithItsDescriptionPagesAndCloses() {
        // A cookie set for the local URL in the WebView's CookieManager must be sent with the
        // image request, as the check on /b.jpg shows.
        CookieManager.getInstance().setCookie(page.activity.bridge.localUrl, "session=abc")
        // Portrait is set first, so the test can see it change to USER while the viewer is open
        // and return to portrait on close.
        page.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // displayIndex 1 opens on the second image, so the pager starts at item 1 and the title
        // reads Second.
        val viewer = open(JSONObject().put("displayIndex", 1), "a.png" to "First", "b.jpg" to "Second")
        val pager = viewer.views().filterIsInstance<ViewPager>().single()
        val title = viewer.findViewById<TextView>(R.id.image_overlay_tv_image_title)!!
        assertEquals(1, pager.currentItem)
        assertEquals("Second", title.text.toString())
        // Waits until two ImageViews in the pager hold drawables, that is, until both images have
        // loaded.
        waitUntil("both images shown") { pager.views().count { it is ImageView && it.drawable != null } == 2 }
        assertEquals("session=abc", requests["/b.jpg"]?.getFirst("Cookie"))

        pager.currentItem = 0
        waitUntil("first title") { title.text.toString() == "First" }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.requestedOrientation)
        viewer.button("Close").performClick()
        // Runs the close tasks before the dialog and the orientation are checked.
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.requestedOrientation)

        // An index past the end opens the last image.
        val last = open(JSONObject().put("displayIndex", 7), "a.png" to "First", "b.jpg" to "Second")
        assertEquals(1, last.views().filterIsInstance<ViewPager>().single().currentItem)
    }

    @Test
    fun downloadSavesTheShownImageAsAJpegThroughMediaStoreOrToastsTheFailure() {
        val resolver = shadowOf(page.activity.contentResolver)
        val row = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, "1") // The shadow's first new row.
        // Whatever the plugin writes to that row ends up in this stream.
        val saved = ByteArrayOutputStream().also { resolver.registerOutputStream(row, it) }
        // A base64 data URL of the PNG, which must save like the HTTP images do.
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        val options = JSONObject().put("downloadEnabled", true).put("displayIndex", 1)
        // Four pages: a path the server answers with 404, an HTTP JPEG, a base64 data URL and a
        // data URL that is not base64. Downloads are then tried on pages 1, 0, 2 and 3.
        val viewer = open(options, "missing.png" to "", "b.jpg" to "", dataUrl to "", "data:image/png,hello" to "")
        val pager = viewer.views().filterIsInstance<ViewPager>().single()
        // Taken before the click so DATE_TAKEN can be checked against it: a value in seconds would
        // be far smaller than this millisecond time.
        val start = System.currentTimeMillis()
        expectToast(R.string.ImageDownloadSuccess) { viewer.button("Download").performClick() }
        val values = resolver.insertStatements.single().contentValues
        assertEquals("image/jpeg", values.getAsString(Images.Media.MIME_TYPE))
        assertTrue("DATE_TAKEN is in ms", values.getAsLong(Images.Media.DATE_TAKEN) >= start)
        // The same row is inserted first and then updated with IS_PENDING 0.
        assertEquals(row, resolver.updateStatements.single().uri)
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(Images.Media.IS_PENDING))
        assertEquals(listOf(0xFF, 0xD8), saved.toByteArray().take(2).map { it.toInt() and 0xFF })

        pager.currentItem = 0
        // Page 0 is missing.png, which the server answers with 404, so the failure toast is
        // expected.
        expectToast(R.string.ImageDownloadFailure) { viewer.button("Download").performClick() }
        pager.currentItem = 2
        expectToast(R.string.ImageDownloadSuccess) { viewer.button("Download").performClick() }
        // A data URL that is not base64 shows the error text, and its download fails.
        pager.currentItem = 3
        waitUntil("error text") { pager.views().any { it is TextView && it.isShown && it.text == "Failed to load image." } }
        expectToast(R.string.ImageDownloadFailure) { viewer.button("Download").performClick() }
    }

    @Test
    fun shareStartsAChooserWithTheImageFromTheFileProvider() {
        open(JSONObject().put("shareEnabled", true), "a.png" to "A").button("Share").performClick()
        var chooser: Intent? = null
        // The chooser is polled for, because it is not started synchronously by the click.
        waitUntil("chooser") { shadowOf(page.activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the share intent as EXTRA_INTENT, and that intent carries the image as
        // an EXTRA_STREAM content URI.
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        assertEquals("com.fendator.capacitor.fileprovider", stream.authority)
        // Querying SIZE through the resolver shows that a non-empty file stands behind the shared
        // URI.
        val size = page.activity.contentResolver.query(stream, arrayOf(OpenableColumns.SIZE), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        assertTrue("shared file size $size", size > 0)
    }

    @Test
    fun aGifHidesDownloadAndShareWhichShareAloneEnablesForOtherImages() {
        // downloadEnabled is false, yet both buttons show on the PNG page; on the .gif page both
        // become GONE.
        val viewer = open(JSONObject().put("shareEnabled", true).put("downloadEnabled", false), "a.png" to "", "c.gif" to "")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf("Download", "Share").map { viewer.button(it).visibility })
        viewer.views().filterIsInstance<ViewPager>().single().currentItem = 1
        waitUntil("buttons hidden") { listOf("Download", "Share").all { viewer.button(it).visibility == View.GONE } }
    }

    @Test
    fun noImagesResolvesWithoutAViewer() {
        // Covers both a missing images key and an empty images array.
        for (options in listOf(JSONObject(), JSONObject().put("images", JSONArray()))) {
            assertTrue(page.call("FendatorImageGallery", "openGallery", options).getBoolean("success"))
        }
        repeat(5) { idle() }
        // No dialog was created at all, so the latest dialog stays null.
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Opens the gallery as the page does and returns the viewer's window once its overlay is drawn. */
    private fun open(options: JSONObject, vararg images: Pair<String, String>): View {
        val base = "http://127.0.0.1:${server.address.port}/"
        options.put("images", JSONArray(images.map { (path, text) -> JSONObject().put("uri", if (":" in path) path else base + path).put("description", text) }))
        // The dialog from before the call is kept, so an earlier viewer is not taken for the new
        // one.
        val before = ShadowDialog.getLatestDialog()
        assertTrue(page.call("FendatorImageGallery", "openGallery", options).getBoolean("success"))
        var root: View? = null
        waitUntil("viewer") {
            root = ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing }?.window?.decorView
            root != null
        }
        idle()
        return root!!
    }

    private fun expectToast(text: Int, action: () -> Unit) {
        // Comparing the count before and after the action keeps an older toast from passing the
        // check.
        val count = ShadowToast.shownToastCount()
        action()
        waitUntil("a toast") { ShadowToast.shownToastCount() > count }
        assertEquals(page.activity.getString(text), ShadowToast.getTextOfLatestToast())
    }

    private fun View.button(description: String) =
        views().filterIsInstance<ImageButton>().single { it.contentDescription == description }

    /**
     * Walks the view and all its descendants depth-first, the view itself first.
     */
    private fun View.views(): Sequence<View> = sequence {
        yield(this@views)
        if (this@views is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).views())
    }

    private fun idle() {
        page.pump()
        // Besides running queued tasks, idleFor advances the looper clock by 20 ms, so short
        // delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Coil loads on its own dispatchers: polls, idling the main looper, for up to 10 s. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            // The condition is checked right after idling, so a task that has just run ends the
            // wait at once.
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun compress(format: Bitmap.CompressFormat) = ByteArrayOutputStream().also {
        // Draws an 8x8 red bitmap and compresses it at quality 90; PNG ignores the quality value.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(format, 90, it)
    }.toByteArray()
}
