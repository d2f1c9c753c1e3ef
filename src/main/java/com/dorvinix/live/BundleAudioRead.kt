/*
 * Checks response headers for MP3 audio, then copies exactly the expected byte count from input to
 * output. copy calls current before and after each read so the caller can abort, and it fails on a
 * zero-length read, on extra data or on a short total.
 */
package com.dorvinix.live

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object BundleAudioRead {
    fun headers(
        code: Int,
        type: String?,
        encoding: String?,
        declared: Long,
        expected: Int,
    ) {
        require(expected in 1..BundleChecks.MAX_AUDIO_BYTES)
        require(code == 200)
        require(type?.trim()?.lowercase() == "audio/mpeg")
        require(encoding.isNullOrBlank() || encoding.equals("identity", true))
        require(declared == -1L || declared == expected.toLong())
    }

    @Throws(IOException::class)
    fun copy(
        input: InputStream,
        output: OutputStream,
        expected: Int,
        current: () -> Unit,
    ) {
        require(expected in 1..BundleChecks.MAX_AUDIO_BYTES)
        val buffer = ByteArray(8_192)
        var total = 0
        while (true) {
            current()
            // Requests at most one byte past expected, so a longer source is caught by
            // audio_too_large; with expected 100 and total 0 it asks for 101.
            val count = input.read(buffer, 0, minOf(buffer.size, expected - total + 1))
            current()
            if (count < 0) break
            require(count > 0) { "audio_read_stalled" }
            total += count
            require(total <= expected) { "audio_too_large" }
            output.write(buffer, 0, count)
        }
        require(total == expected) { "audio_length_mismatch" }
    }
}
