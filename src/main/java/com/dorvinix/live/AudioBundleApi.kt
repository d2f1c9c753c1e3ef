/*
 * Sends authenticated JSON requests to an allow-list of account, voice, bundle and session paths,
 * returning the parsed body for a 2xx response and throwing AudioBundleHttpException otherwise.
 * Each call carries a BundleHttpTicket tied to a SpeechRequestGate generation, and the ticket is
 * rechecked between steps so a cancelled or expired ticket stops the call with
 * InterruptedIOException. The companion's shared active slot allows one request at a time across
 * all instances. That slot is held until the request has ended, no queued close is running and no
 * close has failed. Gate cancellation and a 35-second deadline push connection teardown onto a
 * daemon cleanup thread, and retryCleanup retries closes that failed.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

internal class AudioBundleApi(
    endpoint: String,
    private val token: String,
    debug: Boolean,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // The validated base is joined directly to each path, and every path that allowed() accepts
    // begins with "/v1".
    private val base = Catalog.validateEndpoint(endpoint, debug)
    private val gate = SpeechRequestGate()

    fun capture(): BundleHttpTicket = BundleHttpTicket(gate.capture())
    // A ticket stops being current once its deadline sets expired or the gate generation no longer
    // matches the one it captured.
    fun isCurrent(ticket: BundleHttpTicket): Boolean =
        !ticket.expired && gate.generationMatches(ticket.transport)
    fun cancel() = gate.cancelAll()

    // Runs before every blocking step, so a stale ticket fails fast with InterruptedIOException
    // before also deferring to the gate's own check.
    private fun check(ticket: BundleHttpTicket) {
        if (!isCurrent(ticket)) throw InterruptedIOException("多音色请求已停止，请核对原任务。")
        gate.requireCurrent(ticket.transport)
    }

    // The default ticket is captured at call time; pass one explicitly to tie this call to a
    // generation captured earlier.
    fun json(
        path: String,
        method: String = "GET",
        body: ByteArray? = null,
        ticket: BundleHttpTicket = capture(),
    ): JSONObject {
        LegacySceneAccessPolicy.network(path)
        // GET must have no body and every other method must have one, so DELETE also needs a body;
        // the token goes into a header line, so CR or LF is refused.
        require(allowed(path, method) && (method == "GET") == (body == null) && token.isNotBlank() && '\r' !in token && '\n' !in token) {
            "多音色请求地址、身份或方法无效。"
        }
        require(body == null || body.size <= 4096) { "多音色提交资料过大。" }
        check(ticket)
        // This is the stdlib check, and it throws IllegalStateException while an earlier ticket
        // still holds the process-wide slot; it sits outside the try, so a refusal never clears
        // that ticket.
        check(active.compareAndSet(null, ticket)) { "上一个多音色连接仍在结算，请稍后读取原任务。" }
        // The request thread and the cleanup thread both release streams through these holders,
        // and getAndSet(null) ensures only one of them closes each stream.
        val stream = AtomicReference<InputStream>()
        val outputReference = AtomicReference<OutputStream>()
        var owner: Closeable? = null
        var deadline: ScheduledFuture<*>? = null
        var releaseRegistration: Closeable? = null
        // Set only on the 2xx path; every other path throws before the return.
        lateinit var parsed: JSONObject
        try {
            check(ticket)
            val connection = open(URL(base + path))
            val owned = Closeable { connection.disconnect() }
            owner = owned
            // On gate cancellation, teardown runs through later(), so it counts in ticket.closes
            // and keeps the slot held until it finishes.
            releaseRegistration = gate.register(ticket.transport) {
                later(ticket) {
                    closeOwned(ticket, owned, stream, outputReference)
                }
            }
            // Hard deadline: expire the ticket and tear the connection down from the cleanup thread.
            deadline = deadlines.schedule(Runnable {
                // Expiring the ticket makes every following check throw, even if the gate
                // generation is unchanged.
                ticket.expired = true
                later(ticket) { closeOwned(ticket, owned, stream, outputReference) }
            }, 35, TimeUnit.SECONDS)
            check(ticket)
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // A 3xx response is not followed and falls into the error branch as
            // AudioBundleHttpException.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Kirin-Playback-Contract", "15")
            connection.setRequestProperty("X-Kirin-Clone-Contract", "1")
            connection.setRequestProperty("X-Kirin-Audio-Bundle-Contract", "2")
            connection.setRequestProperty("Accept", "application/json")
            // Ask for an unencoded body; responses with any other encoding are rejected below.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (body != null) {
                connection.doOutput = true
                // Sends exactly body.size bytes with a fixed Content-Length instead of buffering
                // the whole body.
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                check(ticket)
                // Set before the first write so the ticket records that network I/O has begun.
                ticket.networkStarted = true
                connection.outputStream.also {
                    outputReference.set(it)
                    check(ticket)
                    it.write(body)
                    check(ticket)
                    // Closing through close() records a failure on the ticket; compareAndSet
                    // clears the holder only if cleanup has not already taken the stream.
                    close(ticket, it)
                    outputReference.compareAndSet(it, null)
                }
            }
            check(ticket)
            // Also covers GET, which never enters the body branch.
            ticket.networkStarted = true
            // Blocks until the status line arrives, bounded by readTimeout and the 35-second
            // deadline.
            val code = connection.responseCode
            check(ticket)
            if (code in 200..299) {
                // Media-type parameters are ignored, so "application/json; charset=utf-8" passes;
                // a 206 partial response or any encoding other than absent or identity is
                // rejected.
                require(code != 206 && connection.contentType.orEmpty().substringBefore(';').trim().equals("application/json", ignoreCase = true) &&
                    (connection.contentEncoding.isNullOrBlank() || connection.contentEncoding.equals("identity", ignoreCase = true))) { "多音色响应格式无法确认。" }
                val evidenceProbe = connection.inputStream
                stream.set(evidenceProbe)
                // Session paths get the SESSION read budget and all others get METADATA; an
                // unknown length of -1 is passed as null, and the callback rechecks the ticket
                // while reading.
                val lane = if (path.startsWith("/v1/sessions/")) BundleReadBudget.Lane.SESSION else BundleReadBudget.Lane.METADATA
                val evidence = BundleReadBudget.read(
                    evidenceProbe,
                    lane,
                    connection.contentLengthLong.takeIf { it >= 0 },
                ) { check(ticket) }
                check(ticket)
                parsed = JSONObject(BundleJson.utf8(evidence))
            } else {
                val errorProbe = connection.errorStream
                stream.set(errorProbe)
                val errorText = AudioErrorBody.read(errorProbe) { !isCurrent(ticket) }
                check(ticket)
                // A code is kept only if the body parses and the code matches the lowercase
                // pattern, so "quota_exceeded" is kept while "Quota" or malformed JSON yields
                // null.
                val errorCode = runCatching {
                    JSONObject(errorText ?: "").optJSONObject("error")
                        ?.optString("code")
                        ?.takeIf { it.matches(Regex("[a-z][a-z0-9_]{0,79}")) }
                }.getOrNull()
                throw AudioBundleHttpException(code, errorCode)
            }
        } catch (error: Throwable) {
            // Failure teardown matches the success path: cancel the deadline without interrupting,
            // close streams then the connection, unregister, mark ended and try to free the slot.
            deadline?.cancel(false)
            stream.getAndSet(null)?.let { close(ticket, it) }
            outputReference.getAndSet(null)?.let { close(ticket, it) }
            owner?.let { close(ticket, it) }
            releaseRegistration?.close()
            synchronized(ticket.lock) { ticket.ended = true }
            settle(ticket)
            throw error
        }
        deadline?.cancel(false)
        stream.getAndSet(null)?.let { close(ticket, it) }
        outputReference.getAndSet(null)?.let { close(ticket, it) }
        owner?.let { close(ticket, it) }
        releaseRegistration?.close()
        synchronized(ticket.lock) { ticket.ended = true }
        settle(ticket)
        return parsed
    }

    companion object {
        /**
         * Lives in the companion, so one request at a time is enforced across every instance.
         */
        private val active = AtomicReference<BundleHttpTicket?>()
        private fun settle(ticket: BundleHttpTicket) {
            // The slot is freed only for this ticket and only when nothing is queued or failed;
            // otherwise busy() stays true.
            synchronized(ticket.lock) { if (ticket.ended && ticket.closes == 0 && ticket.failed.isEmpty()) active.compareAndSet(ticket, null) }
        }
        private fun close(ticket: BundleHttpTicket, closeable: Closeable) {
            val closed = runCatching { closeable.close() }.isSuccess
            // A later successful retry removes the closeable from failed, which lets settle free
            // the slot.
            synchronized(ticket.lock) { if (closed) ticket.failed.remove(closeable) else ticket.failed += closeable }
        }
        /**
         * Runs on a single daemon thread, so closes run one at a time and never keep the process
         * alive.
         */
        private val cleanup = Executors.newSingleThreadExecutor { command ->
            Thread(command, "kirin-bundle-http-close").apply { isDaemon = true }
        }
        private val deadlines = Executors.newSingleThreadScheduledExecutor { command ->
            Thread(command, "kirin-bundle-http-deadline").apply { isDaemon = true }
        }
        private fun later(ticket: BundleHttpTicket, action: () -> Unit) {
            // Counted before queueing so settle cannot free the slot while the action waits; the
            // finally block uncounts and settles even if the action throws.
            synchronized(ticket.lock) { ticket.closes++ }
            cleanup.execute { try { action() } finally { synchronized(ticket.lock) { ticket.closes-- }; settle(ticket) } }
        }
        private fun closeOwned(ticket: BundleHttpTicket, owner: Closeable, stream: AtomicReference<InputStream>, output: AtomicReference<OutputStream>) {
            close(ticket, owner)
            stream.getAndSet(null)?.let { close(ticket, it) }
            output.getAndSet(null)?.let { close(ticket, it) }
        }
        fun busy(): Boolean = active.get() != null
        fun cleanupPending(): Boolean {
            val ticket = active.get() ?: return false
            return synchronized(ticket.lock) { ticket.failed.isNotEmpty() }
        }
        fun retryCleanup() {
            val ticket = active.get() ?: return
            // Retries are skipped while queued closes are still running, and the failed list is
            // copied under the lock.
            val pending = synchronized(ticket.lock) { if (ticket.closes > 0) return; ticket.failed.toList() }
            if (pending.isNotEmpty()) later(ticket) { pending.forEach { close(ticket, it) } }
        }
        fun allowed(path: String, method: String): Boolean {
            // DELETE has no fixed paths and any unknown method is refused; the patterns below then
            // gate by path, for example "/v1/audio-bundles/<uuid>" allows GET or DELETE, while
            // "/prepare" under it allows POST only.
            val fixed = when (method) {
                "GET" -> setOf("/v1/account", "/v1/capabilities", "/v1/voices", "/v1/voice-clones", "/v1/voice-clones/status", "/v1/audio-bundles", "/v1/audio-bundles/retention-status", "/v1/audio-bundles/history", "/v1/audio-bundles/history/export")
                "POST" -> setOf("/v1/audio-bundles", "/v1/audio-bundles/request-window")
                "DELETE" -> emptySet()
                else -> return false
            }
            val uuid = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
            if (path in fixed) return true
            val bundle = "/v1/audio-bundles/$uuid"
            if (Regex("$bundle/(?:prepare|cancel|delete-continue)").matches(path)) return method == "POST"
            // This is the only path that accepts a query string, and only a single windowId
            // holding a lowercase UUID.
            if (Regex("/v1/audio-bundles/operations/$uuid(?:\\?windowId=$uuid)?").matches(path)) return method == "GET"
            if (Regex(bundle).matches(path)) return method == "GET" || method == "DELETE"
            if (Regex("/v1/sessions/$uuid/(?:audio-bundle|control|ack)").matches(path)) return method == "POST"
            if (Regex("/v1/sessions/$uuid").matches(path)) return method == "GET"
            return false
        }
    }
}
