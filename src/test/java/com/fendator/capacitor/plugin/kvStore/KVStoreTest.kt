/*
 * Tests the FendatorKVStore plugin as a page would use it, through FakePage calls whose answers
 * carry success, data and error fields, while checking stored rows directly through AppDatabase's
 * DAO. The tests cover plain and encrypted values, entries past expiresAt that read as null until
 * the next application start removes them, and rejected calls. One test removes the keystore
 * provider and reinstalls it in a finally block, because providers are registered process-wide and
 * later tests need it.
 */
package com.fendator.capacitor.plugin.kvStore

import com.fendator.capacitor.FakePage
import com.fendator.capacitor.plugin.kvStore.db.AppDatabase
import com.fendator.capacitor.stubs.keystore.AndroidKeyStoreStub
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class KVStoreTest {

    /** Plays the process ending: the next test's application initializes Firebase again. */
    @After
    fun endProcess() = FirebaseApp.getApps(RuntimeEnvironment.getApplication()).forEach { it.delete() }

    /**
     * Puts the pairs into one options object in order, so a repeated key keeps its last value, and
     * returns the JSON answer the page receives.
     */
    private fun FakePage.kv(method: String, vararg options: Pair<String, Any>): JSONObject =
        call(PLUGIN, method, JSONObject().apply { options.forEach { (k, v) -> put(k, v) } })

    /**
     * getItem's result sits under "data"; a missing, expired or unreadable entry still answers
     * with a data object whose "value" is JSON null.
     */
    private fun FakePage.value(key: String): JSONObject = kv("getItem", "key" to key).getJSONObject("data")

    /**
     * Reads the row through the DAO rather than the plugin, so tests can see encrypted text and
     * expired rows that getItem hides; runBlocking waits for the coroutine read.
     */
    private fun FakePage.row(key: String) = runBlocking { AppDatabase(activity).kvEntryDao().get(key) }

    /**
     * A failed call carries its text under error.message.
     */
    private fun JSONObject.errorMessage() = getJSONObject("error").getString("message")

    @Test
    fun storesPlainAndEncryptedValuesAndRemovesThem() {
        val page = FakePage()
        assertTrue(page.kv("setItem", "key" to "plain", "value" to "hello").getBoolean("success"))
        assertEquals("hello", page.value("plain").getString("value"))

        // With encrypt set, the stored row is flagged and its text must not contain the plain
        // value, yet getItem still returns the plain value.
        assertTrue(page.kv("setItem", "key" to "secret", "value" to "s3cret", "encrypt" to true).getBoolean("success"))
        val row = page.row("secret")!!
        assertTrue(row.encrypted)
        assertFalse(row.value.contains("s3cret"))
        assertEquals("s3cret", page.value("secret").getString("value"))

        assertTrue(page.kv("removeItem", "key" to "plain").getBoolean("success"))
        assertNull(page.row("plain"))
        // A removed key answers like an absent one: success with a null value, not an error.
        assertTrue(page.value("plain").isNull("value"))
        // clearAll removes encrypted rows too, not just the plain ones.
        assertTrue(page.kv("clearAll").getBoolean("success"))
        assertNull(page.row("secret"))
        page.close()
    }

    @Test
    fun expiredEntryReadsAsNullAndIsGoneAfterTheNextStart() {
        val page = FakePage()
        // past is 1,000 ms ago and future is 3,600,000 ms (one hour) ahead, so only "old" is
        // expired when read.
        val past = System.currentTimeMillis() - 1_000
        val future = System.currentTimeMillis() + 3_600_000
        page.kv("setItem", "key" to "old", "value" to "v", "expiresAt" to past)
        page.kv("setItem", "key" to "fresh", "value" to "w", "expiresAt" to future)
        val old = page.value("old")
        // "value" must be present and null, not missing; the message shows the whole answer if
        // not.
        assertTrue(old.toString(), old.has("value") && old.isNull("value"))
        assertEquals("w", page.value("fresh").getString("value"))
        // Reading an expired entry leaves its row in place; removal is left to start-up.
        assertNotNull(page.row("old"))

        // The next start: the process ends, then the application starts again.
        FirebaseApp.getInstance().delete()
        // The default FirebaseApp is deleted first so the restarted application sets Firebase up
        // from nothing, as after a real process end.
        page.activity.application.onCreate()
        val deadline = System.currentTimeMillis() + 10_000
        // Start-up cleanup runs in the background, so the row is polled every 20 ms for up to 10
        // seconds.
        while (page.row("old") != null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNull(page.row("old"))
        // Only expired rows go; the entry expiring in an hour stays.
        assertNotNull(page.row("fresh"))
        page.close()
    }

    @Test
    fun rejectsMissingArgumentsAndEncryptionWithoutAKeystore() {
        val page = FakePage()
        assertEquals("Key not provided", page.kv("getItem").errorMessage())
        assertEquals("Key not provided", page.kv("setItem", "value" to "v").errorMessage())
        // With a key but no value, setItem reports the value; every call missing its key reports
        // the key.
        assertEquals("Value not provided", page.kv("setItem", "key" to "k").errorMessage())
        assertEquals("Key not provided", page.kv("removeItem").errorMessage())

        // Stored while the provider is installed, so an encrypted row exists before its key
        // becomes unreachable.
        page.kv("setItem", "key" to "locked", "value" to "v", "encrypt" to true)
        // Without the provider, loading the crypto key fails for writes and reads alike.
        Security.removeProvider(AndroidKeyStoreStub.PROVIDER_NAME)
        try {
            val answer = page.kv("setItem", "key" to "k", "value" to "v", "encrypt" to true)
            assertFalse(answer.getBoolean("success"))
            assertEquals("Crypto key failed to load", answer.errorMessage())
            // A failed encrypted write stores no row at all.
            assertNull(page.row("k"))
            // An entry that can't be decrypted reads as null and is kept.
            assertTrue(page.value("locked").isNull("value"))
            assertNotNull(page.row("locked"))
        } finally {
            // Reinstalled in finally so a failing assertion doesn't leave the process without the
            // provider for later tests.
            AndroidKeyStoreStub.install()
        }
        page.close()
    }

    private companion object {
        const val PLUGIN = "FendatorKVStore"
    }
}
