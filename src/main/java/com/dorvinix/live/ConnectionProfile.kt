/*
 * Derives a 20-character hex namespace from endpoint and token, so equal credentials always map to
 * the same identifier.
 */
package com.dorvinix.live

import java.security.MessageDigest
import java.util.Locale

class ConnectionProfile(val endpoint: String, val token: String) {
    // First 10 bytes of SHA-256("endpoint:token") as lowercase hex.
    val namespace: String = MessageDigest.getInstance("SHA-256").digest("$endpoint:$token".toByteArray())
        .take(10).joinToString("") { "%02x".format(Locale.ROOT, it) }
}
