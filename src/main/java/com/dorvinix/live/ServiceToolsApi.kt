/*
 * Sends one authenticated JSON request at a time to a fixed set of service-tool paths, with size
 * limits, a 35-second deadline and cancellation through a ticket captured from SpeechRequestGate.
 * json checks the ticket between steps. It registers a close callback with the gate and schedules
 * a deadline, and both of these queue closeOwned on a single cleanup thread. A process-wide slot,
 * activeTicket, blocks new requests until every stream and the connection are closed. Failed
 * closes keep the slot held until retryCleanup closes them.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * open turns a URL into a connection, and its default casts openConnection.
 */
class ServiceToolsApi(endpoint: String, private val token: String, debug: Boolean, private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) {
    private val base = Catalog.validateEndpoint(endpoint, debug)

    private val gate = SpeechRequestGate()

    // Readers may close this view; the underlying connection stream stays owned by the request cleanup.
    private fun borrowed(input: InputStream) = object : FilterInputStream(input) { override fun close() = Unit }

    // A ticket is bound to the gate generation current at capture, so it can be taken before json
    // and later checked by isCurrent.
    fun capture(): ServiceToolsHttpTicket = ServiceToolsHttpTicket(gate.capture())

    // This turns false once the deadline marks the ticket expired or the gate no longer matches
    // its transport.
    fun isCurrent(t: ServiceToolsHttpTicket): Boolean = !t.expired && gate.generationMatches(t.transport)

    fun cancel() = gate.cancelAll()

    // json calls this between each blocking step, so a stop turns into InterruptedIOException at
    // the next step.
    private fun check(ticket: ServiceToolsHttpTicket) {
        if (!isCurrent(ticket)) throw InterruptedIOException("服务工具请求已停止，请核对原任务。")
        gate.requireCurrent(ticket.transport)
    }

