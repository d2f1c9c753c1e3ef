/*
 * Sends authenticated HTTP requests to a filler-phrase service and returns either a JSON body or
 * an MP3 clip checked against its cue. Every request carries a ticket taken from a
 * SpeechRequestGate. transfer re-checks that ticket before and after each blocking step and
 * registers a hook that tears the connection down, so a request whose ticket is no longer current
 * stops without delivering anything. json restricts path and method to a fixed set of routes
 * before calling transfer. audio calls transfer, then writes the verified bytes to a temporary
 * file and renames it to an .mp3.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicReference

/**
 * The open function builds the connection, and the default casts openConnection's result, so a
 * non-HTTP URL fails there.
 */
internal class FillerApi(
    endpoint: String,
    private val token: String,
    debug: Boolean,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    private val base = Catalog.validateEndpoint(endpoint, debug)
    private val gate = SpeechRequestGate()
    fun capture() = FillerRequestTicket(gate.capture())
    fun isCurrent(ticket: FillerRequestTicket): Boolean = gate.generationMatches(ticket.transport)
    fun cancel() = gate.cancelAll()

    // Throws InterruptedIOException once the ticket stops matching the gate's generation, so no
    // result is handed over after cancellation.
    private fun requireDelivery(ticket: FillerRequestTicket) {
        if (!isCurrent(ticket)) {
            throw InterruptedIOException("短语请求已取消，未交付结果。")
        }
    }

    // A null stream yields an empty array. Each read asks for at most limit minus the current size
    // plus one bytes. With limit 10 and 8 bytes already read, it asks for 3, and if all 3 arrive
    // the size of 11 exceeds the limit and it throws.
    private fun readBounded(input: InputStream?, limit: Int, ticket: FillerRequestTicket): ByteArray {
        val source = input ?: return ByteArray(0)
        source.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                // The ticket is checked around every blocking read so a cancelled request stops
                // between chunks.
                requireDelivery(ticket)
                // Reads at most one byte past the limit so an oversized body is detected.
                val read = stream.read(buffer, 0, minOf(buffer.size, limit - output.size() + 1))
                requireDelivery(ticket)
                if (read < 0) break
                // The requested count is always at least 1 here, so a zero return comes from the
                // stream itself, and a single-byte read is used to keep making progress.
                if (read == 0) {
                    val single = stream.read()
                    requireDelivery(ticket)
                    if (single < 0) break
                    output.write(single)
                } else {
                    output.write(buffer, 0, read)
                }
                if (output.size() > limit) throw IllegalArgumentException("短语响应超过读取上限。")
            }
            return output.toByteArray()
        }
    }

    // Decoding reports malformed or unmappable input by throwing instead of substituting
    // characters.
    private fun utf8(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

    private fun transfer(path: String, method: String, body: ByteArray?, ticket: FillerRequestTicket, audio: FillerCue?): FillerHttpResponse {
        gate.requireCurrent(ticket.transport)
        // The token goes into the Authorization header, so a blank value or a CR or LF in it is
        // rejected.
        require(token.isNotBlank() && token.none { it == '\r' || it == '\n' }) { "请填写本服务的访问令牌。" }
        val connection = open(URL(base + path))
        // Holds whichever response stream is open, so the cancellation hook and the finally block
        // can close it. getAndSet(null) lets only one of them close it.
        val raw = AtomicReference<InputStream?>()
        // Cancelling the ticket tears down the connection and any open response stream.
        val cancellation = gate.register(ticket.transport) {
            runCatching { connection.disconnect() }
            runCatching { raw.getAndSet(null)?.close() }
        }
        try {
            gate.requireCurrent(ticket.transport)
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Kirin-Playback-Contract", "15")
            connection.setRequestProperty("X-Kirin-Clone-Contract", "1")
            connection.setRequestProperty("X-Kirin-Audio-Bundle-Contract", "2")
            connection.setRequestProperty("Accept", if (audio != null) "audio/mpeg" else "application/json")
            // Identity encoding keeps the received bytes equal to the body that the length and
            // hash checks describe.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (body != null) {
                require(body.size <= FillerPolicy.JSON_BYTES) { "短语请求过大。" }
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                gate.requireCurrent(ticket.transport)
                connection.outputStream.use { output ->
                    gate.requireCurrent(ticket.transport)
                    output.write(body)
                }
            }
            gate.requireCurrent(ticket.transport)
            val code = connection.responseCode
            gate.requireCurrent(ticket.transport)
            // For a non-2xx status, the error body is read with an abort check on the ticket and
            // then thrown as FillerHttpException.
            if (code !in 200..299) {
                val error = connection.errorStream
                raw.set(error)
                val errorBody = AudioErrorBody.read(error) { !isCurrent(ticket) }
                gate.requireCurrent(ticket.transport)
                throw FillerHttpException(code, errorBody)
            }
            // A partial 206 response is always rejected, and audio accepts only 200.
            require(code != 206 && (audio == null || code == 200)) { "短语接口未返回完整响应。" }
            require(connection.contentEncoding.isNullOrBlank() || connection.contentEncoding.equals("identity", true)) { "短语响应编码无法确认。" }
            require(connection.contentType.orEmpty().substringBefore(';').trim().equals(if (audio == null) "application/json" else "audio/mpeg", true)) { "短语服务返回了错误的内容类型。" }
            // Session JSON routes get a 4,194,304-byte (4 × 1024 × 1024) cap, and other JSON gets
            // FillerPolicy.JSON_BYTES.
            val sessionJson = Regex("/v1/sessions/[A-Za-z0-9_-]{1,100}").matches(path) ||
                path.endsWith("/ack") || path.endsWith("/failure") || path.endsWith("/pacing")
            val limit = if (audio != null) FillerPolicy.AUDIO_BYTES else if (sessionJson) 4_194_304 else FillerPolicy.JSON_BYTES
            val length = connection.contentLengthLong
            // contentLengthLong is -1 when the header is absent, which passes this check. A
            // declared audio length must equal the cue's byteLength.
            require(length <= limit && (audio == null || length < 0 || length == audio.byteLength.toLong())) { "短语响应长度与描述不匹配。" }
            val input = connection.inputStream
            raw.set(input)
            gate.requireCurrent(ticket.transport)
            // Capping audio at the cue's byteLength means one extra byte beyond the declared
            // length fails the read.
            val bytes = readBounded(input, if (audio != null) minOf(limit, audio.byteLength) else limit, ticket)
            gate.requireCurrent(ticket.transport)
            if (audio != null) {
                require(bytes.size == audio.byteLength && FillerPolicy.sha256(bytes) == audio.sha256 && FillerPolicy.mp3Prefix(bytes)) { "短语音频长度、格式或校验值不匹配。" }
            } else {
                require(bytes.isNotEmpty()) { "短语服务返回空结果。" }
                // Called only to reject bodies that are not valid UTF-8, and the decoded text is
                // discarded.
                utf8(bytes)
            }
            return FillerHttpResponse(code, bytes)
        } finally {
            // Runs on success, error and cancellation alike: it unregisters the hook, closes any
            // stream still held and disconnects.
            cancellation.close()
            runCatching { raw.getAndSet(null)?.close() }
            connection.disconnect()
        }
    }

    fun audio(cue: FillerCue, directory: File, ticket: FillerRequestTicket = capture()): FillerDownloadedAudio {
        FillerPolicy.validate(cue)
        val response = transfer(FillerPolicy.audioPath(cue.sessionId, cue.id), "GET", null, ticket, cue)
        requireDelivery(ticket)
        require(directory.isDirectory) { "短语私有临时目录不可用。" }
        // Writes to a .part file in the same directory, then renames it to .mp3. Because the
        // rename refuses to overwrite an existing file, a half-written clip never appears under
        // the final name.
        val temporary = File.createTempFile("filler-", ".part", directory)
        val final = File(directory, temporary.name.removeSuffix(".part") + ".mp3")
        try {
            requireDelivery(ticket)
            temporary.writeBytes(response.bytes)
            requireDelivery(ticket)
            check(!final.exists() && temporary.renameTo(final)) { "短语临时文件提交失败。" }
            requireDelivery(ticket)
            return FillerDownloadedAudio(final, cue)
        } catch (error: Exception) {
            // Removes both files on any failure, including a cancellation detected after the
            // rename has succeeded.
            temporary.delete()
            final.delete()
            throw error
        }
    }

    // Allows only the listed routes for each method. GET must have no body, and POST or PUT must
    // have one.
    fun json(path: String, method: String = "GET", body: ByteArray? = null, ticket: FillerRequestTicket = capture()): FillerHttpResponse {
        require(when (method) {
            "GET" -> path == "/v1/capabilities" || Regex("/v1/sessions/[A-Za-z0-9_-]{1,100}(?:/fillers/status|/fillers/preparations/[A-Za-z0-9_-]{1,100}\\?windowId=[A-Za-z0-9_-]{1,100})?").matches(path)
            "POST" -> Regex("/v1/sessions/[A-Za-z0-9_-]{1,100}/(?:ack|fillers/preparations|fillers/preparations/[A-Za-z0-9_-]{1,100}/cancel|fillers/[A-Za-z0-9_-]{1,100}/failure)").matches(path)
            "PUT" -> Regex("/v1/sessions/[A-Za-z0-9_-]{1,100}/pacing").matches(path)
            else -> false
        } && (method == "GET") == (body == null)) { "不支持的短语请求地址或方法。" }
        return transfer(path, method, body, ticket, null)
    }
}
