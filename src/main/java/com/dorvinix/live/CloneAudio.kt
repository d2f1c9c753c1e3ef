/*
 * Immutable value describing stored audio: path, expiry, byte length and SHA-256.
 */
package com.dorvinix.live

data class CloneAudio(val path: String, val expiresAt: Long, val byteLength: Int, val sha256: String)
