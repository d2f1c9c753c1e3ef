/*
 * Sends one authenticated HTTP GET or POST at a time to a scene service. It accepts only paths
 * that match a fixed allow-list, and it returns either response bytes under a size cap or speech
 * audio checked against a hash. Each exchange captures a ticket from SpeechRequestGate and checks
 * it again and again. A caller's predicate, cancel() or the timeout deadline can end the request
 * at any of those checks. A companion-level slot holds at most one in-flight ticket across all
 * instances, and only a single daemon thread closes connections and streams. If a close fails, the
 * failure is kept on the ticket and the slot stays held until retryCleanup closes that item.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The open parameter lets the connection factory be swapped out. timeoutSeconds sets the deadline
 * for a whole exchange, which is separate from the socket timeouts set on each connection.
 */
class SceneProtocolApi(
    endpoint: String,
    private val token: String,
    debug: Boolean,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val timeoutSeconds: Long = 35L,
) {
    // exchange adds the path directly after this value with no separator. Every allowed path
    // starts with '/'.
    val endpoint = Catalog.validateEndpoint(endpoint, debug)
    private val gate = SpeechRequestGate()
    // A distinct identity object for each instance. It is passed to permit.consume, so a dispatch
    // permit is tied to this client.
    val clientKey = Any()

    fun capture() = SceneProtocolHttpTicket(gate.capture())

    // True only while the deadline has not marked the ticket expired and the gate still reports
    // the generation captured in the ticket.
    fun current(t: SceneProtocolHttpTicket) = !t.expired && gate.generationMatches(t.transport)

    // In-flight exchanges notice this at their next checked() call, when the gate generation no
    // longer matches.
    fun cancel() {
        gate.cancelAll()
    }

    // Any failure from gate.requireCurrent becomes the same cancelled error, so callers only have
    // to handle one code.
    private fun check(ticket: SceneProtocolHttpTicket) {
        sceneRequire(current(ticket), "scene_protocol_cancelled")
        try { gate.requireCurrent(ticket.transport) } catch (e: Exception) { throw SceneProtocolException("scene_protocol_cancelled") }
    }

    // The caller's predicate is checked first, and then the ticket's own currency.
    private fun checked(stillCurrent: () -> Boolean, ticket: SceneProtocolHttpTicket) {
        sceneRequire(stillCurrent(), "scene_protocol_cancelled")
        check(ticket)
    }

    // A GET never carries a body or a permit. Only the payload bytes are returned.
    fun get(
        path: String,
        account: SceneProtocolAccount? = null,
        current: () -> Boolean,
        contentVersion: Int? = null,
        replyPolicyReviewed: Boolean = false,
    ) = exchange(path, "GET", null, null, account, current, contentVersion, null, replyPolicyReviewed).bytes

    // POSTs that create sessions or touch playback, speech, comments, page-room or interactions
    // need an account, and the permit is authorized against that account before any transport work
    // starts. For example, "/v1/session-creations/<id>/cancel" matches none of these substrings
    // and skips the check.
    fun post(
        path: String,
        body: ByteArray,
        permit: SceneProtocolDispatchPermit,
        account: SceneProtocolAccount?,
        current: () -> Boolean,
        contentVersion: Int? = null,
        replyPolicyReviewed: Boolean = false,
    ): ByteArray {
        if (path == "/v1/session-creations" || path.contains("/playback/") || path.contains("/speech") ||
            path.contains("/comments") || path.contains("/page-comments") || path.contains("/page-room") ||
            path.contains("/interactions")
        ) {
            permit.requireAuthorization(SceneProtocolCreationAdmission.requireAccount(account))
        }
        return exchange(path, "POST", body, permit, account, current, contentVersion, null, replyPolicyReviewed).bytes
    }

    // The metadata must be "ready" and declare 3 to 8_388_608 audio bytes. The query is rewritten
    // from ".../speech/<id>?expectedScope=..." to
    // ".../speech/<id>/audio?expectedScope=...&expectedAudioHash=<sha256>", which has to match the
    // audio pattern in allowed().
    fun audio(expected: SceneSpeechMetadata, account: SceneProtocolAccount, current: () -> Boolean): SceneSpeechDownload {
        expected.original.validate()
        val audio = expected.audio ?: throw SceneProtocolException("scene_speech_audio_unavailable")
        sceneRequire(expected.status == "ready" && audio.byteLength in 3..8_388_608, "scene_speech_audio_unavailable")
        SceneProtocolModels.hash(audio.sha256)
        val payload = exchange(
            expected.original.query.replace("?", "/audio?") + "&expectedAudioHash=${audio.sha256}",
            "GET", null, null, account, current, null, expected, false,
        )
        val bytes = payload.bytes
        // If the response had no projection header, the payload is closed before the call fails.
        return SceneSpeechDownload(
            bytes,
            payload.projection ?: run {
                payload.close()
                throw SceneProtocolException("scene_speech_audio_invalid")
            },
        )
    }

    // Runs one request from start to finish. The steps are: validate the request, claim the shared
    // transport slot, register cancellation and deadline hooks, send, read with checks, and
    // release. Every return path and every throw path goes through the finally block, which
    // releases the slot.
    private fun exchange(
        path: String,
        method: String,
        body: ByteArray?,
        permit: SceneProtocolDispatchPermit?,
        account: SceneProtocolAccount?,
        stillCurrent: () -> Boolean,
        contentVersion: Int?,
        audio: SceneSpeechMetadata?,
        replyPolicyReviewed: Boolean,
    ): SceneProtocolPayload {
        val ticket = capture()
        // Session, playback and content reads may be large; every other response is small.
        val limit = when {
            path.contains("/session?") || path.contains("/playback?") || path.startsWith("/v1/session-creations/content?") -> 4_194_304
            else -> 16_384
        }
        val authorizationId = account?.authorizationId
        val connection = AtomicReference<Closeable?>()
        val input = AtomicReference<InputStream?>()
        val output = AtomicReference<OutputStream?>()
        var registration: Closeable? = null
        var deadline: ScheduledFuture<*>? = null
        var decodedProjection: ByteArray? = null
        var protectedAudioBytes: ByteArray? = null
        var payload: SceneProtocolPayload? = null
        // Set once this call holds the process-wide transport slot and must release it.
        var owned = false
        return try {
            val policyMatches = allowed(path, method)
            // The path must be allowed for the method, and a GET must have no body while a POST
            // must have one. The token must not be blank and must contain no CR or LF, so the
            // Authorization header cannot be split.
            sceneRequire(policyMatches && (method == "GET") == (body == null) && token.isNotBlank() && token.none { it == '\r' || it == '\n' }, "scene_protocol_request_invalid")
            // Audio metadata must be present exactly when the path is an audio read.
            sceneRequire((audio != null) == path.contains("/audio?"), "scene_protocol_request_invalid")
            // A body must be between 1 and 262_144 bytes, or up to 524_288 bytes when the reply
            // policy has been reviewed.
            sceneRequire(body == null || body.size in 1..(if (replyPolicyReviewed) 524_288 else 262_144), "scene_protocol_request_invalid")
            if (path.contains("/speech") || path.contains("/comments") || path.contains("/page-comments") ||
                path.contains("/page-room") || path.contains("/interactions")
            ) SceneProtocolCreationAdmission.requireAccount(account)
            // An explicit content version must be 3 or 4, and either one requires an authorization
            // id.
            sceneRequire(contentVersion == null || ((contentVersion == 3 && authorizationId != null) || (contentVersion == 4 && authorizationId != null)), "scene_protocol_content_required")
            checked(stillCurrent, ticket)
            // Only one exchange in the whole process may hold the slot. owned is set only after
            // the claim succeeds, so the finally block never releases a slot that belongs to
            // another ticket.
            sceneRequire(active.compareAndSet(null, ticket), "scene_protocol_transport_busy")
            owned = true
            // The body is published on the ticket so the cancellation and deadline hooks can zero
            // it from other threads.
            ticket.body.set(body)
            // If the gate cancels this ticket, the body is wiped and the connection and streams
            // are closed on the cleanup thread.
            registration = gate.register(ticket.transport) {
                ticket.body.get()?.fill(0)
                later(ticket) { closeOwned(connection, input, output, ticket) }
            }
            // When the deadline fires, the ticket is marked expired, which makes current() false.
            // The body is wiped and the resources are closed asynchronously in the same way.
            deadline = deadlines.schedule(Runnable {
                ticket.expired = true
                ticket.body.get()?.fill(0)
                later(ticket) { closeOwned(connection, input, output, ticket) }
            }, timeoutSeconds, TimeUnit.SECONDS)
            // Checked again after the hooks are registered, to catch a cancellation that happened
            // before they existed.
            checked(stillCurrent, ticket)
            if (method == "POST") {
                sceneRequire(permit != null && body != null, "scene_protocol_dispatch_denied")
                // The permit is consumed only after the slot is held. It is bound to this client,
                // the path and the exact body.
                permit!!.consume(clientKey, path, body!!)
            }
            val connected = open(URL(endpoint + path))
            // A Closeable wrapper that disconnects, so async closers can abort a blocked connect
            // or read.
            connection.set(Closeable { connected.disconnect() })
            checked(stillCurrent, ticket)
            connected.requestMethod = method
            // Socket-level timeouts. The overall deadline above still caps the whole exchange.
            connected.connectTimeout = 15_000; connected.readTimeout = 30_000
            // A 3xx response is not followed, and it then fails the status check below.
            connected.instanceFollowRedirects = false
            connected.setRequestProperty("Authorization", "Bearer $token")
            connected.setRequestProperty("Accept", if (audio != null) "audio/mpeg" else "application/json")
            connected.setRequestProperty("Accept-Encoding", "identity")
            connected.setRequestProperty("X-Kirin-Scene-Creation-Contract", "1")
            connected.setRequestProperty("X-Kirin-Scene-Idle-Contract", "1")
            connected.setRequestProperty("X-Kirin-Scene-Question-Contract", "1")
            if (path.contains("/playback")) connected.setRequestProperty("X-Kirin-Scene-Playback-Contract", "1")
            if (path.contains("/interactions")) {
                SceneProtocolCreationAdmission.requireAccount(account)
                connected.setRequestProperty("X-Kirin-Scene-Interaction-Contract", "1")
            }
            if (path.contains("/comments") || path.contains("/page-comments") || path.contains("/page-room")) {
                SceneProtocolCreationAdmission.requireAccount(account)
                val contract = when {
                    path.contains("/page-room") -> "X-Kirin-Scene-Page-Room-Contract"
                    path.contains("/page-comments") -> "X-Kirin-Scene-Page-Comment-Contract"
                    else -> "X-Kirin-Scene-Comment-Contract"
                }
                // Page comments send contract version "2", while comments and page-room send "1".
                connected.setRequestProperty(contract, if (path.contains("/page-comments")) "2" else "1")
            }
            if (path.contains("/speech")) {
                connected.setRequestProperty("X-Kirin-Scene-Speech-Contract", "1")
                connected.setRequestProperty("X-Kirin-Scene-Speech-Rewrite-Contract", "1")
                connected.setRequestProperty("X-Kirin-Scene-Speech-Reply-Contract", "1")
                connected.setRequestProperty("X-Kirin-Scene-Interaction-Contract", "1")
                if (audio != null || path.contains("/validation?")) connected.setRequestProperty("X-Kirin-Scene-Speech-Playback-Contract", "1")
                if (path.contains("/cancel")) connected.setRequestProperty("X-Kirin-Scene-Speech-Cancellation-Contract", "1")
            }
            if (path == "/v1/session-creations" || path.startsWith("/v1/session-creations/content?")) {
                // Uses the explicit content version if one is given. Otherwise it sends "3" when
                // an authorization id is present and "1" when it is not.
                connected.setRequestProperty("X-Kirin-Scene-Creation-Content-Contract", contentVersion?.toString() ?: if (authorizationId != null) "3" else "1")
            }
            if (replyPolicyReviewed) {
                // A reviewed reply policy is only valid on creation or content requests that carry
                // an authorization id.
                sceneRequire(authorizationId != null && (path == "/v1/session-creations" || path.startsWith("/v1/session-creations/content?")), "scene_reply_policy_invalid")
                connected.setRequestProperty("X-Kirin-Scene-Reply-Policy-Contract", "1")
            }
            if (path.contains("/session?")) { connected.setRequestProperty("X-Kirin-Scene-Creation-Read-Contract", "1"); connected.setRequestProperty("X-Kirin-Clone-Contract", "1"); connected.setRequestProperty("X-Kirin-Audio-Bundle-Contract", "2") }
            // Sends "16" for content version 4 and for session, playback or speech paths, and "15"
            // otherwise. For example, "/v1/account" sends "15".
            connected.setRequestProperty("X-Kirin-Playback-Contract", if (contentVersion == 4 || path.contains("/session?") || path.contains("/playback") || path.contains("/speech")) "16" else "15")
            if (path == "/v1/account") connected.setRequestProperty("X-Kirin-Account-Contract", "3")
            if (account != null) {
                connected.setRequestProperty("X-Kirin-Tenant-Projection-Contract", "1")
                connected.setRequestProperty("X-Kirin-Expected-Tenant-Instance", account.tenantInstanceId)
            }
            if (authorizationId != null) {
                // The authorization id is run through SceneProtocolModels.hash, whose result is
                // discarded, before the id goes into a header.
                SceneProtocolModels.hash(authorizationId)
                connected.setRequestProperty("X-Kirin-Scene-Authorization-Contract", "1")
                connected.setRequestProperty("X-Kirin-Expected-Authorization", authorizationId)
            }
            if (body != null) {
                connected.doOutput = true
                // Fixed-length mode sends exactly body.size bytes without chunking.
                connected.setFixedLengthStreamingMode(body.size)
                connected.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                checked(stillCurrent, ticket)
                val stream = connected.outputStream
                output.set(stream)
                checked(stillCurrent, ticket)
                stream.write(body)
                checked(stillCurrent, ticket)
                // The stream is closed through close(), which records a failure on the ticket
                // instead of throwing. The check below turns any recorded failure into
                // close_pending.
                close(ticket, stream)
                output.compareAndSet(stream, null)
                sceneRequire(synchronized(ticket.lock) { ticket.failed.isEmpty() }, "scene_protocol_transport_close_pending")
                // The request body is wiped as soon as it has been sent.
                body.fill(0)
            }
            checked(stillCurrent, ticket)
            val status = connected.responseCode
            checked(stillCurrent, ticket)
            // Only 200 is accepted, except that 201 is also allowed for the creation POST. The
            // error stream is stored so closeOwned closes it.
            if (status != 200 && !(path == "/v1/session-creations" && method == "POST" && status == 201)) {
                input.set(connected.errorStream)
                throw SceneProtocolHttpIssue(status)
            }
            val mediaType = connected.contentType.orEmpty().substringBefore(';').trim()
            // The media type must match what was sent in Accept, and the encoding must be absent
            // or identity, matching the Accept-Encoding that was sent.
            sceneRequire(mediaType.equals(if (audio != null) "audio/mpeg" else "application/json", true) && (connected.contentEncoding.isNullOrBlank() || connected.contentEncoding.equals("identity", true)), "scene_protocol_response_invalid")
            val contentLength = connected.contentLengthLong
            if (audio != null) {
                val expectedAudio = audio.audio!!
                // The audio Content-Length must equal the declared byteLength exactly.
                sceneRequire(contentLength == expectedAudio.byteLength.toLong(), "scene_speech_audio_invalid")
                // There must be exactly one projection header value of 1 to 22_000 URL-safe Base64
                // characters with no padding. It must decode to at most 16_384 bytes and re-encode
                // to the same text, which rejects any non-canonical encoding.
                val values = connected.headerFields.entries.filter { it.key != null && it.key.equals("X-Kirin-Scene-Speech-Projection", true) }.flatMap { it.value.orEmpty() }
                sceneRequire(values.size == 1 && values[0].length in 1..22_000 && Regex("[A-Za-z0-9_-]+").matches(values[0]), "scene_speech_audio_invalid")
                val projection = Base64.getUrlDecoder().decode(values[0])
                decodedProjection = projection
                sceneRequire(projection.size <= 16_384 && Base64.getUrlEncoder().withoutPadding().encodeToString(projection) == values[0], "scene_speech_audio_invalid")
                val audioBytes = ByteArray(expectedAudio.byteLength)
                protectedAudioBytes = audioBytes
                val stream = connected.inputStream
                input.set(stream)
                var written = 0
                // Reads in chunks of at most 65_536 bytes. A read that returns 0 or -1 before
                // byteLength bytes have arrived means the audio was truncated.
                while (written < expectedAudio.byteLength) {
                    checked(stillCurrent, ticket)
                    val read = stream.read(audioBytes, written, minOf(65_536, expectedAudio.byteLength - written))
                    sceneRequire(read > 0, "scene_speech_audio_invalid")
                    written += read
                }
                checked(stillCurrent, ticket)
                // Any byte after the declared length is rejected.
                sceneRequire(stream.read() == -1, "scene_speech_audio_invalid")
                checked(stillCurrent, ticket)
                // The full buffer must hash to the expected SHA-256 before it is returned.
                sceneRequire(ServiceToolsModels.sha(audioBytes) == expectedAudio.sha256, "scene_speech_audio_invalid")
                checked(stillCurrent, ticket)
                return SceneProtocolPayload(audioBytes, projection).also { payload = it }
            }
            // A declared length over the limit is rejected before any body bytes are read.
            sceneRequire(contentLength < 0 || contentLength <= limit, "scene_protocol_response_too_large")
            val stream = connected.inputStream
            input.set(stream)
            val buffer = SceneProtocolBuffer()
            val temporary = ByteArray(2048)
            try {
                while (true) {
                    checked(stillCurrent, ticket)
                    // Asks for at most limit+1 bytes in total, so one extra byte is enough to
                    // reveal an overflow. For example, with a limit of 16_384 and 16_000 bytes
                    // buffered, up to 385 bytes are requested, and reaching 16_385 fails the next
                    // check.
                    val read = stream.read(temporary, 0, minOf(temporary.size, limit + 1 - buffer.size()))
                    if (read < 0) break
                    // Every request asks for at least one byte, so a zero-byte read is treated as
                    // invalid.
                    sceneRequire(read > 0, "scene_protocol_response_invalid")
                    buffer.write(temporary, 0, read)
                    sceneRequire(buffer.size() <= limit, "scene_protocol_response_too_large")
                }
                checked(stillCurrent, ticket)
                // When the server declared a length, the bytes received must match it exactly.
                sceneRequire(contentLength < 0 || buffer.size().toLong() == contentLength, "scene_protocol_response_invalid")
                SceneProtocolPayload(buffer.toByteArray(), null).also { payload = it }
            } finally {
                // The scratch array and the buffer are wiped. The payload keeps its own copy from
                // toByteArray.
                temporary.fill(0)
                buffer.erase()
            }
        } catch (e: SceneProtocolException) {
            protectedAudioBytes?.fill(0)
            decodedProjection?.fill(0)
            throw e
        } catch (e: SceneProtocolHttpIssue) {
            protectedAudioBytes?.fill(0)
            decodedProjection?.fill(0)
            throw e
        } catch (e: Exception) {
            protectedAudioBytes?.fill(0)
            decodedProjection?.fill(0)
            throw SceneProtocolException("scene_protocol_transport_unknown")
        } finally {
            body?.fill(0)
            ticket.body.set(null)
            deadline?.cancel(false)
            // Cleanup order: close the resources synchronously, unregister from the gate, mark the
            // ticket ended, then settle. The slot is freed only if no close is pending or failed.
            // Even a successful result is closed and dropped if the ticket or the caller stopped
            // being current meanwhile.
            if (owned) {
                try {
                    closeOwned(connection, input, output, ticket)
                    registration?.close()
                    synchronized(ticket.lock) { ticket.ended = true }
                    settle(ticket)
                    sceneRequire(synchronized(ticket.lock) { ticket.failed.isEmpty() }, "scene_protocol_transport_close_pending")
                    sceneRequire(stillCurrent() && current(ticket), "scene_protocol_cancelled")
                } catch (e: Exception) {
                    payload?.close()
                    protectedAudioBytes?.fill(0)
                    decodedProjection?.fill(0)
                    throw e
                }
            }
        }
    }

    // The state here is shared by every instance in the process.
    companion object {
        private val active = AtomicReference<SceneProtocolHttpTicket?>()
        fun busy() = active.get() != null
        /**
         * True while the held ticket still has resources that could not be closed.
         */
        fun cleanupPending() = active.get()?.let { synchronized(it.lock) { it.failed.isNotEmpty() } } == true
        /**
         * Does nothing while async closes are still running. Otherwise it force-retries each
         * failed item on the cleanup thread, and settle may then free the slot.
         */
        fun retryCleanup() {
            val ticket = active.get() ?: return
            val pending = synchronized(ticket.lock) { if (ticket.closing > 0) return; ticket.failed.toList() }
            if (pending.isNotEmpty()) later(ticket) { pending.forEach { close(ticket, it, true) } }
        }

        /**
         * A single daemon thread, so asynchronous closes run one at a time and never keep the JVM
         * alive.
         */
        private val cleanup = Executors.newSingleThreadExecutor { work -> Thread(work, "kirin-scene-protocol-close").apply { isDaemon = true } }
        private val deadlines = Executors.newSingleThreadScheduledExecutor { work -> Thread(work, "kirin-scene-protocol-deadline").apply { isDaemon = true } }
        /**
         * Frees the slot only when the exchange has ended, no close is queued and nothing has
         * failed. compareAndSet leaves a newer ticket in place.
         */
        private fun settle(ticket: SceneProtocolHttpTicket) {
            synchronized(ticket.lock) {
                if (ticket.ended && ticket.closing == 0 && ticket.failed.isEmpty()) active.compareAndSet(ticket, null)
            }
        }
        /**
         * Locking on the item stops two threads from closing it at once. Items already closed are
         * skipped, and earlier failures are skipped unless force is set. A success moves the item
         * from failed to closed.
         */
        private fun close(ticket: SceneProtocolHttpTicket, item: Closeable, force: Boolean = false) {
            synchronized(item) {
                if (synchronized(ticket.lock) { ticket.closed.contains(item) || (!force && ticket.failed.contains(item)) }) return
                val success = runCatching { item.close() }.isSuccess
                synchronized(ticket.lock) { if (success) { ticket.failed.remove(item); ticket.closed.add(item) } else ticket.failed.add(item) }
            }
        }
        /**
         * closing is counted before the work is queued, so settle cannot free the slot while a
         * close is still waiting to run.
         */
        private fun later(ticket: SceneProtocolHttpTicket, work: () -> Unit) {
            synchronized(ticket.lock) { ticket.closing++ }
            cleanup.execute {
                try { work() } finally {
                    synchronized(ticket.lock) { ticket.closing-- }
                    settle(ticket)
                }
            }
        }
        /**
         * The connection reference is read but not cleared. Repeated calls rely on the ticket's
         * closed set to avoid a second disconnect.
         */
        private fun closeOwned(connection: AtomicReference<Closeable?>, input: AtomicReference<InputStream?>, output: AtomicReference<OutputStream?>, ticket: SceneProtocolHttpTicket) {
            connection.get()?.let { close(ticket, it) }
            input.getAndSet(null)?.let { close(ticket, it) }
            output.getAndSet(null)?.let { close(ticket, it) }
        }
        /**
         * The allow-list for each method. IDs must be lowercase hex UUIDs and expected values must
         * be 64 hex characters, with query parameters in this exact order. For example,
         * "/v1/session-creations/status" passes as a GET but not as a POST, and any other method
         * is refused.
         */
        fun allowed(path: String, method: String) = when (method) {
            "GET" -> Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/playback/preflight\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}&expectedToken=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/interactions/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}&expectedInteractionHash=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/(?:comments|page-comments)/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}&expectedCommentHash=[a-f0-9]{64}").matches(path) ||
                path in setOf("/v1/account", "/v1/capabilities", "/v1/session-creations/status") ||
                Regex("/v1/session-creations/content\\?scriptId=[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}&expectedScope=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\?expectedScope=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/session\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/playback\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/playback/operations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}&expectedOperationHash=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/speech/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}(?:/(?:cancellation|transcript))?\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}&expectedSpeechHash=[a-f0-9]{64}").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/speech/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/(?:audio|validation)\\?expectedScope=[a-f0-9]{64}&expectedRequestHash=[a-f0-9]{64}&expectedSpeechHash=[a-f0-9]{64}&expectedAudioHash=[a-f0-9]{64}").matches(path)
            "POST" -> Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/(?:comments|page-comments|page-room|interactions)").matches(path) ||
                path == "/v1/session-creations" ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/cancel").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/playback/operations").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/playback/operations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/cancel").matches(path) ||
                Regex("/v1/session-creations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/speech(?:/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/cancel)?").matches(path)
            else -> false
        }
    }
}
