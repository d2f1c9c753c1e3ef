/*
 * Talks to one configured service over HTTP. connection() builds every request with fixed contract
 * headers and, on every path except /health, a bearer token. request() reads a size-capped JSON
 * reply, and collection() pages through a listing by calling request() repeatedly. speech() and
 * preparedAudio() stream audio to a file through audioRequest() and downloadAudio(). All audio
 * calls share one SpeechRequestGate: a ticket is captured first and re-checked between blocking
 * steps, and cancelSpeech() disconnects any registered connection so a stale download stops and
 * its file is deleted.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val profile: ConnectionProfile) {
    /**
     * Shared by every audio call on this client, so cancelSpeech() affects tickets captured by any
     * of them.
     */
    private val speechRequests = SpeechRequestGate()

    fun beginSpeech(): SpeechRequestTicket = speechRequests.capture()
    fun isSpeechCurrent(ticket: SpeechRequestTicket): Boolean = speechRequests.isCurrent(ticket)
    fun isSpeechDeliveryCurrent(ticket: SpeechRequestTicket): Boolean = speechRequests.generationMatches(ticket)
    fun cancelSpeech() = speechRequests.cancelAll()

    private fun connection(path: String, method: String, body: JSONObject?): HttpURLConnection {
        // Runs before the endpoint is validated or a connection is opened, so a rejection here
        // opens nothing.
        LegacySceneAccessPolicy.network(path)
        val endpoint = Catalog.validateEndpoint(profile.endpoint, false)
        val connection = URL(endpoint + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // With redirects off, a 3xx reply surfaces as its status code, which request() treats as
        // an error because it is outside 200..299.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Kirin-Playback-Contract", "15")
        connection.setRequestProperty("X-Kirin-Clone-Contract", "1")
        connection.setRequestProperty(
            "X-Kirin-Audio-Bundle-Contract",
            "2",
        )

        // /health is the only path sent without a token; every other path fails early with 401
        // when the token is blank.
        if (path != "/health") {
            val token = profile.token
            if (token.isBlank()) {
                // The connection is released before throwing because the caller never receives it.
                connection.disconnect()
                throw ApiException(401, "请先填写本服务的访问令牌。")
            }
            connection.setRequestProperty("Authorization", "Bearer $token")
        }

        // audioRequest() passes null here and writes its body itself, so the write can happen
        // under ticket checks after cancellation is registered.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { stream ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }
        return connection
    }

    fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val connection = connection(path, method, body)
        try {
            val status = connection.responseCode
            // errorStream may be null, in which case the text falls back to an empty string below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // Success bodies are capped at 4 MiB, error bodies at 16 KiB.
            val text = stream?.use { source ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                val limit = if (status in 200..299) 4 * 1024 * 1024 else 16 * 1024
                while (true) {
                    // Asking for one byte past the limit detects overflow. With a 16384 limit and
                    // 16384 bytes held, remaining is 1, so a read of 1 gives 16385 and throws,
                    // while a body of exactly 16384 bytes ends at -1 and passes.
                    val remaining = limit - output.size() + 1
                    val read = source.read(buffer, 0, minOf(buffer.size, remaining))
                    if (read < 0) break
                    if (output.size() + read > limit) {
                        throw ApiException(status, "服务响应过大，已停止读取。")
                    }
                    output.write(buffer, 0, read)
                }
                BundleJson.utf8(output.toByteArray())
            } ?: ""
            // Text that is not a JSON object becomes null rather than throwing here.
            val decoded = runCatching { JSONObject(text) }.getOrNull()
            if (status !in 200..299) {
                val message = decoded?.optJSONObject("error")?.optString("message")
                    ?.takeIf { it.isNotBlank() }
                    ?: "服务请求失败（HTTP $status）。"
                val code = decoded?.optJSONObject("error")?.optString("code")
                throw ApiException(status, message, code)
            }
            // A successful blank body yields an empty object, and a non-blank body that fails to
            // parse is an error.
            return decoded ?: if (text.isBlank()) JSONObject() else {
                throw ApiException(status, "服务未返回有效 JSON。")
            }
        } finally {
            connection.disconnect()
        }
    }

    fun collection(name: String): JSONObject {
        // Any other name fails with IllegalArgumentException before a request is made.
        require(name in setOf("scripts", "products"))
        // One retry when the server reports that the collection changed mid-read.
        repeat(2) { attempt ->
            val reader = CollectionReadPolicy()
            val aggregate = JSONArray()
            try {
                while (!reader.complete) {
                    // A null nextOffset ends the loop, and the check after the loop then requires
                    // the reader to report complete.
                    val requested = reader.nextOffset ?: break
                    // Once the reader holds a snapshot, later pages send it back so they come from
                    // the same listing state.
                    val snapshotQuery = reader.snapshot
                        ?.let { "&snapshot=$it" }
                        .orEmpty()
                    val page = request(
                        "/v1/$name?limit=20" +
                            "&offset=$requested$snapshotQuery",
                    )
                    val items = page.optJSONArray("items")
                    // The nextOffset key must be present, but an explicit null is allowed and read
                    // below as no further page.
                    if (items == null || !page.has("nextOffset")) {
                        throw IllegalArgumentException("资料分页字段不完整，原有资料保留。")
                    }
                    val pageItems = objects(items)
                    val nextOffset = if (page.has("nextOffset") && !page.isNull("nextOffset")) {
                        // The key is known to exist here, and a non-numeric value becomes -1.
                        page.optInt("nextOffset", -1)
                    } else {
                        null
                    }
                    // Items are appended only after accept() returns, so a page that accept()
                    // rejects by throwing adds nothing to the aggregate.
                    reader.accept(
                        offset = requested,
                        pageSnapshot = page.optString("snapshot"),
                        pageTotal = page.optInt("total", -1),
                        next = nextOffset,
                        pageIds = pageItems.map { it.optString("id") },
                        pageBytes = page.toString().toByteArray(Charsets.UTF_8).size,
                    )
                    pageItems.forEach { aggregate.put(it) }
                }
                check(reader.complete)
                return JSONObject()
                    .put("items", aggregate)
                    .put("total", reader.total)
                    .put("snapshot", reader.snapshot)
            } catch (cause: ApiException) {
                // code is the HTTP status. Only a first-attempt 409 with errorCode
                // collection_changed starts a second attempt; other exceptions propagate
                // immediately.
                if (
                    cause.code != 409 ||
                    cause.errorCode != "collection_changed" ||
                    attempt == 1
                ) {
                    throw cause
                }
            }
        }
        throw IllegalStateException("资料未完整读取，原有资料保留。")
    }

    fun speech(
        text: String,
        voiceId: String,
        output: File,
        ticket: SpeechRequestTicket = beginSpeech(),
    ) {
        audioRequest(
            "/v1/speech",
            "POST",
            JSONObject()
                .put("text", text)
                .put("voiceId", voiceId)
                .put("rate", 1),
            output,
            ticket,
        )
    }

    fun preparedAudio(
        path: String,
        output: File,
        ticket: SpeechRequestTicket = beginSpeech(),
        bundleBytes: Int? = null,
    ) {
        audioRequest(
            JobPolicy.preparedAudioPath(path),
            "GET",
            null,
            output,
            ticket,
            bundleBytes,
        )
    }

    private fun audioRequest(
        path: String,
        method: String,
        body: JSONObject?,
        output: File,
        ticket: SpeechRequestTicket,
        expectedBytes: Int? = null,
    ) {
        // Checked before the connection is even built, so a cancelled ticket opens nothing.
        speechRequests.requireCurrent(ticket)
        // The body is withheld here and written below, after the cancel hook is registered.
        val connection = connection(path, method, null)
        if (expectedBytes != null) {
            // These replace the JSON Accept header set in connection(); identity encoding keeps
            // the received bytes the same as the declared length.
            connection.setRequestProperty("Accept", "audio/mpeg")
            connection.setRequestProperty("Accept-Encoding", "identity")
        }
        // Cancelling the ticket disconnects this connection.
        val registration = speechRequests.register(ticket) { connection.disconnect() }
        try {
            // Each check repeats after a step that may block, so a cancel during that step is
            // noticed before the next one starts.
            speechRequests.requireCurrent(ticket)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                speechRequests.requireCurrent(ticket)
                connection.outputStream.use { stream ->
                    speechRequests.requireCurrent(ticket)
                    stream.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            speechRequests.requireCurrent(ticket)
            downloadAudio(connection, output, ticket, expectedBytes)
        } catch (error: Exception) {
            // Any failure, including a stale ticket, removes the partly written file.
            output.delete()
            throw error
        } finally {
            // The hook is removed before the final disconnect, so a later cancel no longer refers
            // to this connection.
            registration.close()
            connection.disconnect()
        }
    }

    private fun downloadAudio(
        conn: HttpURLConnection,
        output: File,
        ticket: SpeechRequestTicket,
        expectedBytes: Int? = null,
    ) {
        try {
            speechRequests.requireCurrent(ticket)
            // responseCode can block on the network, so currency is checked again right after it
            // returns.
            val status = conn.responseCode
            speechRequests.requireCurrent(ticket)
            if (status !in 200..299) {
                // The callback lets the error read stop early once the ticket is no longer
                // current.
                val body = AudioErrorBody.read(conn.errorStream) {
                    !speechRequests.isCurrent(ticket)
                }
                speechRequests.requireCurrent(ticket)
                val message = body?.let {
                    runCatching { JSONObject(it).optJSONObject("error")?.optString("message") }.getOrNull()
                }?.takeIf { it.isNotBlank() }?.take(500)
                    ?: "云端语音暂不可用（HTTP $status）。"
                throw ApiException(status, message)
            }
            if (expectedBytes != null) {
                // Headers are validated before the body stream is opened, and copy() invokes the
                // callback, which throws once the ticket is stale.
                BundleAudioRead.headers(
                    code = status,
                    type = conn.contentType,
                    encoding = conn.contentEncoding,
                    declared = conn.contentLengthLong,
                    expected = expectedBytes,
                )
                conn.inputStream.use { source ->
                    output.outputStream().use { target ->
                        BundleAudioRead.copy(source, target, expectedBytes) {
                            speechRequests.requireCurrent(ticket)
                        }
                    }
                }
                speechRequests.requireCurrent(ticket)
                return
            }
            val contentType = conn.contentType.orEmpty()
                .lowercase(Locale.ROOT)
            // A missing Content-Type becomes an empty string and is rejected along with any
            // non-audio type.
            if (!contentType.contains("audio/") && !contentType.contains("octet-stream")) {
                throw ApiException(status, "语音服务返回了非音频内容。")
            }
            var total = 0L
            conn.inputStream.use { source ->
                output.outputStream().use { target ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = source.read(buffer)
                        // Checked after every read and before the write, so data that arrives
                        // after a cancel is not written.
                        speechRequests.requireCurrent(ticket)
                        if (read < 0) break
                        total += read
                        // The cap is 30 MiB, 31457280 bytes; one byte more aborts the download.
                        if (total > 30L * 1024L * 1024L) {
                            throw ApiException(status, "本段语音文件过大。")
                        }
                        target.write(buffer, 0, read)
                    }
                }
            }
            speechRequests.requireCurrent(ticket)
            // An empty download is an error, so the catch below deletes the zero-length file.
            if (total == 0L) throw ApiException(status, "语音服务返回空文件。")
        } catch (error: Exception) {
            output.delete()
            throw error
        }
    }
}
