/*
 * Tests the FendatorFilePicker plugin's pickFiles for the gallery, camera and prompt sources. Each
 * test posts a call through FakePage, waits for the activity Robolectric records as started for a
 * result, and feeds a result back into the activity. The test then checks the answer the page
 * receives: each file's content URI path, a webPath under the bridge's local URL, and the MIME
 * type, or else an error message. Picked files are written under the app's external Pictures
 * folder and shared through a FileProvider. The provider's root cache is cleared before each test,
 * and the Firebase apps are deleted after it.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import com.fendator.capacitor.FakePage
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    /**
     * This is the Robolectric application, so the permissions and package features set on it apply
     * to the activity that FakePage starts.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Plays the process ending: the next test's application initializes Firebase again. */
    @After
    fun endProcess() = FirebaseApp.getApps(app).forEach { it.delete() }

    /** FileProvider keeps its roots per process; an earlier test's roots lie in another temp folder. */
    @Before
    fun forgetOldRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Runs pump, then polls what, for up to 10 s and returns its first non-null result. Unlike
     * FakePage.awaitAnswer, it can wait on any state, such as a launched intent or a permission
     * request.
     */
    private fun <T : Any> FakePage.await(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            pump()
            what()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("waited in vain; received $received")
    }

    /**
     * Only posts the call and returns its callbackId, because pickFiles answers only after a
     * result is fed back to the activity.
     */
    private fun FakePage.pick(vararg options: Pair<String, Any>): String =
        post(PLUGIN, "pickFiles", JSONObject().apply { options.forEach { (k, v) -> put(k, v) } })

    /**
     * Reading nextStartedActivityForResult consumes it, so each call takes the next picker the
     * plugin launched.
     */
    private fun FakePage.launched(): Intent = await { shadowOf(activity).nextStartedActivityForResult }.intent

    /**
     * receiveResult finds the request code that the intent was launched with and delivers code and
     * data to the activity as its result.
     */
    private fun FakePage.answer(intent: Intent, code: Int, data: Intent?) = shadowOf(activity).receiveResult(intent, code, data)

    private fun contentUri(name: String): Uri {
        // The file goes under the external Pictures folder, which the provider exposes as the
        // pictures path seen in webPath.
        val file = File(app.getExternalFilesDir("Pictures"), name).apply { writeText("jpeg") }
        return FileProvider.getUriForFile(app, AUTHORITY, file)
    }

    /**
     * Accepts any of three picker actions, so the test holds whichever one the plugin launches.
     */
    private fun assertGalleryPicker(intent: Intent) =
        assertTrue(intent.toString(), intent.action in setOf(MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT))

    private fun JSONObject.files() = getJSONObject("data").getJSONArray("files")

    private fun JSONObject.errorMessage() = getJSONObject("error").getString("message")

    @Test
    fun galleryResolvesThePickedFilesAndALimitOpensTheMultiPicker() {
        val page = FakePage()
        // With no limit, the picker's result carries a single Uri as the intent data.
        val single = page.pick("source" to "GALLERY")
        val picker = page.launched()
        assertGalleryPicker(picker)
        val uri = contentUri("one.jpg")
        page.answer(picker, Activity.RESULT_OK, Intent().setData(uri))
        val file = page.awaitAnswer(single).files().getJSONObject(0)
        assertEquals(uri.toString(), file.getString("path"))
        // webPath joins the local URL, _capacitor_content_, the authority and the provider path,
        // e.g. .../_capacitor_content_/com.fendator.capacitor.fileprovider/pictures/one.jpg.
        assertEquals("${page.activity.bridge.localUrl}/_capacitor_content_/$AUTHORITY/pictures/one.jpg", file.getString("webPath"))
        assertEquals("image/jpeg", file.getString("mimeType"))

        val multi = page.pick("source" to "GALLERY", "limit" to 3)
        val multiPicker = page.launched()
        assertGalleryPicker(multiPicker)
        // Either kind of picker must carry the limit: the media picker as a max count of 3, the
        // document pickers as the allow-multiple flag.
        if (multiPicker.action == MediaStore.ACTION_PICK_IMAGES) {
            assertEquals(3, multiPicker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        } else {
            assertTrue(multiPicker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        }
        // Several picks come back as ClipData rather than data; here two items resolve to two
        // files.
        val clip = ClipData.newRawUri(null, contentUri("a.jpg")).apply { addItem(ClipData.Item(contentUri("b.jpg"))) }
        page.answer(multiPicker, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(2, page.awaitAnswer(multi).files().length())

        // Without a camera, the camera can't be chosen.
        assertEquals("No camera available", page.call(PLUGIN, "pickFiles", JSONObject().put("source", "CAMERA")).errorMessage())
        page.close()
    }

    @Test
    fun cameraNeedsThePermissionAndResolvesTheCapturedFile() {
        // The feature is set before the page starts, so CAMERA is not rejected with No camera
        // available as in the gallery test.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val page = FakePage()
        val denied = page.pick("source" to "CAMERA")
        // The plugin asks for CAMERA first; the test answers that request itself through
        // onRequestPermissionsResult, with a denial.
        val request = page.await { shadowOf(page.activity).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission denied", page.awaitAnswer(denied).errorMessage())
        // Robolectric also queues the permission request as a started activity.
        shadowOf(page.activity).clearNextStartedActivities()

        // With the permission granted in advance, the second pick launches the capture intent with
        // no request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val taken = page.pick("source" to "CAMERA")
        val camera = page.launched()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(AUTHORITY, output.authority)
        page.answer(camera, Activity.RESULT_OK, null)
        val file = page.awaitAnswer(taken).files().getJSONObject(0)
        val path = file.getString("path")
        // path is the captured file's filesystem path; mapped back through the provider, it must
        // give the same URI the camera was told to write to.
        assertEquals(FileProvider.getUriForFile(app, AUTHORITY, File(path)), output)
        assertEquals("${page.activity.bridge.localUrl}/_capacitor_content_/$AUTHORITY/pictures/${File(path).name}", file.getString("webPath"))
        assertEquals("image/jpeg", file.getString("mimeType"))
        page.close()
    }

    @Test
    fun promptShowsTheLabelsAndLeadsToTheGalleryOrRejects() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val page = FakePage()
        // These label options name the sheet's header and its two rows, in that order.
        val labels = arrayOf("promptLabelHeader" to "From where?", "promptLabelPick" to "Photos", "promptLabelRecord" to "Shoot")
        val chosen = page.pick("source" to "PROMPT", *labels)
        // The prompt is a bottom sheet found by its tag, and its root view holds one TextView per
        // label.
        var sheet = page.await { page.activity.supportFragmentManager.findFragmentByTag(SHEET) as BottomSheetDialogFragment? }
        val rows = (sheet.requireView() as ViewGroup).children.map { it as TextView }.toList()
        assertEquals(listOf("From where?", "Photos", "Shoot"), rows.map { it.text.toString() })
        // Row 1 carries the pick label and leads to the gallery picker.
        rows[1].performClick()
        val picker = page.launched()
        assertGalleryPicker(picker)
        // A picker that answers with nothing rejects.
        page.answer(picker, Activity.RESULT_CANCELED, null)
        assertEquals("No media item was picked", page.awaitAnswer(chosen).errorMessage())

        val cancelled = page.pick("source" to "PROMPT", *labels)
        // takeIf isAdded skips a fragment that is found by the tag but is not attached, so the
        // test waits for the new sheet.
        sheet = page.await { (page.activity.supportFragmentManager.findFragmentByTag(SHEET) as BottomSheetDialogFragment?)?.takeIf { it.isAdded } }
        // Cancelling the sheet's dialog instead of choosing a row rejects the call.
        sheet.requireDialog().cancel()
        assertEquals("Source selection cancelled", page.awaitAnswer(cancelled).errorMessage())
        page.close()
    }

    private companion object {
        const val PLUGIN = "FendatorFilePicker"
        /**
         * Returned URIs and webPaths are compared against this authority.
         */
        const val AUTHORITY = "com.fendator.capacitor.fileprovider"
        /**
         * The fragment tag that the prompt's action sheet is shown under.
         */
        const val SHEET = "capacitorModalsActionSheet"
    }
}