    fun json(path: String, method: String = "GET", body: ByteArray? = null, ticket: ServiceToolsHttpTicket = capture()): ByteArray {
        // GET must have no body and other methods must have one, so a POST with a null body fails.
        // A token containing CR or LF is rejected, which keeps the Authorization header to a
        // single line.
        require(allowed(path, method) && method == "GET" == (body == null) && token.isNotBlank() && token.none { it == '\r' || it == '\n' }) { "服务工具请求地址、身份或方法无效。" }
        // The plan PUT may carry 16,384 bytes and any other body 4,096, so a 5,000-byte POST fails
        // here.
        require(body == null || body.size <= if (path == "/v1/text-control/plan") 16_384 else 4_096) { "服务工具提交资料过大。" }
        check(ticket)
        // Only one request may be in flight until its resources are fully released.
        if (!activeTicket.compareAndSet(null, ticket)) throw IllegalStateException("上一个服务工具连接仍在结算，请稍后读取原任务。")
        var connection: Closeable? = null
        var transportRegistration: AutoCloseable? = null
        // Both the finally block and the close callbacks take the streams with getAndSet, so each
        // stream is handed to close once.
        val input = AtomicReference<InputStream>()
        val requestOutput = AtomicReference<OutputStream>()
        var deadline: ScheduledFuture<*>? = null
        try {
            check(ticket)
            val http = open(URL("$base$path"))
            // Wrapping disconnect as a Closeable lets close record it in the ticket's closed and
            // failed sets.
            val closeable = Closeable { http.disconnect() }
            connection = closeable
            transportRegistration = gate.register(ticket.transport) { later(ticket) { closeOwned(ticket, closeable, input, requestOutput) } }
            // The 35-second deadline is longer than the 30-second read timeout. Marking the ticket
            // expired makes the next check fail.
            deadline = deadlines.schedule(Runnable {
                ticket.expired = true
                later(ticket) { closeOwned(ticket, closeable, input, requestOutput) }
            }, 35, TimeUnit.SECONDS)
            check(ticket)
            http.requestMethod = method
            http.connectTimeout = 15_000
            http.readTimeout = 30_000
            // A redirect stays a 3xx code and goes to the error branch.
            http.instanceFollowRedirects = false
            http.setRequestProperty("Authorization", "Bearer $token")
            http.setRequestProperty("X-Kirin-Playback-Contract", "15")
            http.setRequestProperty("X-Kirin-Clone-Contract", "1")
            http.setRequestProperty("X-Kirin-Audio-Bundle-Contract", "2")
            http.setRequestProperty("X-Kirin-Text-Control-Contract", "1")
            http.setRequestProperty("Accept", "application/json")
            http.setRequestProperty("Accept-Encoding", "identity")
            if (body != null) {
                http.doOutput = true
                http.setFixedLengthStreamingMode(body.size)
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                check(ticket); ticket.networkStarted = true
                val output = http.outputStream
                requestOutput.set(output)
                check(ticket); output.write(body); check(ticket)
                // The output stream is closed before the response is read, and its reference is
                // cleared so the finally block skips it.
                close(ticket, output); requestOutput.compareAndSet(output, null)
            }
            check(ticket); ticket.networkStarted = true
            val code = http.responseCode; check(ticket)
            if (code !in 200..299) {
                val error = http.errorStream; input.set(error)
                // The error body is read through a view whose close is a no-op, and the read stops
                // once the ticket is no longer current.
                val body = AudioErrorBody.read(error?.let { borrowed(it) }) { !isCurrent(ticket) }; check(ticket)
                // trusted is true only for a JSON media type with no encoding or identity. For
                // example, "application/json; charset=utf-8" with no encoding counts as trusted.
                val trusted = http.contentType.orEmpty().substringBefore(';').trim().equals("application/json", true) && http.contentEncoding.let { it.isNullOrBlank() || it.equals("identity", true) }
                throw ServiceToolsHttpException(code, body, trusted)
            }
            // A success response must be non-206 JSON with no encoding or identity, which matches
            // the request headers.
            require(code != 206 && http.contentType.orEmpty().substringBefore(';').trim().equals("application/json", true) && http.contentEncoding.let { it.isNullOrBlank() || it.equals("identity", true) }) { "服务工具响应格式无法确认。" }
            // Task-space reads accept only 200, so a 204 fails here.
            if (path.startsWith("/v1/task-spaces")) require(code == 200) { "规划位读取响应状态无法确认。" }
            val source = http.inputStream; input.set(source)
            // Session paths use SESSION, popup status uses POPUP and every other path uses
            // METADATA.
            val lane = if (path.startsWith("/v1/sessions/")) BundleReadBudget.Lane.SESSION else if (path == "/v1/product-popup/status") BundleReadBudget.Lane.POPUP else BundleReadBudget.Lane.METADATA
            // A missing length (-1) is passed as null, and check runs as the read callback.
            val bytes = BundleReadBudget.read(borrowed(source), lane, http.contentLengthLong.takeIf { it >= 0 }) { check(ticket) }; check(ticket); BundleJson.utf8(bytes); return bytes
        } finally {
            // After the deadline is cancelled, closes run in this order: input, output,
            // connection, then the gate registration.
            deadline?.cancel(false)
            input.getAndSet(null)?.let { close(ticket, it) }
            requestOutput.getAndSet(null)?.let { close(ticket, it) }
            connection?.let { close(ticket, it) }
            transportRegistration?.close()
            // Setting ended under the lock lets settle here and settle in later agree, so
            // whichever runs last frees the slot.
            synchronized(ticket.lock) { ticket.ended = true }
            settle(ticket)
            // Throwing here overrides a return or an earlier exception and leaves the slot held.
            if (!synchronized(ticket.lock) { ticket.failed.isEmpty() }) throw IllegalStateException("连接资源尚未关闭，已保留原操作；请明确重试清理。")
        }
    }

