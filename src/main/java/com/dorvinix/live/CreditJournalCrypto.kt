/*
 * Encrypts journal bytes with AES-GCM and binds each blob to a scope string passed as associated
 * data. It also derives lowercase hex HMAC-SHA256 fingerprints of codes and tokens. Both key
 * suppliers are called on every operation, so a changed key applies from the next call. Bytes from
 * seal are exactly what open expects under the same scope.
 */
package com.dorvinix.live

import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class CreditJournalCrypto(
    private val encryptionKey: () -> SecretKey,
    private val fingerprintKey: () -> SecretKey,
) {
    // Output layout: 12-byte IV followed by the ciphertext and its 16-byte GCM tag.
    fun seal(scope: String, plain: ByteArray): ByteArray {
        // The cipher makes its own IV at init, and the check rejects any IV that isn't 12 bytes,
        // since open reads exactly 12.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        val iv = cipher.iv
        creditRequire(iv.size == 12, "credit_journal_crypto")
        // Opening under a different scope makes tag verification fail.
        cipher.updateAAD(scope.toByteArray(Charsets.US_ASCII))
        val ciphertext = cipher.doFinal(plain)
        return iv + ciphertext
    }

    fun open(
        scope: String,
        bytes: ByteArray,
        limit: Int = 65536,
    ): ByteArray {
        // 28 bytes is the smallest valid input: a 12-byte IV plus a 16-byte tag around empty
        // plaintext.
        creditRequire(
            limit in 65536..1048576 &&
                bytes.size in 28..limit,
            "credit_journal_invalid",
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            encryptionKey(),
            GCMParameterSpec(
                128,
                bytes.copyOfRange(0, 12),
            ),
        )
        cipher.updateAAD(scope.toByteArray(Charsets.US_ASCII))
        // Throws if the tag check fails because of a wrong key, a wrong scope or altered bytes.
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }

    fun fingerprint(scope: String, code: CreditCode): String =
        code.withBytes { raw ->
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(fingerprintKey())
            mac.update(scope.toByteArray(Charsets.US_ASCII))
            // The zero separator keeps scope "ab" with code "c" distinct from scope "a" with code
            // "bc".
            mac.update(0)
            mac.doFinal(raw).joinToString("") { "%02x".format(Locale.ROOT, it) }
        }

    fun tokenBinding(scope: String, token: String): String {
        require(token.isNotEmpty())
        val raw = token.toByteArray(Charsets.UTF_8)
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(fingerprintKey())
            mac.update(scope.toByteArray(Charsets.UTF_8))
            mac.update(0)
            mac.doFinal(raw).joinToString("") { "%02x".format(Locale.ROOT, it) }
        } finally {
            // Wipes the token's byte copy even when the MAC step throws.
            raw.fill(0)
        }
    }

}
