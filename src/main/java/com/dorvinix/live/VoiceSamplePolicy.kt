/*
 * Validates voice sample input for a local sample library: names, per-customer scope keys, and WAV
 * files limited to mono PCM16 at 16000 or 24000 Hz lasting 3–10 seconds. readBounded caps stream
 * reads at the same 1 MiB default that inspect enforces. fromPCM writes the 44-byte header layout
 * that inspect parses. Every rejection is raised by require as IllegalArgumentException carrying a
 * user-facing message.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale

object VoiceSamplePolicy {
    const val CONSENT_VERSION = "voice-sample-consent-v1"
    const val CONSENT =
        "我确认这是我本人的声音，或已获得声音本人明确授权，可在当前客户的本机样本库保存和试听。" +
            "此确认不授权上传、克隆或用于其他客户。"
    const val MAX_BYTES = 1024 * 1024
    const val MAX_SAMPLES = 20

    fun validateName(name: String): String {
        val normalized = name.trim()
        // Length counts UTF-16 units after trimming; any character below 0x20 is rejected, so tabs
        // and newlines inside the name fail.
        require(normalized.length in 1..80 && normalized.none { it.code < 0x20 }) {
            "样本名称须为1–80字，不能含控制字符。"
        }
        return normalized
    }

    fun scope(endpoint: String, token: String): String {
        // Either blank value yields the fixed "offline" key; otherwise the key is the 64-character
        // lowercase hex SHA-256 of "endpoint:token", so the token itself is never returned.
        if (endpoint.isBlank() || token.isBlank()) return "offline"
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest("$endpoint:$token".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    fun customerScope(endpoint: String, account: CreditInstanceAccount): String {
        val endpointScope = Catalog.validateEndpoint(endpoint, false)
        // Its return value is not used.
        CreditRedemptionModels.id(account.tenantInstanceId)
        // tenantId must be 1–48 characters starting with a lowercase letter, and only the owner or
        // operator role passes.
        require(
            account.tenantId.matches(Regex("[a-z][a-z0-9_-]{0,47}")) &&
                account.role in setOf("owner", "operator"),
        )
        return ServiceToolsModels.sha(SceneProtocolCanonical.encode(listOf(
            "kirin-local-voice-sample-customer-v2",
            endpointScope,
            account.tenantId,
            account.tenantInstanceId,
        )).toByteArray(Charsets.UTF_8))
    }

    fun checkedCustomerScope(
        endpoint: String,
        previous: CreditInstanceAccount?,
        previousScope: String,
        observed: CreditInstanceAccount,
    ): String {
        // Computed before the comparison so the observed account is checked even on the first
        // call, when previous is null and any scope is accepted.
        val scope = customerScope(endpoint, observed)
        require(previous == null || (previous == observed && previousScope == scope)) {
            "客户身份已变化。"
        }
        return scope
    }

    fun inspect(bytes: ByteArray): SampleAudioInfo {
        require(bytes.size <= MAX_BYTES) { "音频不能超过1 MiB。" }
        require(bytes.size >= 44) { "WAV结构不完整或声明长度不一致。" }
        // The RIFF size field must equal the total length minus 8, so truncated files or files
        // with extra bytes fail here.
        require(
            tagAt(bytes, 0, "RIFF") && tagAt(bytes, 8, "WAVE") &&
                dwordAt(bytes, 4) == bytes.size.toLong() - 8,
        ) { "WAV结构不完整或声明长度不一致。" }
        var offset = 12
        var rate: Int? = null
        var dataBytes: Int? = null
        while (offset < bytes.size) {
            require(bytes.size - offset >= 8) { "WAV结构不完整或声明长度不一致。" }
            val size = dwordAt(bytes, offset + 4)
            val content = offset + 8
            require(size <= bytes.size - content) { "WAV结构不完整或声明长度不一致。" }
            when {
                tagAt(bytes, offset, "fmt ") -> {
                    // fmt must appear once and before data; an 18-byte chunk is accepted only if
                    // its extra-size word is zero.
                    require(rate == null && dataBytes == null && size in listOf(16L, 18L)) {
                        "WAV结构不完整或声明长度不一致。"
                    }
                    val candidate = dwordAt(bytes, content + 4)
                    // Offsets from the chunk start: format tag 1 (PCM), channels at +10, byte rate
                    // at +16 equal to rate × 2 (e.g. 32000 for 16000 Hz), block align 2 at +20,
                    // and 16 bits at +22.
                    require(wordAt(bytes, content) == 1 && wordAt(bytes, offset + 10) == 1 &&
                        candidate in listOf(16_000L, 24_000L) &&
                        wordAt(bytes, offset + 22) == 16 &&
                        wordAt(bytes, offset + 20) == 2 &&
                        dwordAt(bytes, offset + 16) == candidate * 2) {
                        "仅支持WAV PCM16、单声道、16000或24000 Hz；不会自动转码。"
                    }
                    require(size == 16L || wordAt(bytes, offset + 24) == 0) {
                        "仅支持WAV PCM16、单声道、16000或24000 Hz；不会自动转码。"
                    }
                    rate = candidate.toInt()
                }
                tagAt(bytes, offset, "data") -> {
                    require(rate != null && dataBytes == null && size > 0 && size % 2 == 0L) {
                        "WAV结构不完整或声明长度不一致。"
                    }
                    dataBytes = size.toInt()
                }
            }
            // An odd-sized chunk is followed by a pad byte, so size 3 advances 4; chunks that are
            // neither fmt nor data are skipped this way.
            val padded = size + size % 2
            require(padded <= bytes.size - content) { "WAV结构不完整或声明长度不一致。" }
            offset = content + padded.toInt()
        }
        // Requiring offset to land exactly on the end rejects trailing bytes.
        require(rate != null && dataBytes != null && offset == bytes.size) {
            "WAV结构不完整或声明长度不一致。"
        }
        val frames = dataBytes / 2
        // At 16000 Hz, 48000–160000 frames pass, which is 96000–320000 data bytes.
        require(frames <= rate * 10 && rate * 3 <= frames) {
            "声音样本必须为3–10秒，按实际PCM帧数校验。"
        }
        return SampleAudioInfo(rate, frames, bytes.size)
    }

    private fun tagAt(bytes: ByteArray, offset: Int, tag: String) =
        bytes.copyOfRange(offset, offset + 4).contentEquals(tag.toByteArray(Charsets.US_ASCII))

    private fun wordAt(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    private fun dwordAt(bytes: ByteArray, offset: Int): Long =
        wordAt(bytes, offset).toLong() or (wordAt(bytes, offset + 2).toLong() shl 16)

    @Throws(IOException::class)
    fun readBounded(input: InputStream, limit: Int = MAX_BYTES): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-length read falls back to a single-byte read, which blocks until data or end
            // of stream, so the loop still advances or ends.
            if (read == 0) {
                val next = input.read()
                if (next < 0) break
                require(output.size() < limit) { "文件超过读取限额，未导入。" }
                output.write(next)
                continue
            }
            // Exactly limit bytes are accepted; one more byte throws.
            require(output.size() + read <= limit) { "文件超过读取限额，未导入。" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    fun fromPCM(pcm: ByteArray, rate: Int = 16_000): ByteArray {
        // rate * 20 bytes is 10 seconds of 16-bit mono audio.
        require(pcm.size <= rate * 20 && pcm.size % 2 == 0 && rate in listOf(16_000, 24_000))
        // The RIFF size 36 + pcm.size equals the total length minus 8, matching inspect; the
        // result passes inspect only if the PCM lasts 3–10 seconds.
        return ByteBuffer.allocate(44 + pcm.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size)
            .put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16).put("data".toByteArray())
            .putInt(pcm.size).put(pcm).array()
    }
}
