/*
 * Unlike the real AndroidKeyStore, whose secret keys return null from getEncoded and whose specs
 * restrict purposes, block modes and paddings, these keys are plain SecretKeySpec values with
 * readable bytes, and no spec restriction is enforced.
 */
package com.dorvinix.live.stub

// Stands in for the device keystore, the "AndroidKeyStore" JCA provider, which Robolectric lacks.
// Keys live in memory only: KeyGenerator (AES, HmacSHA256) made with a KeyGenParameterSpec stores
// a plain SecretKeySpec under the spec's alias, and KeyStore.getInstance("AndroidKeyStore") after
// load(null) finds, lists and deletes them. The JDK's Cipher and Mac accept the keys.

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Replaces any earlier stand-in with a fresh one holding no keys. */
    fun install() {
        Security.removeProvider(NAME)
        Security.insertProviderAt(StandInProvider(ConcurrentHashMap()), 1)
    }

    private class StandInProvider(keys: MutableMap<String, Key>) : Provider(NAME, "1.0", "in-memory AndroidKeyStore stand-in") {
        init {
            putService(Made(this, "KeyStore", NAME) { Store(keys) })
            putService(Made(this, "KeyGenerator", "AES") { Generator(keys, "AES", 256) })
            putService(Made(this, "KeyGenerator", "HmacSHA256") { Generator(keys, "HmacSHA256", 256) })
        }
    }

    // Builds the SPI directly, so no class lookup by name crosses class loaders.
    private class Made(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(provider, type, algorithm, Made::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Generator(private val keys: MutableMap<String, Key>, private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            // With no size in the spec, AES keys here get 256 bits, while the real AndroidKeyStore
            // defaults AES to 128.
            val bits = spec.keySize.takeIf { it > 0 } ?: defaultBits
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    private class Store(private val keys: MutableMap<String, Key>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
    }
}
