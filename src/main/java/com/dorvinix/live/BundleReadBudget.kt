/*
 * Reads a response stream into memory under a per-lane byte cap and closes the stream afterwards.
 * The caller's checkCurrent runs before and after every read, so throwing from it aborts a stale
 * request. A declared length is checked against the cap first and against the bytes read at the
 * end.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.InputStream

object BundleReadBudget {
    const val METADATA = 256 * 1024
    const val POPUP = 512 * 1024
    const val SESSION = 4 * 1024 * 1024
    const val AUDIO = 8 * 1024 * 1024
    const val ERROR = 16 * 1024

    enum class Lane(val maxBytes: Int) {
        METADATA(256 * 1024),
        POPUP(512 * 1024),
        SESSION(4 * 1024 * 1024),
        AUDIO(8 * 1024 * 1024),
        ERROR(16 * 1024),
    }

    /** Read up to the lane budget plus one byte. The extra byte lets an
     *  over-budget body be rejected instead of allowing memory to grow. */
    fun read(
        input: InputStream,
        lane: Lane,
        declaredLength: Long? = null,
        checkCurrent: () -> Unit = {},
    ): ByteArray = input.use { source ->
        checkCurrent()
        declaredLength?.let {
            require(it in 0..lane.maxBytes.toLong()) { "response_too_large" }
        }
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (true) {
            checkCurrent()
            // Asks for at most the remaining budget plus one. For example, with 262140 of the
            // 262144 METADATA bytes read, at most 5 bytes are requested, and 5 would reach 262145
            // and fail the check below.
            val read = source.read(chunk, 0,
                minOf(chunk.size, lane.maxBytes - output.size() + 1))
            checkCurrent()
            if (read < 0) break
            // A zero-length read falls back to a blocking single-byte read, so the loop always
            // makes progress or ends.
            if (read == 0) {
                val next = source.read()
                checkCurrent()
                if (next < 0) break
                output.write(next)
            } else {
                output.write(chunk, 0, read)
            }
            require(output.size() <= lane.maxBytes) { "response_too_large" }
        }
        // A stream that ends early or runs longer than its declared length is rejected, even when
        // it is within the cap.
        declaredLength?.let {
            require(output.size().toLong() == it) { "response_length_mismatch" }
        }
        output.toByteArray()
    }
}
