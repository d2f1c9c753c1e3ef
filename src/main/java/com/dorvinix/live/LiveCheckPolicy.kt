/*
 * Runs a generate, review and speak flow for test replies. begin issues a generation ticket, and
 * receive stores a reply only if it carries that ticket, matches the product, revision and
 * question, is unexpired, and has a text whose SHA-256 matches. review must then confirm the reply
 * before requireSpeech releases it. invalidate, or a new begin, swaps the ticket and clears the
 * reply and review state, so late responses fail. Companion helpers check input text, check
 * returned MP3 bytes, and read a stream up to a limit while polling a cancellation callback.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * 测试回复的纯状态机。只接受当前代次请求的回复，
 * 回复经校验并确认后才可用于语音。
 */
class LiveCheckPolicy {
    /**
     * Replaced on every invalidate, so only the most recently issued ticket passes accepts.
     */
    private var generation: UUID = UUID.randomUUID()
    var reply: LiveCheckReply? = null
        private set
    var reviewed: Boolean = false
        private set

    /** 开始/放弃上一轮并返回新代次。调用者必须捕获该值发起请求。 */
    fun begin(): UUID {
        invalidate()
        return generation
    }

    /** 放弃旧网络请求；其稍后到达的旧响应将被拒绝。 */
    fun invalidate() { generation = UUID.randomUUID(); reply = null; reviewed = false }
    fun accepts(ticket: UUID): Boolean = ticket == generation

    /** 接受当前代次请求对应的回复。 */
    fun receive(
        ticket: UUID,
        value: LiveCheckReply,
        productId: String,
        revision: Int,
        question: String,
        now: Long,
    ) {
        // Each check throws IllegalArgumentException in order, and nothing is stored unless every
        // check passes.
        require(accepts(ticket)) { "这次请求已取消，请重新生成。" }
        require(
            value.id.isNotBlank() && value.productId == productId &&
                value.revision == revision && value.question == question
        ) { "回复与当前问题或商品不一致，请重新生成。" }
        require(value.text.isNotBlank() && value.text.length <= 1200 && value.expiresAt > now) {
            "回复已过期或内容不完整，请重新生成。"
        }
        // textSha256 must equal the lowercase hex from hash exactly, so an uppercase digest is
        // rejected.
        require(
            value.textSha256 == hash(value.text.toByteArray(Charsets.UTF_8))
        ) { "回复内容校验失败，请重新生成。" }
        reply = value
        // A newly stored reply always starts unconfirmed, so an earlier confirmation never carries
        // over.
        reviewed = false
    }

    /**
     * review(true) before any reply has arrived leaves reviewed false.
     */
    fun review(value: Boolean) { reviewed = value && reply != null }

    fun requireSpeech(now: Long, voiceId: String): LiveCheckReply {
        require(reviewed) { "请先完整阅读并确认回复。" }
        val current = requireNotNull(reply) { "请先生成并审核回复。" }
        // Expiry is checked again because time may have passed since receive.
        require(current.expiresAt > now) { "回复已过期，请重新生成并审核。" }
        require(voiceId.isNotBlank()) { "请先选择真实音色。" }
        return current
    }

    companion object {
        const val AUDIO_BYTES = 8 * 1024 * 1024
        fun mayEnter(
            sessionId: String,
            playbackAlive: Boolean,
            recovering: Boolean,
            otherAudio: Boolean,
        ): Boolean {
            // Entry is allowed only with a blank session id and no playback, recovery or other
            // audio active.
            return sessionId.isBlank() && !playbackAlive && !recovering && !otherAudio
        }

        fun validateQuestion(question: String, style: String) {
            require(!question.isBlank() && question.length <= 1000) { "请填写1–1000字的测试问题。" }
            require(style.length <= 1500) { "表达风格最多1500字。" }
        }

        /** 手动输入禁用词时，条数、长度和控制字符均在本机校验。 */
        fun parseForbiddenWords(text: String): List<String> {
            require(text.length <= 16 * 1024) { "禁用词输入过长，请整理后重试。" }
            // Splits on CRLF or any single line break, then trims and drops empty lines, so "
            // a\r\n\r\nb " gives [a, b].
            val parsed = text
                .split(Regex("\\r\\n|[\\n\\r\\u0085\\u2028\\u2029]"))
                .map(String::trim)
                .filter(String::isNotEmpty)
            validateForbiddenWords(parsed)
            return parsed
        }

        fun validateForbiddenWords(words: List<String>) {
            require(words.size <= 100) { "禁用词最多100条。" }
            words.forEach {
                require(
                    it.isNotBlank() && it.length <= 80 &&
                        it.none { ch ->
                            ch.code <= 0x08 || ch.code in 0x0B..0x0C ||
                                ch.code in 0x0E..0x1F || ch.code == 0x7F ||
                                ch == '\r' || ch == '\n'
                        }
                ) { "每条禁用词最多80个字符，且不能包含不支持的控制字符。" }
            }
        }

        fun validateAudio(
            bytes: ByteArray,
            type: String,
            expectedHash: String,
            replyId: String,
            expectedReplyId: String,
        ) {
            // Only the media type before any ';' parameter is compared, ignoring case.
            require(type.substringBefore(';').trim()
                .equals("audio/mpeg", ignoreCase = true)) { "服务没有返回MP3音频。" }
            // The 3-byte minimum keeps the header index checks below in bounds.
            require(bytes.size in 3..AUDIO_BYTES) { "语音为空或超过8 MiB。" }
            // ID3 标签头或 MPEG 帧同步字
            require((
                bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() &&
                    bytes[2] == '3'.code.toByte()
                ) || (
                (bytes[0].toInt() and 0xFF) == 0xFF && (bytes[1].toInt() and 0xE0) == 0xE0
                )) { "语音文件格式无法识别。" }
            // expectedHash must be exactly 64 hex digits and is compared to hash(bytes) ignoring
            // case.
            require(
                replyId == expectedReplyId && Regex("[a-fA-F0-9]{64}").matches(expectedHash) &&
                    hash(bytes).equals(expectedHash, true)
            ) { "语音与本次回复校验不一致。" }
        }

        fun hash(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                // 小写十六进制哈希
                .joinToString("") { "%02x".format(Locale.ROOT, it) }

        @Throws(IOException::class)
        fun readBounded(
            input: InputStream,
            limit: Int,
            cancelled: () -> Boolean,
        ): ByteArray {
            val collected = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (!cancelled()) {
                val read = input.read(buffer)
                // read 返回后先检查取消，
                // 避免已取消请求的 EOF 被当作完成回复继续处理。
                if (cancelled()) throw InterruptedIOException("请求已取消")
                if (read >= 0) {
                    // A zero-length read shows no progress, so a single-byte read decides between
                    // end of stream and more data.
                    if (read == 0) {
                        val extra = input.read()
                        if (cancelled()) throw InterruptedIOException("请求已取消")
                        if (extra < 0) return collected.toByteArray()
                        if (collected.size() >= limit) throw IllegalArgumentException("服务响应超过读取限额。")
                        collected.write(extra)
                    } else {
                        // With limit 10, 8 bytes collected and read 3, the total is 11 > 10, so
                        // this fails before writing.
                        require(collected.size().toLong() + read <= limit) { "服务响应超过读取限额。" }
                        collected.write(buffer, 0, read)
                    }
                    continue
                }
                return collected.toByteArray()
            }
            // Reached only when cancelled() is already true before a read starts.
            throw InterruptedIOException("请求已取消")
        }
    }
}
