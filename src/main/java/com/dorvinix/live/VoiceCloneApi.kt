/*
 * Sends authenticated HTTP requests to a voice-clone service through HttpURLConnection: JSON
 * calls, WAV sample uploads and MP3 audio downloads, on a v1 path family and on a tenant-scoped v2
 * family. Every public entry point leads to transfer, which checks the path against fixed
 * allow-lists and claims one process-wide slot. It then streams the request body and validates the
 * response's status, encoding, content type and length, re-checking the request ticket around each
 * blocking step. Cancellation through the gate, or the per-request deadline, closes the connection
 * and streams on a background cleanup thread. The slot stays held until the worker has ended,
 * queued closes have run and no close has failed.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

/**
 * The open parameter builds the connection for each request URL; by default it casts
 * URL.openConnection, and a caller can pass another factory.
 */
class VoiceCloneApi(
    endpoint: String,
    private val token: String,
    debug: Boolean,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // The validated endpoint is the prefix of every request URL; transfer appends only paths that
    // have passed the allow-lists.
    private val base = Catalog.validateEndpoint(endpoint, debug)
    // Each API instance has its own gate, but the active slot in the companion is shared by all
    // instances.
    private val gate = SpeechRequestGate()
    // A ticket stops being usable once its deadline has fired or its gate generation no longer
    // matches; either case throws InterruptedIOException before the gate's own check runs.
    private fun check(ticket: VoiceCloneRequestTicket) {
        if (!isCurrent(ticket)) {
            throw InterruptedIOException("音色操作已停止；请核对原操作结果。")
        }
        // This runs after the local check, so a timed-out ticket fails with the local message even
        // if the gate would accept it.
        gate.requireCurrent(ticket.transport)
    }

    // Reads the whole stream under a byte cap and re-checks the ticket around every read, so a
    // cancelled request stops between chunks rather than after the full body.
    private fun read(
        input: InputStream,
        limit: Int,
        ticket: VoiceCloneRequestTicket,
    ): ByteArray = input.use { source ->
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(8_192)
        while (true) {
            check(ticket)
            // Asking for at most limit minus size plus one bytes lets the read go exactly one byte
            // past the cap; for example, with limit 131072 and 131072 bytes held it asks for 1
            // byte, and any byte that arrives trips the require below.
            val bytesRead = source.read(chunk, 0, minOf(chunk.size, limit - output.size() + 1))
            check(ticket)
            if (bytesRead < 0) {
                break
            }
            // A zero-length bulk read is followed by a single-byte read, so the loop either makes
            // progress or sees end of stream instead of retrying with no data.
            if (bytesRead == 0) {
                val value = source.read()
                check(ticket)
                if (value < 0) break
                output.write(value)
            } else {
                output.write(chunk, 0, bytesRead)
            }
            // Checked after every write, so a body one byte over the cap fails here and is never
            // returned.
            require(output.size() <= limit) { "音色服务响应超过读取上限。" }
        }
        output.toByteArray()
    }
    // The shared worker for every request. It validates its inputs, claims the slot, arms the
    // deadline, sends the body, reads and checks the response, and in finally closes what it
    // opened and releases the slot once nothing is left pending.
    private fun transfer(
        path: String,
        method: String,
        body: ByteArray?,
        sample: VoiceClonePinnedDraft?,
        ticket: VoiceCloneRequestTicket,
        audio: Boolean,
        onProgress: (Long, Long) -> Unit,
        account: CreditInstanceAccount? = null,
        scope: String? = null,
    ): VoiceCloneHttpResponse {
        // The v1 and v2 allow-lists take their audio and upload flags in opposite positions, so
        // the arguments are ordered differently in the two calls; upload is true exactly when a
        // sample file is given.
        if (account == null) {
            require(scope == null && allowed(path, method, audio, sample != null)) { "不支持的音色服务地址或方法。" }
        } else {
            require(account.role == "owner" && VoiceClonePolicy.uuid(account.tenantInstanceId) && allowedV2(path, method, sample != null, audio)) { "客户实例音色请求无效。" }
            // The status path takes no scope; every other v2 path needs a hash scope.
            require(if (path == "/v2/voice-clones/status") scope == null else scope != null && VoiceClonePolicy.hash.matches(scope)) { "客户实例范围无效。" }
        }
        // The token goes into a header, so a carriage return or line feed in it is refused before
        // any connection is made.
        require(token.isNotBlank() && token.none { it == '\r' || it == '\n' }) { "请先配置本服务连接。" }
        // Only JSON bodies pass through here; 16384 bytes is the ceiling, and uploads use the
        // sample file instead of body.
        require(body == null || body.size <= 16_384) { "音色提交资料过大。" }
        check(ticket)
        // If another ticket holds the slot, the message lambda throws VoiceCloneException with
        // "import_busy" in place of the usual IllegalArgumentException. This happens before the
        // try block, so the finally cleanup never touches a slot held by someone else.
        require(active.compareAndSet(null, ticket)) { throw VoiceCloneException("import_busy") }
        // Uploads get a 90-second overall deadline and all other requests 35 seconds, on top of
        // the per-socket connect and read timeouts set below.
        val deadline = if (sample != null) 90L else 35L
        // The streams are held in atomic references so that both the worker's finally block and
        // the cleanup thread can take them with getAndSet; whichever takes one first is the only
        // one to close it.
        val responseStream = AtomicReference<InputStream?>()
        val uploadStream = AtomicReference<InputStream?>()
        var timeout: ScheduledFuture<*>? = null
        var registration: Closeable? = null
        var connection: Closeable? = null
        try {
            check(ticket)
            // The connection is wrapped as a Closeable at once, so that every close path,
            // including failure tracking in closeOne, treats disconnect like a stream close.
            val opened = open(URL(base + path))
            connection = Closeable { opened.disconnect() }
            // The registered callback queues a close of this request's connection and streams on
            // the cleanup thread instead of closing them on the caller's thread.
            registration = gate.register(ticket.transport) {
                closeLater(ticket) { closeOwned(ticket, connection, responseStream, uploadStream) }
            }
            // When the deadline fires it marks the ticket timed out, so every later check and
            // isCurrent fail, and it queues the same close as the gate callback.
            timeout = deadlines.schedule(
                Runnable {
                    ticket.timedOut = true
                    closeLater(ticket) {
                        closeOwned(ticket, connection, responseStream, uploadStream)
                    }
                },
                deadline,
                TimeUnit.SECONDS,
            )
            check(ticket)
            opened.requestMethod = method
            opened.connectTimeout = 15_000
            opened.readTimeout = 30_000
            // Redirects are not followed, so a 3xx answer reaches the status check below as a
            // non-2xx status.
            opened.instanceFollowRedirects = false
            opened.setRequestProperty("Authorization", "Bearer $token")
            opened.setRequestProperty("X-Kirin-Clone-Contract", "1")
            if (account != null) {
                opened.setRequestProperty("X-Kirin-Clone-Scope-Contract", "2")
                opened.setRequestProperty("X-Kirin-Expected-Tenant-Instance", account.tenantInstanceId)
                scope?.let { opened.setRequestProperty("X-Kirin-Clone-Scope", it) }
            }
            if (account != null && method == "POST" && path.endsWith("/delete")) {
                opened.setRequestProperty("X-Kirin-Clone-Deletion-Contract", "1")
            }
            opened.setRequestProperty("X-Kirin-Playback-Contract", "15")
            opened.setRequestProperty("Accept", if (audio) "audio/mpeg" else "application/json")
            // Asking for identity encoding matches the encoding check below, which rejects any
            // compressed response.
            opened.setRequestProperty("Accept-Encoding", "identity")
            if (sample != null) {
                val draft = sample.draft
                // The pinned file must still have the recorded length before streaming; 44 bytes
                // is the lower bound of the accepted size range.
                require(sample.file.length() == draft.sample.byteLength) { "待上传文件已变化。" }
                require(draft.sample.byteLength in 44L..VoiceClonePolicy.MAX_SAMPLE_BYTES) { "待上传文件已变化。" }
                opened.doOutput = true
                // Fixed-length streaming sends exactly byteLength bytes, so the copy loop below
                // must write that many bytes, no more and no fewer.
                opened.setFixedLengthStreamingMode(draft.sample.byteLength)
                opened.setRequestProperty("Content-Type", "audio/wav")
                check(ticket)
                val source = sample.file.inputStream()
                uploadStream.set(source)
                check(ticket)
                val digest = MessageDigest.getInstance("SHA-256")
                source.use { input ->
                    check(ticket)
                    // networkStarted is set just before the output stream is opened;
                    // failureCategory uses it to tell local failures from requests whose remote
                    // outcome is unknown.
                    ticket.networkStarted = true
                    opened.outputStream.use { output ->
                        var uploaded = 0L
                        val chunk = ByteArray(8_192)
                        while (uploaded < draft.sample.byteLength) {
                            check(ticket)
                            // Each read is capped at the bytes still owed; for example, 10000
                            // bytes with 8192 sent asks for 1808.
                            val read = input.read(chunk, 0, minOf(chunk.size.toLong(), draft.sample.byteLength - uploaded).toInt())
                            check(ticket)
                            // A short or empty read before the declared length means the file
                            // shrank, so the upload fails instead of sending a partial body.
                            if (read <= 0) throw IllegalArgumentException("待上传文件读取不完整。")
                            output.write(chunk, 0, read)
                            check(ticket)
                            digest.update(chunk, 0, read)
                            uploaded += read
                            onProgress(uploaded, draft.sample.byteLength)
                        }
                        // One extra read after the full length must hit end of file; a file that
                        // grew since pinning is rejected.
                        if (input.read() != -1) throw IllegalArgumentException("待上传文件长度已变化。")
                        check(ticket)
                        output.flush()
                    }
                }
                uploadStream.set(null)
                // The digest covers exactly the bytes that were sent, written as lowercase hex,
                // and must equal the hash recorded in the draft.
                val uploadSha256 = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
                require(uploadSha256 == draft.sample.sha256) { "待上传文件校验值已变化。" }
            } else if (body != null) {
                opened.doOutput = true
                opened.setFixedLengthStreamingMode(body.size)
                opened.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                check(ticket)
                ticket.networkStarted = true
                opened.outputStream.use { output ->
                    check(ticket)
                    output.write(body)
                    check(ticket)
                }
            }
            check(ticket)
            // Set again before reading the status, so a request without a body also counts as
            // started once the response is awaited.
            ticket.networkStarted = true
            val status = opened.responseCode
            check(ticket)
            // Non-2xx statuses read the error body, which stops once the ticket is no longer
            // current, then surface as VoiceCloneHttpException carrying the status.
            if (status !in 200..299) {
                val errorStream = opened.errorStream
                responseStream.set(errorStream)
                val errorBody = AudioErrorBody.read(
                    errorStream,
                    { !isCurrent(ticket) },
                )
                check(ticket)
                throw VoiceCloneHttpException(status, errorBody)
            }
            // A 206 partial answer is never accepted, and audio needs exactly 200, so a 201 JSON
            // reply passes but a 201 audio reply fails.
            require(status != 206 && (!audio || status == 200)) { "音色服务未返回完整结果。" }
            val encoding = opened.contentEncoding
            require(encoding.isNullOrBlank() || encoding.equals("identity", true)) { "音色响应编码不受支持。" }
            val expectedType = if (audio) "audio/mpeg" else "application/json"
            // Parameters such as charset are removed before comparing, so "application/json;
            // charset=utf-8" matches "application/json".
            val actualType = opened.contentType.orEmpty().substringBefore(';').trim()
            require(actualType.equals(expectedType, true)) { "音色响应内容类型无法确认。" }
            val limit = if (audio) AUDIO_BYTES else JSON_BYTES
            val declared = opened.contentLengthLong
            // contentLengthLong is -1 when the length is unknown, which passes here; the read cap
            // still limits the real size.
            require(declared <= limit) { "音色响应长度超过上限。" }
            val input = opened.inputStream
            responseStream.set(input)
            val bytes = read(input, limit, ticket)
            check(ticket)
            // A declared length must match the bytes read exactly; an undeclared length skips this
            // check.
            require(declared < 0 || bytes.size.toLong() == declared) { "音色响应长度不完整。" }
            require(bytes.isNotEmpty()) { "音色服务返回空结果。" }
            // JSON bodies are decoded strictly so that malformed UTF-8 throws here; the decoded
            // text is discarded and the raw bytes are returned.
            if (!audio) utf8(bytes)
            return VoiceCloneHttpResponse(
                status,
                bytes,
                opened.getHeaderField("Cache-Control").orEmpty(),
                opened.getHeaderField("X-Kirin-Audio-Sha256").orEmpty(),
                opened.getHeaderField("X-Kirin-Audio-Bytes").orEmpty(),
                opened.getHeaderField("X-Kirin-Clone-Scope").orEmpty(),
                opened.getHeaderField("X-Kirin-Tenant-Instance").orEmpty(),
            )
        } finally {
            // Cancelling without interrupting stops a pending deadline; a deadline that already
            // fired may still have a queued close.
            timeout?.cancel(false)
            responseStream.getAndSet(null)?.let { closeOne(ticket, it) }
            uploadStream.getAndSet(null)?.let { closeOne(ticket, it) }
            connection?.let { closeOne(ticket, it) }
            // Deregistering from the gate comes after the local closes, so a cancel arriving
            // during cleanup still finds the callback.
            registration?.close()
            // workerEnded is written under the cleanup lock so that releaseIfSettled, which may
            // also run on the cleanup thread, sees it together with the job count.
            synchronized(ticket.cleanupLock) {
                ticket.workerEnded = true
            }
            // The slot is freed here only if no close job is queued and no close failed; otherwise
            // the last cleanup job or a successful retry frees it.
            releaseIfSettled(ticket)
        }
    }

    // A ticket wraps the gate's current capture; requests made with it fail once the gate moves on
    // or the deadline fires.
    fun capture(): VoiceCloneRequestTicket = VoiceCloneRequestTicket(gate.capture())
    fun cancel() {
        gate.cancelAll()
    }
    // True while any instance's transfer or its leftover cleanup still holds the shared slot.
    fun busy(): Boolean = active.get() != null

    // Reports whether the slot is held only because some close failed and is waiting to be
    // retried.
    fun cleanupPending(): Boolean {
        val ticket = active.get()
        return ticket != null && synchronized(ticket.cleanupLock) { ticket.failedCloses.isNotEmpty() }
    }

    // Requeues the failed closes, but only when no close job is in flight, so a retry never runs
    // beside a close that is still running.
    fun retryCleanup() {
        val ticket = active.get() ?: return
        val failed = synchronized(ticket.cleanupLock) {
            if (ticket.closeJobs > 0) return
            ticket.failedCloses.toList()
        }
        if (failed.isNotEmpty()) {
            closeLater(ticket) { failed.forEach { closeOne(ticket, it) } }
        }
    }

    // Unlike check, this answers without throwing; AudioErrorBody uses it to stop reading an error
    // body.
    fun isCurrent(ticket: VoiceCloneRequestTicket): Boolean =
        !ticket.timedOut && gate.generationMatches(ticket.transport)

    // The order of the tests matters. A ConnectException after networkStarted is
    // "connection_failed", while an IOException thrown after the status is read is
    // "remote_outcome_unknown". A stopped ticket or an interruption before any network step is
    // "cancelled_before_io", and any other early failure is "local_before_io".
    fun failureCategory(
        ticket: VoiceCloneRequestTicket,
        error: Throwable,
    ): String =
        if (
            !ticket.networkStarted &&
            (!isCurrent(ticket) || error is InterruptedIOException)
        ) {
            "cancelled_before_io"
        } else if (error is ConnectException || error is UnknownHostException) {
            "connection_failed"
        } else if (!ticket.networkStarted) {
            "local_before_io"
        } else {
            "remote_outcome_unknown"
        }

    // Maps each category to user-facing text; unknown categories fall to the last branch, which
    // tells the user the request may have reached the server.
    fun failureMessage(
        ticket: VoiceCloneRequestTicket,
        error: Throwable,
    ): String =
        when (failureCategory(ticket, error)) {
            "cancelled_before_io" -> "本机请求在连接前已停止。原编号仍保留，请核对或明确取消原编号。"
            "local_before_io" -> "本机尚未开始网络传输。原编号仍保留，请核对或明确取消原编号。"
            "connection_failed" -> "未能建立服务连接。原编号仍保留，请核对原记录；不会自动重新提交。"
            else -> "网络请求已开始，结果尚未确认。请核对原编号；不会自动重新提交。"
        }

    // Frees the slot only if this ticket still holds it, so a late cleanup job cannot clear a
    // newer transfer.
    private fun releaseIfSettled(ticket: VoiceCloneRequestTicket) {
        synchronized(ticket.cleanupLock) {
            if (ticket.workerEnded && ticket.closeJobs == 0 && ticket.failedCloses.isEmpty()) {
                active.compareAndSet(ticket, null)
            }
        }
    }

    // A close that throws is remembered in failedCloses, which keeps the slot held; a later
    // successful close of the same resource removes it.
    private fun closeOne(ticket: VoiceCloneRequestTicket, resource: Closeable) {
        val closed = runCatching { resource.close() }.isSuccess
        synchronized(ticket.cleanupLock) {
            if (closed) ticket.failedCloses.remove(resource) else ticket.failedCloses.add(resource)
        }
    }

    // The job count rises before the job is queued, so releaseIfSettled cannot free the slot
    // between queueing and running.
    private fun closeLater(ticket: VoiceCloneRequestTicket, action: () -> Unit) {
        synchronized(ticket.cleanupLock) { ticket.closeJobs += 1 }
        cleanup.execute {
            try {
                action()
            } finally {
                synchronized(ticket.cleanupLock) { ticket.closeJobs -= 1 }
                releaseIfSettled(ticket)
            }
        }
    }

    // Closing the connection first interrupts blocked reads or writes; the streams are then taken
    // out of their references so that each is closed once.
    private fun closeOwned(
        ticket: VoiceCloneRequestTicket,
        connection: Closeable?,
        responseStream: AtomicReference<InputStream?>,
        uploadStream: AtomicReference<InputStream?>,
    ) {
        connection?.let { closeOne(ticket, it) }
        responseStream.getAndSet(null)?.let { closeOne(ticket, it) }
        uploadStream.getAndSet(null)?.let { closeOne(ticket, it) }
    }

    // JSON call on the v1 allow-list; a fresh ticket is captured by default when the caller does
    // not supply one.
    fun json(
        path: String,
        method: String = "GET",
        body: ByteArray? = null,
        ticket: VoiceCloneRequestTicket = capture(),
    ) = run {
        // GET must have no body and every other method must have one; for example, POST with null
        // body fails here.
        require((method == "GET") == (body == null)) { "音色请求正文与方法不匹配。" }
        transfer(path, method, body, null, ticket, false, { _, _ -> })
    }
    fun upload(
        uploadId: String,
        sample: VoiceClonePinnedDraft,
        ticket: VoiceCloneRequestTicket = capture(),
        onProgress: (uploaded: Long, total: Long) -> Unit = { _, _ -> },
    ): VoiceCloneHttpResponse {
        // The upload id must pass the UUID check before it is put into the path, which the upload
        // allow-list then matches.
        require(VoiceClonePolicy.uuid(uploadId))
        return transfer(
            "$BASE/uploads/$uploadId/audio",
            "PUT",
            null,
            sample,
            ticket,
            false,
            onProgress,
        )
    }
    fun audio(
        requestId: String,
        byteLength: Int,
        sha256: String,
        ticket: VoiceCloneRequestTicket = capture(),
    ): ByteArray {
        // Checks the expected size and hash up front; after the download the bytes must match both
        // and start with an MP3 prefix.
        require(byteLength in 1..AUDIO_BYTES && VoiceClonePolicy.hash.matches(sha256))
        val path = audioPath(requestId)
        val bytes = transfer(
            path,
            "GET",
            null,
            null,
            ticket,
            true,
            { _, _ -> },
        ).bytes
        // The length, SHA-256 and MP3 prefix are all checked on the received bytes before they are
        // returned.
        require(bytes.size == byteLength && FillerPolicy.sha256(bytes) == sha256 && FillerPolicy.mp3Prefix(bytes)) { "已生成试听的长度、格式或校验值不匹配。" }
        return bytes
    }

    // v2 JSON call scoped to an owner account; whether scope may be null depends on the path, as
    // enforced in transfer.
    fun v2Json(
        path: String,
        method: String,
        body: ByteArray?,
        account: CreditInstanceAccount,
        scope: String?,
        ticket: VoiceCloneRequestTicket = capture(),
    ): VoiceCloneHttpResponse {
        require((method == "GET") == (body == null))
        return transfer(
            path,
            method,
            body,
            null,
            ticket,
            false,
            { _, _ -> },
            account,
            scope,
        )
    }

    // v2 upload; the scope is required because the status path is the only one that takes none.
    fun v2Upload(
        id: String,
        sample: VoiceClonePinnedDraft,
        account: CreditInstanceAccount,
        scope: String,
        ticket: VoiceCloneRequestTicket = capture(),
        onProgress: (uploaded: Long, total: Long) -> Unit = { _, _ -> },
    ): VoiceCloneHttpResponse {
        require(VoiceClonePolicy.uuid(id))
        return transfer(
            "/v2/voice-clones/uploads/$id/audio",
            "PUT",
            null,
            sample,
            ticket,
            false,
            onProgress,
            account,
            scope,
        )
    }

    // Downloads v2 audio described by a CloneAudio record and accepts it only if the record is
    // still unexpired and the response headers and body all match it.
    fun v2Audio(
        requestId: String,
        audio: CloneAudio,
        account: CreditInstanceAccount,
        scope: String,
        ticket: VoiceCloneRequestTicket = capture(),
    ): ByteArray {
        // The clock is read before the request so that expiry is checked both before sending and
        // after receiving.
        val capturedClock = System.currentTimeMillis()
        require(
            VoiceClonePolicy.requestId.matches(requestId) &&
                audio.path == "/v2/voice-clones/operations/$requestId/audio" &&
                audio.byteLength in 1..AUDIO_BYTES &&
                VoiceClonePolicy.hash.matches(audio.sha256) &&
                capturedClock < audio.expiresAt,
        )
        val response = transfer(
            audio.path,
            "GET",
            null,
            null,
            ticket,
            true,
            { _, _ -> },
            account,
            scope,
        )
        return try {
            val checkedClock = System.currentTimeMillis()
            // A clock that moved backwards fails the first test. The response must say no-store,
            // echo the scope and tenant instance, and carry the expected hash and byte count in
            // both headers and body.
            require(
                checkedClock >= capturedClock &&
                    checkedClock < audio.expiresAt &&
                    response.cacheControl.split(',').any { it.trim().equals("no-store", true) } &&
                    response.cloneScope == scope &&
                    response.tenantInstance == account.tenantInstanceId &&
                    response.audioSha256 == audio.sha256 &&
                    response.audioBytes == audio.byteLength.toString() &&
                    response.bytes.size == audio.byteLength &&
                    FillerPolicy.sha256(response.bytes) == audio.sha256 &&
                    FillerPolicy.mp3Prefix(response.bytes),
            ) { "试听音频身份、长度或校验值不匹配。" }
            response.bytes
        } catch (error: Throwable) {
            // Wipe the downloaded audio before rejecting it.
            response.bytes.fill(0)
            throw error
        }
    }

    // The process-wide slot and the two daemon threads live here, so all instances share one
    // transfer at a time and one cleanup queue.
    companion object {
        const val BASE = "/v1/voice-clones"
        const val JSON_BYTES = 131_072
        const val AUDIO_BYTES = 8_388_608

        // Only one clone transfer may be in flight across all instances.
        private val active = AtomicReference<VoiceCloneRequestTicket?>()
        /**
         * One thread runs close jobs in order; being a daemon, it does not keep the process alive.
         */
        private val cleanup =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "kirin-clone-http-close").apply { isDaemon = true }
            }
        /**
         * One daemon thread fires every request deadline.
         */
        private val deadlines = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "kirin-clone-http-deadline").apply { isDaemon = true }
        }

        /**
         * Decoding reports malformed or unmappable input as an exception instead of replacing it.
         */
        fun utf8(bytes: ByteArray) = Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        /**
         * Builds the v1 audio path after checking the request id against the policy pattern.
         */
        fun audioPath(requestId: String): String {
            require(VoiceClonePolicy.requestId.matches(requestId))
            return "$BASE/operations/$requestId/audio"
        }

        /**
         * The v1 allow-list. Upload allows only PUT to a UUID audio path, and audio only GET to an
         * operation audio path whose id is 8 to 80 characters and starts with a letter or digit.
         * The other GET and POST paths are fixed lists or patterns, and any other method is
         * refused.
         */
        fun allowed(
            path: String,
            method: String,
            audio: Boolean = false,
            upload: Boolean = false,
        ) = if (upload) {
            method == "PUT" &&
                Regex("$BASE/uploads/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/audio")
                    .matches(path)
        } else if (audio) {
            method == "GET" &&
                Regex("$BASE/operations/[A-Za-z0-9][A-Za-z0-9_-]{7,79}/audio").matches(path)
        } else when (method) {
            "GET" -> path in listOf(
                BASE, "$BASE/", "$BASE/status",
            ) || Regex(
                "$BASE/(?:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|uploads/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|uploads/by-request/[A-Za-z0-9][A-Za-z0-9_-]{7,79}|operations/[A-Za-z0-9][A-Za-z0-9_-]{7,79})",
            ).matches(path)
            "POST" -> path == "$BASE/uploads" || Regex(
                "$BASE/(?:uploads/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/(?:cancel|create)|uploads/by-request/[A-Za-z0-9][A-Za-z0-9_-]{7,79}/cancel|operations/[A-Za-z0-9][A-Za-z0-9_-]{7,79}/cancel|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/(?:activation-offers|activate|revoke|delete))",
            ).matches(path)
            else -> false
        }

        /**
         * The same rules as the v1 list under the v2 prefix, with two extra capability paths for
         * GET; note that upload comes before audio in its parameters.
         */
        fun allowedV2(
            path: String,
            method: String,
            upload: Boolean = false,
            audio: Boolean = false,
        ) = if (upload) {
            method == "PUT" &&
                Regex(
                    "/v2/voice-clones/uploads/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/audio",
                ).matches(path)
        } else if (audio) {
            method == "GET" &&
                Regex("/v2/voice-clones/operations/[A-Za-z0-9][A-Za-z0-9_-]{7,79}/audio")
                    .matches(path)
        } else when (method) {
            "GET" -> path in listOf(
                "/v2/voice-clones/status",
                "/v2/voice-clones",
                "/v2/voice-clones/revocation-capabilities",
                "/v2/voice-clones/deletion-capabilities",
            ) || Regex(
                "/v2/voice-clones/(?:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|uploads/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|uploads/by-request/[A-Za-z0-9][A-Za-z0-9_-]{7,79}|operations/[A-Za-z0-9][A-Za-z0-9_-]{7,79})",
            ).matches(path)
            "POST" -> path == "/v2/voice-clones/uploads" || Regex(
                "/v2/voice-clones/(?:uploads/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/(?:cancel|create)|uploads/by-request/[A-Za-z0-9][A-Za-z0-9_-]{7,79}/cancel|operations/[A-Za-z0-9][A-Za-z0-9_-]{7,79}/cancel|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/(?:activation-offers|activate|revoke|delete))",
            ).matches(path)
            else -> false
        }
    }
}
