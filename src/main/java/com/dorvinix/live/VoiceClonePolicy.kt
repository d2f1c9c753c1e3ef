/*
 * Validates a voice sample as a strict mono WAV and computes its SHA-256, alongside format checks
 * for request fields. The file and byte-array entry points both feed the stream inspector, which
 * walks RIFF chunks strictly within the declared size and hashes every byte, skipped ones
 * included. The check callback runs around each blocking read, so a caller can abort by throwing
 * from it.
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object VoiceClonePolicy {
    const val CONTRACT = 1
    const val CONSENT_VERSION = "kirin-cloud-clone-consent-v1"
    const val CONSENT_PURPOSE = "upload_clone_and_current_customer_livestream"
    const val MAX_SAMPLE_BYTES = 20_000_000L
    val requestId = Regex("[A-Za-z0-9][A-Za-z0-9_-]{7,79}")
    val hash = Regex("[0-9a-f]{64}")
    /**
     * Twenty or sixty-four lowercase hex digits; uppercase is rejected.
     */
    fun namespace(value: String) = Regex("(?:[0-9a-f]{20}|[0-9a-f]{64})").matches(value)
    /**
     * Only the lowercase canonical form passes, because the text must survive parsing and printing
     * unchanged.
     */
    fun uuid(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
    fun inspect(bytes: ByteArray) = ByteArrayInputStream(bytes).use { inspect(it, bytes.size.toLong()) }
    fun inspect(file: File, check: () -> Unit = {}): VoiceCloneSample {
        // The length is compared before and after reading, so a file that changes during
        // inspection fails as draft_unavailable.
        check(); val size = file.length(); val sample = FileInputStream(file).use { inspect(it, size, check) }; check()
        if (file.length() != size) throw VoiceCloneException("draft_unavailable"); return sample
    }

    private fun invalid(value: Boolean) { if (!value) throw VoiceCloneException("invalid_sample") }
    private fun tag(bytes: ByteArray, offset: Int, label: String) = label.indices.all { bytes[offset + it].toInt() == label[it].code }
    private fun u16(bytes: ByteArray, offset: Int) = (bytes[offset].toInt() and 255) or ((bytes[offset + 1].toInt() and 255) shl 8)
    /**
     * Little-endian and unsigned: bytes 16, 0, 0, 0 give 16, and bytes 0, 0, 1, 0 give 65536.
     */
    private fun u32(bytes: ByteArray, offset: Int) = u16(bytes, offset).toLong() or (u16(bytes, offset + 2).toLong() shl 16)

    // Accepts only a mono 16-bit PCM WAV at 16 or 24 kHz lasting 10 to 300 seconds, hashing every byte read.
    fun inspect(input: InputStream, size: Long, check: () -> Unit = {}): VoiceCloneSample {
        // 44 bytes is the smallest layout: 12 RIFF bytes, an 8-byte header with a 16-byte fmt
        // body, and an 8-byte data header.
        invalid(size in 44..MAX_SAMPLE_BYTES)
        var consumed = 0L
        val hasher = MessageDigest.getInstance("SHA-256")

        fun read(length: Int): ByteArray {
            invalid(length >= 0 && length <= size - consumed)
            val bytes = ByteArray(length)
            var total = 0
            while (total < bytes.size) {
                check()
                val count = input.read(bytes, total, bytes.size - total)
                check()
                invalid(count >= 0)
                // A zero-count read falls back to a single-byte read, so the loop either
                // progresses or fails at end of stream.
                if (count == 0) {
                    val byte = input.read(); check(); invalid(byte >= 0); bytes[total] = byte.toByte(); total += 1
                } else total += count
            }
            consumed += length
            hasher.update(bytes)
            return bytes
        }

        // Skipped bytes are read in 8 KiB pieces, so they are still hashed and stay bounded by the
        // remaining size.
        fun skip(length: Long) {
            var remaining = length
            while (remaining > 0) { val part = minOf(remaining, 8192L).toInt(); read(part); remaining -= part }
        }

        val header = read(12)
        // The RIFF size field excludes its first 8 bytes, so a 44-byte file must declare 36.
        invalid(tag(header, 0, "RIFF") && tag(header, 8, "WAVE") && u32(header, 4) == size - 8)
        var rate: Int? = null
        var dataSize: Long? = null
        while (consumed < size) {
            invalid(size - consumed >= 8)
            val chunkHeader = read(8)
            val length = u32(chunkHeader, 4)
            // The chunk plus its pad byte must fit: with 5 bytes left, an odd length of 5 needs 6
            // and fails.
            invalid(length <= size - consumed && (length + length % 2) <= size - consumed)
            when {
                tag(chunkHeader, 0, "fmt ") -> {
                    // fmt must appear once, before data, with a 16- or 18-byte body.
                    invalid(rate == null && dataSize == null && length in listOf(16L, 18L))
                    val format = read(length.toInt())
                    val chunkRate = u32(format, 4)
                    // Requires PCM, one channel, a byte rate of the sample rate times 2 (48000 at
                    // 24 kHz), block align 2 and 16 bits; an 18-byte body must have a zero
                    // extension size.
                    invalid(u16(format, 0) == 1 && u16(format, 2) == 1 && chunkRate in listOf(16000L, 24000L) &&
                        u32(format, 8) == chunkRate * 2 && u16(format, 12) == 2 && u16(format, 14) == 16 &&
                        (length != 18L || u16(format, 16) == 0)
                    )
                    rate = chunkRate.toInt()
                }
                tag(chunkHeader, 0, "data") -> {
                    invalid(rate != null && dataSize == null && length > 0 && length % 2 == 0L)
                    dataSize = length
                    skip(length)
                }
                else -> skip(length)
            }
            if (length % 2 == 1L) read(1)
        }
        // The stream must end exactly at the declared size.
        check(); invalid(input.read() == -1); check()
        invalid(rate != null && dataSize != null)
        val sampleRate = rate!!
        val samples = dataSize!! / 2
        // At 16 kHz this allows 160000 to 4800000 samples, which is 320000 to 9600000 data bytes.
        invalid(!(samples > (sampleRate.toLong()) * 300 || samples < sampleRate.toLong() * 10))
        return VoiceCloneSample(size, hasher.digest().joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 255) }, sampleRate, samples)
    }
}
