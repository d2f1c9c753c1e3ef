/*
 * Manages two Android Keystore secret keys, an AES-GCM key and an HMAC-SHA256 key, whose aliases
 * come from prefix, and wraps them in a CreditJournalCrypto. createBeforeFirstRecord generates
 * only the aliases that are missing and then loads both, while existing only loads them and throws
 * when either is absent. Every method holds one lock in the companion object, shared by all
 * instances, so creating and loading keys are serialized within the process.
 */
package com.dorvinix.live

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class RehearsalOwnedKeys(
    private val prefix: String = "kirin_rehearsal_owned_v4",
) {
    private val aes = "${prefix}_aes"
    private val hmac = "${prefix}_hmac"
    /**
     * Loads a fresh AndroidKeyStore on each call; load(null) is how this provider is initialized.
     */
    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * True when either alias exists, so a pair with only one key created also counts.
     */
    fun anyPresent(): Boolean = synchronized(lock) {
        store().run { containsAlias(aes) || containsAlias(hmac) }
    }
    private fun key(store: KeyStore, alias: String): SecretKey =
        store.getKey(alias, null) as? SecretKey
            ?: throw IllegalStateException("identity_key_unavailable")
    fun existing(): CreditJournalCrypto = synchronized(lock) {
        val store = store()
        val encrypt = key(store, aes)
        val mac = key(store, hmac)
        CreditJournalCrypto({ encrypt }, { mac })
    }
    fun createBeforeFirstRecord(): CreditJournalCrypto = synchronized(lock) {
        val store = store()
        if (!store.containsAlias(aes)) KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        ).apply {
            init(KeyGenParameterSpec.Builder(
                aes,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
            generateKey()
        }
        if (!store.containsAlias(hmac)) KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
            "AndroidKeyStore",
        ).apply {
            init(KeyGenParameterSpec.Builder(
                hmac,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            ).setDigests(KeyProperties.DIGEST_SHA256)
                .build())
            generateKey()
        }
        // Loads both keys through existing, so the result equals what a later existing() call
        // returns.
        existing()
    }
    companion object { private val lock = Any() }
}
