/*
 * Shared validators for release parsing. Each helper either returns a value in the strict accepted
 * form or throws ReleaseValidationException with a short code.
 */
@file:JvmName("ReleaseVerifierKt")

package com.dorvinix.live.update

import java.security.MessageDigest
import java.util.Base64

fun bad(code: String): Nothing = throw ReleaseValidationException(code)

/**
 * Produces lowercase hex, which is the form hash accepts and checkpoints compare.
 */
fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun hash(value: Any?): String = (value as? String)
    ?.takeIf { it.matches("[a-f0-9]{64}".toRegex()) }
    ?: bad("invalid_sha256")

/**
 * Only Long values are accepted, and they are capped at MAX_SAFE_INTEGER even when max is higher.
 */
fun integer(value: Any?, min: Long, max: Long): Long = (value as? Long)
    ?.takeIf { it in min..max && it <= ReleaseLimits.MAX_SAFE_INTEGER }
    ?: bad("invalid_integer")

/**
 * Rejects unpaired surrogates: a high surrogate at the end of the string fails, and so does a low
 * surrogate with no high surrogate before it.
 */
fun wellFormed(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val current = value[index]
        if (Character.isHighSurrogate(current)) {
            if (index + 1 == value.length || !Character.isLowSurrogate(value[index + 1])) {
                return false
            }
            index += 2
        } else if (Character.isLowSurrogate(current)) {
            return false
        } else {
            index += 1
        }
    }
    return true
}

fun text(value: Any?, min: Int, max: Int): String = (value as? String)
    ?.takeIf { wellFormed(it) && it.length in min..max && it.none { ch -> ch.code < 0x20 || ch.code == 0x7f } }
    ?: bad("invalid_text")

fun b64(value: Any?, max: Int): ByteArray {
    val encoded = value as? String ?: bad("invalid_encoding")
    // Bounds the unpadded length; with max 80, at most (320+2)/3 = 107 characters are allowed.
    if (encoded.length > (max * 4 + 2) / 3 || !encoded.matches("[A-Za-z0-9_-]+".toRegex())) {
        bad("invalid_encoding")
    }
    val decoded = try {
        Base64.getUrlDecoder().decode(encoded)
    } catch (_: Exception) {
        bad("invalid_encoding")
    }
    // Re-encoding must reproduce the input, which rejects nonzero trailing bits and any other
    // non-canonical form.
    if (decoded.size > max || Base64.getUrlEncoder().withoutPadding()
            .encodeToString(decoded) != encoded
    ) {
        bad("invalid_encoding")
    }
    return decoded
}
