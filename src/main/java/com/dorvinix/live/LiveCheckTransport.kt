/*
 * Sends one authenticated HTTP GET or POST at a time to a validated base endpoint and returns the
 * status, a size-capped body and selected response headers. request() claims a busy flag under the
 * lock and starts a daemon watchdog thread that tears down the connection and stream when the
 * total budget runs out. Between steps it calls check() and reads the cancelled flag. cancel() may
 * run on another thread: it marks the transport cancelled and closes whatever request() has
 * published into the shared fields. Each exit path counts down the latch so the watchdog stops
 * waiting, and clears busy.
 */
package com.dorvinix.live

import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class LiveCheckTransport(
    endpoint: String,
    private val token: String,
    debug: Boolean,
    private val totalTimeoutMillis: Long = 90_000,
    private val emit: (() -> Unit) -> Unit = { it() },
    private val open: (URL) -> HttpURLConnection = { (it.openConnection() as HttpURLConnection) },
) {
    private val base = Catalog.validateEndpoint(endpoint, debug)
    // lock guards active, stream, busy and the writes of cancelled; cancelled is volatile because
    // request() also reads it outside the lock.
    private val lock = Any()
    private var active: HttpURLConnection? = null
    private var stream: InputStream? = null
    // Nothing resets cancelled, so after cancel() every later request() on this instance throws
    // InterruptedIOException.
    @Volatile private var cancelled = false
    private var busy = false

    fun cancel() {
        val pair: Pair<HttpURLConnection?, InputStream?>
        // The pair is taken and the fields cleared under the lock, but disconnect and close run
        // outside it, so a slow teardown never holds the lock.
        synchronized(lock) {
            cancelled = true; pair = active to stream
            active = null; stream = null
        }
        runCatching { pair.first?.disconnect() }
        runCatching { pair.second?.close() }
    }

    fun request(
        path: String,
        body: ByteArray? = null,
        audio: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ): LiveCheckHttpResponse {
        // The token is placed in the Authorization header, so a CR or LF in it would break the
        // header line.
        if (token.isBlank() || token.any { it == '\r' || it == '\n' }) {
            throw IllegalArgumentException("请先在连接页填写本服务的访问令牌。")
        }
        // The path is appended to base verbatim, so it must stay under /v1/ and carry no fragment
        // or line breaks.
        require(path.startsWith("/v1/") && "#" !in path && "\r" !in path && "\n" !in path)
        require(totalTimeoutMillis in 1..300_000)
        val started = System.nanoTime()
        val budget = TimeUnit.MILLISECONDS.toNanos(totalTimeoutMillis)
        val timedOut = AtomicBoolean(false)
        // busy allows one request per instance; a concurrent second call fails at once with
        // IllegalStateException instead of waiting.
        synchronized(lock) {
            if (cancelled) throw InterruptedIOException("请求已取消")
            if (busy) throw IllegalStateException("请求仍在处理，请等待结束。")
            busy = true
        }
        val finished = CountDownLatch(1)
        val connectionRef = AtomicReference<HttpURLConnection?>()
        val streamRef = AtomicReference<InputStream?>()
        // Watchdog: once the overall budget runs out, tear down whatever is still open.
        val deadline = Thread({
            // Elapsed time is measured from started, so time spent before the thread runs still
            // counts; an exhausted budget waits zero and fires at once.
            val remaining = budget - (System.nanoTime() - started)
            if (!finished.await(remaining.coerceAtLeast(0), TimeUnit.NANOSECONDS)) {
                timedOut.set(true)
                val currentConnection = connectionRef.get(); val currentStream = streamRef.get()
                runCatching { currentConnection?.disconnect() }
                runCatching { currentStream?.close() }
            }
        }, "kirin-http-deadline").apply { isDaemon = true }
        var transportConnection: HttpURLConnection? = null
        var transportStream: InputStream? = null
        // check() also compares elapsed time itself, so an overrun is caught even before the
        // watchdog has woken.
        fun check() { if (timedOut.get() || System.nanoTime() - started >= budget) throw SocketTimeoutException("请求时间过长，结果未交付；重试前请留意可能重复计费。") }
        val response = try {
            deadline.start()
            check()
            val conn = open(URL(base + path)); transportConnection = conn
            connectionRef.set(conn)
            check()
            // Testing cancelled and publishing active in one synchronized block means either
            // cancel() sees this connection or this line sees cancelled.
            synchronized(lock) { if (cancelled) throw InterruptedIOException("请求已取消"); active = conn }
            conn.requestMethod = if (body == null) "GET" else "POST"
            // Phase timeouts are capped by the total budget; the default of 90000 gives connect
            // 15000 and read 75000, while a budget of 10000 gives 10000 for both.
            conn.connectTimeout = minOf(15_000, totalTimeoutMillis).toInt()
            conn.readTimeout = minOf(75_000, totalTimeoutMillis).toInt()
            // With redirects off, a 3xx status is returned as the response rather than followed.
            conn.instanceFollowRedirects = false; conn.useCaches = false
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", if (audio) "audio/mpeg" else "application/json")
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("X-Kirin-Clone-Contract", "1")
            for ((name, value) in headers) {
                // Extra headers must use an allowlisted name and a non-blank value without CR or
                // LF; anything else fails with IllegalArgumentException.
                require(
                    name in setOf("X-Kirin-Account-Contract", "X-Kirin-Tenant-Projection-Contract", "X-Kirin-Expected-Tenant-Instance", "X-Kirin-Instance-Library-Contract", "X-Kirin-Instance-Live-Check-Contract", "X-Kirin-Shop-Auth-Contract", "X-Kirin-Shop-Auth-Proof", "X-Kirin-Generalization-Contract", "X-Kirin-Generalization-Batch-Contract", "X-Kirin-Generalization-Recovery-Contract", "X-Kirin-Product-Draft-Contract", "X-Kirin-Product-Draft-Batch-Contract", "X-Kirin-Product-Draft-Recovery-Contract", "X-Kirin-Preview-Contract", "X-Kirin-Preview-Text-Contract", "X-Kirin-Voice-Audition-Contract", "X-Kirin-Voice-Audition-Archive-Contract", "X-Kirin-Voice-Audition-Details-Contract", "X-Kirin-Reply-Policy-Draft-Contract", "X-Kirin-Voice-Assignment-Draft-Contract", "X-Kirin-Expected-Authorization", "X-Kirin-Branding-Contract", "X-Kirin-Live-Link-Contract", "X-Kirin-Distribution-Contract",
                    ) && value.isNotBlank() && "\r" !in value && "\n" !in value,
                ); conn.setRequestProperty(name, value)
            }
            if (body != null) {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                check(); if (cancelled) throw InterruptedIOException("请求已取消")
                conn.outputStream.use { output ->
                    check()
                    if (cancelled) throw InterruptedIOException("请求已取消")
                    // The guards are repeated inside the block handed to emit, so they apply
                    // whenever emit actually runs the write.
                    emit { check(); if (cancelled) throw InterruptedIOException("请求已取消"); output.write(body) }
                }
            }
            check(); if (cancelled) throw InterruptedIOException("请求已取消")
            // responseCode blocks until headers arrive; a watchdog disconnect is what interrupts a
            // stalled wait here.
            val status = conn.responseCode
            check()
            // A non-2xx body comes from errorStream, which may be null and then yields an empty
            // byte array.
            val rawInput = if (status in 200..299) conn.inputStream else conn.errorStream
            transportStream = rawInput
            streamRef.set(rawInput)
            val streamCancelled = synchronized(lock) {
                if (cancelled) true else { stream = rawInput; false }
            }
            if (streamCancelled) {
                runCatching { rawInput?.close() }; throw InterruptedIOException("请求已取消")
            }
            check()
            // Limits: 2xx audio uses AUDIO_BYTES, the three listed paths 4194304 bytes, other 2xx
            // 2097152 bytes, and any non-2xx 65536 bytes; the path must match exactly.
            val limit = if (status in 200..299) when {
                audio -> LiveCheckPolicy.AUDIO_BYTES
                path in setOf("/v1/voices", "/v1/voice-audition/status", "/v1/voice-audition/archive-recovery-inventory") -> 4 * 1024 * 1024
                else -> 2 * 1024 * 1024
            } else 65_536
            // An unknown length is -1, so this only rejects a declared oversize; the bounded read
            // enforces the limit while reading.
            if (conn.contentLengthLong > limit) throw IllegalArgumentException("服务响应超过读取限额。")
            val bytes = rawInput?.use {
                // The callback runs check(), which throws on timeout, and reports cancelled so the
                // read can stop early.
                LiveCheckPolicy.readBounded(it, limit) { check(); cancelled } ?: ByteArray(0)
            } ?: ByteArray(0)
            check(); if (cancelled) throw InterruptedIOException("请求已取消")
            // Identity was requested and the body is not decoded, so any other declared encoding
            // is rejected.
            conn.contentEncoding?.let { encoding ->
                if (encoding.isNotBlank() && !encoding.equals("identity", ignoreCase = true)) {
                    throw IllegalArgumentException("服务响应编码不受支持。")
                }
            }
            // When a length is declared, the bytes actually read must equal it; -1 skips the
            // comparison.
            if (conn.contentLengthLong >= 0L && conn.contentLengthLong != bytes.size.toLong()) {
                throw IllegalArgumentException("服务响应长度不一致。")
            }
            LiveCheckHttpResponse(
                status,
                bytes,
                conn.contentType.orEmpty(),
                conn.getHeaderField("X-Kirin-Audio-SHA256").orEmpty(),
                conn.getHeaderField("X-Kirin-Reply-Id").orEmpty(),
                conn.getHeaderField("X-Kirin-Instance-Live-Check-Projection").orEmpty(),
                conn.contentLengthLong,
                conn.getHeaderField("X-Kirin-Preview-Contract").orEmpty(),
                conn.getHeaderField("X-Kirin-Audio-Bytes").orEmpty(),
                conn.getHeaderField("Cache-Control").orEmpty(),
                conn.getHeaderField("X-Kirin-Voice-Audition-Projection").orEmpty(),
            ).also {
                // Counting down first lets the watchdog finish without tearing anything down; the
                // shared fields are cleared only if cancel() has not already replaced them.
                finished.countDown(); connectionRef.set(null); streamRef.set(null)
                runCatching { conn.disconnect() }
                runCatching { rawInput?.close() }
                synchronized(lock) { if (active === conn) { active = null; stream = null }; busy = false }
            }
        } catch (error: Throwable) {
            // An exceeded budget is reported as a timeout instead of the underlying exception.
            val failure = if (error is Exception) {
                // Once the budget is spent, any Exception, such as an IOException from the
                // watchdog's disconnect, is rethrown as the SocketTimeoutException from check();
                // Errors pass through unchanged.
                try { check(); error } catch (timeout: SocketTimeoutException) { timeout }
            } else error
            finished.countDown(); connectionRef.set(null); streamRef.set(null)
            runCatching { transportConnection?.disconnect() }
            runCatching { transportStream?.close() }
            synchronized(lock) {
                if (active === transportConnection) {
                    active = null; stream = null
                }
                busy = false
            }
            throw failure
        }
        // A result that arrives after the deadline or a cancel is not delivered.
        synchronized(lock) { check(); if (cancelled) throw InterruptedIOException("请求已取消") }
        return response
    }
}
