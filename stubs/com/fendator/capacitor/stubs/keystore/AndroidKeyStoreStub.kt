// Stand-in for the device's Android keystore (the "AndroidKeyStore" JCA provider): a small working
// replacement, for the JVM, of the members this app calls. Secret keys live in memory only, for the
// life of the process. Tests and the start example call install(); the app never does.
package com.fendator.capacitor.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub {
    const val PROVIDER_NAME = "AndroidKeyStore"
    private const val DEFAULT_AES_KEY_SIZE = 256

    private class StoredKey(val key: SecretKey, val created: Date)

    /** Shared by every KeyStore instance of the provider, like the device's keystore. */
    private val keys = ConcurrentHashMap<String, StoredKey>()

    /**
     * Adds the provider once. A provider of the same name loaded by another class loader (an
     * earlier Robolectric sandbox, say) is replaced, so the classes it uses match the caller's.
     */
    @Synchronized
    fun install() {
        val installed = Security.getProvider(PROVIDER_NAME)
        if (installed is StubProvider) return
        if (installed != null) Security.removeProvider(PROVIDER_NAME)
        Security.addProvider(StubProvider())
    }

    @Suppress("DEPRECATION")
    class StubProvider : Provider(PROVIDER_NAME, 1.0, "In-memory stand-in for the Android keystore") {
        init {
            put("KeyStore.$PROVIDER_NAME", InMemoryKeyStoreSpi::class.java.name)
            put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
        }
    }

    /** Holds secret keys only; there are no certificates and no password protection. */
    class InMemoryKeyStoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IOException("$PROVIDER_NAME is loaded with null, not a stream")
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("$PROVIDER_NAME cannot be stored to a stream")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            if (entry !is KeyStore.SecretKeyEntry) throw KeyStoreException("Only secret key entries are supported")
            keys[alias] = StoredKey(entry.secretKey, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("Only secret keys are supported")
            keys[alias] = StoredKey(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw KeyStoreException("Encoded keys are not supported")
        }

        /**
         * Android's keystore accepts trusted certificate entries; this stub throws.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw KeyStoreException("Certificates are not supported")
        }

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineSize(): Int = keys.size

        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /**
     * Generates an AES key for the alias and size of a KeyGenParameterSpec and stores it under
     * that alias, as the device's keystore does.
     */
    class AesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("A KeyGenParameterSpec is required")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("A KeyGenParameterSpec is required")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val keySize = if (spec.keySize > 0) spec.keySize else DEFAULT_AES_KEY_SIZE
            // The spec's purposes, block modes and paddings are ignored and the key is a plain JVM
            // AES key, so any cipher mode works and getEncoded returns its bytes; on a device the
            // keystore enforces the spec and getEncoded returns null.
            val generator = KeyGenerator.getInstance("AES")
            if (random != null) generator.init(keySize, random) else generator.init(keySize)
            val key = generator.generateKey()
            keys[spec.keystoreAlias] = StoredKey(key, Date())
            return key
        }
    }
}