    // The connection is closed first, then any streams not yet taken by the finally block.
    private fun closeOwned(ticket: ServiceToolsHttpTicket, connection: Closeable, input: AtomicReference<InputStream>, output: AtomicReference<OutputStream>) { close(ticket, connection); input.getAndSet(null)?.let { close(ticket, it) }; output.getAndSet(null)?.let { close(ticket, it) } }

    companion object {
        /**
         * Session and attempt IDs must be lowercase hex in UUID form, and task-space numbers must
         * be 1–12, so /v1/task-spaces/13 is rejected.
         */
        fun allowed(path: String, method: String) = when (method) {
            "GET" -> path in setOf("/v1/account", "/v1/capabilities", "/v1/text-control/status", "/v1/product-popup/status", "/v1/credits/status", "/v1/updates/status?platform=android&channel=stable", "/v1/task-spaces") || path.matches(Regex("/v1/task-spaces/(?:[1-9]|1[0-2])")) || path.matches(Regex("/v1/sessions/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) || path.matches(Regex("/v1/text-control/attempts/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) || path.matches(Regex("/v1/credits/(?:operations|reservations)/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) || path.matches(Regex("/v1/credits/balance\\?unit=(?:speech_characters|audio_milliseconds|model_tokens)"))
            "POST" -> path in setOf("/v1/text-control/enable", "/v1/text-control/resume", "/v1/text-control/disable", "/v1/updates/diagnose") || path.matches(Regex("/v1/text-control/attempts/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}/reconcile"))
            "PUT" -> path == "/v1/text-control/plan"
            else -> false
        }

        /**
         * This lives in the companion object, so the slot is shared by all instances.
         */
        private val activeTicket = AtomicReference<ServiceToolsHttpTicket?>()
        /**
         * A single thread runs every queued close one after another.
         */
        private val cleanup = Executors.newSingleThreadExecutor { Thread(it, "kirin-service-tools-http-close").apply { isDaemon = true } }
        private val deadlines = Executors.newSingleThreadScheduledExecutor { Thread(it, "kirin-service-tools-http-deadline").apply { isDaemon = true } }

        // Releases the in-flight slot once the request has ended and no close is pending or failed.
        private fun settle(ticket: ServiceToolsHttpTicket) {
            synchronized(ticket.lock) { if (ticket.ended && ticket.closes == 0 && ticket.failed.isEmpty()) activeTicket.compareAndSet(ticket, null) }
        }

        /**
         * The per-resource lock stops two threads from closing the same resource at once.
         * Resources already closed are skipped, and failed ones are skipped unless retry is set.
         */
        private fun close(ticket: ServiceToolsHttpTicket, resource: Closeable, retry: Boolean = false) {
            synchronized(resource) {
                if (synchronized(ticket.lock) { resource in ticket.closed || !retry && resource in ticket.failed }) return
                val closed = runCatching { resource.close() }.isSuccess
                synchronized(ticket.lock) { if (closed) { ticket.failed.remove(resource); ticket.closed.add(resource) } else ticket.failed.add(resource) }
            }
        }

        private fun later(ticket: ServiceToolsHttpTicket, action: () -> Unit) {
            // The count is raised before the task is queued, so settle cannot free the slot while
            // a close is still waiting.
            synchronized(ticket.lock) { ticket.closes += 1 }
            cleanup.execute { try { action() } finally { synchronized(ticket.lock) { ticket.closes -= 1 }; settle(ticket) } }
        }

        fun busy(): Boolean = activeTicket.get() != null

        fun cleanupPending(): Boolean = activeTicket.get()?.let { synchronized(it.lock) { it.failed.isNotEmpty() } } == true

        /**
         * Nothing is retried while closes are queued. Otherwise the failed resources are closed
         * again on the cleanup thread, and if all succeed, settle frees the slot.
         */
        fun retryCleanup() { val ticket = activeTicket.get() ?: return; val pending = synchronized(ticket.lock) { if (ticket.closes > 0) return; ticket.failed.toList() }; if (pending.isNotEmpty()) later(ticket) { pending.forEach { close(ticket, it, retry = true) } } }
    }
}
