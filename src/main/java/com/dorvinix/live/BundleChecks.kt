/*
 * Stateless validators for bundle fields: lowercase UUIDs, SHA-256 hex digests, playback rates
 * from 0.75 to 1.25, voice names, job audio paths and counters from 1 up to 2^53 − 1.
 */
package com.dorvinix.live

import java.security.MessageDigest
import kotlin.math.abs

internal object BundleChecks {
    const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L
    const val MAX_AUDIO_BYTES = 8_388_608

    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val hash = Regex("[0-9a-f]{64}")

    fun id(v: String) = v.matches(uuid)
    fun digest(v: String) = v.matches(hash)
    fun rate(v: Double) = abs(v) <= Double.MAX_VALUE && v in 0.75..1.25

    /**
     * Fails on a low surrogate with no high surrogate before it, and on a high surrogate that is
     * last or is not followed by a low one.
     */
    fun wellFormed(v: String): Boolean {
        var i = 0
        while (i < v.length) {
            val c = v[i++]
            if (c.isHighSurrogate()) {
                if (i == v.length || !v[i++].isLowSurrogate()) return false
            } else if (c.isLowSurrogate()) return false
        }
        return true
    }

    fun voice(v: String) = v.length in 1..150 && v.isNotBlank() &&
        v.none { it.code < 32 || it.code == 127 } && wellFormed(v)

    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * Only "/v1/jobs/<uuid>/audio/<assetId>" passes: the leading slash gives an empty first part,
     * for six parts in all.
     */
    fun path(v: String, assetId: String) = v.split('/').let { parts ->
        parts.size == 6 && parts[0].isEmpty() && parts[1] == "v1" && parts[2] == "jobs" &&
            id(parts[3]) && parts[4] == "audio" && parts[5] == assetId
    } && id(assetId)

    fun positive(v: Long) = v in 1L..MAX_SAFE_INTEGER
}
