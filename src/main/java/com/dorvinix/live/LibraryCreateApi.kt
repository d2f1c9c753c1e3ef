/*
 * Sends authenticated JSON requests over HttpURLConnection to read library write status, review a
 * write, submit a reviewed body and query an earlier operation, with one request in flight at a
 * time. Each call goes through open, an optional write, response and closeAndWipe. open records
 * the Exchange in `active` under `lock` and close clears it, so an open made while another is
 * pending is rejected with library_write_busy. Every Exchange runs a daemon deadline thread that
 * disconnects once totalTimeoutMillis has elapsed, and session and deadline checks sit between
 * blocking steps. Submitting is split in two: after sendReviewed succeeds, submittedResponse must
 * be called to read the reply and release the request.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 同用户库写入传输。同一时间只允许一个进行中的请求,每个请求受总超时约束,
 * 请求体在交换结束后清零.
 */
internal class LibraryCreateApi(
    endpoint: String,
    private val token: String,
    private val current: () -> Boolean,
    private val totalTimeoutMillis: Long = 40_000L,
    private val connectionFactory: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    },
) {
    // Validated once at construction; each request path is appended to this string as is.
    private val base = Catalog.validateEndpoint(endpoint, debug = false)
    private val lock = Any()
    // Guarded by `lock`; it stays non-null from open until close, and while it does no other
    // request can open.
    private var active: Exchange? = null
    // Volatile because check() reads it without the lock; nothing clears it, so after cancel every
    // later request fails in check().
    @Volatile private var closed = false

    init {
        creditRequire(
            token.isNotBlank() && token.none { it == '\r' || it == '\n' },
            "library_connection_required",
        )
        require(totalTimeoutMillis in 1L..300_000L)
    }

    /** 会话已关闭或不再是当前会话时中止. */
    private fun check() {
        // current() is asked again at every checkpoint, so a session replaced mid-request aborts
        // at the next check.
        if (closed || !current()) throw InterruptedIOException("library_session_expired")
    }

    /** 同时检查会话与本次请求的截止时间. */
    private fun check(exchange: Exchange) { check(); exchange.checkDeadline() }

    /** 标记会话关闭,并在后台线程关闭进行中的请求. */
    fun cancel() {
        // closed is set under the same lock in which open runs check(), so no new exchange can
        // register after `active` has been read here.
        val exchange = synchronized(lock) {
            closed = true
            active
        }
        exchange?.let {
            // Closing runs on its own thread so cancel does not block on disconnect; it can race
            // with the owning thread's close, which Exchange.disconnect handles.
            Thread({ runCatching { close(it) } }, "kirin-library-write-close").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun open(path: String, method: String, account: CreditInstanceAccount): Exchange {
        val exchange = synchronized(lock) {
            check()
            creditRequire(active == null, "library_write_busy")
            // Exchange captures its start time when constructed, so the time spent setting up the
            // connection counts against the deadline.
            Exchange(connectionFactory(URL(base + path))).also { active = it }
        }
        return try {
            exchange.start()
            check(exchange)
            val connection = exchange.connection
            connection.requestMethod = method
            // Per-operation timeouts are capped by the total: with 5_000 ms the connect and read
            // timeouts are both 5_000, and with the default 40_000 they are 10_000 and 15_000. The
            // deadline thread enforces the overall limit.
            connection.connectTimeout = minOf(10_000L, totalTimeoutMillis).toInt()
            connection.readTimeout = minOf(15_000L, totalTimeoutMillis).toInt()
            // A 3xx reply is not followed; it then fails the HTTP_OK check in response.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            // response rejects any content encoding other than identity, so none other is
            // requested.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("X-Kirin-Tenant-Projection-Contract", "1")
            connection.setRequestProperty(
                "X-Kirin-Expected-Tenant-Instance", account.tenantInstanceId,
            )
            connection.setRequestProperty("X-Kirin-Library-Write-Contract", "1")
            check(exchange)
            exchange
        } catch (throwable: Exception) {
            // Runs check first so a session or deadline failure replaces the original exception;
            // the finally block releases the exchange even when check throws.
            try { check(exchange) } finally { close(exchange) }
            throw throwable
        }
    }

    private fun close(exchange: Exchange) {
        exchange.finish()
        // Compared by identity so a late close of an older exchange does not clear a newer one.
        synchronized(lock) { if (active === exchange) active = null }
    }

    private fun response(exchange: Exchange, libraryReview: Boolean = false): Map<String, Any?> {
        // Review replies may be up to 2 MiB; all other replies are limited to 256 KiB.
        val limit = if (libraryReview) 2_097_152 else 262_144
        val io = ByteArray(8192)
        try {
            val delegate = exchange.connection
            check(exchange)
            val code = delegate.responseCode
            check(exchange)
            creditRequire(code == HttpURLConnection.HTTP_OK, "library_write_unconfirmed")
            creditRequire(
                delegate.contentType.orEmpty().substringBefore(';').trim()
                    .equals("application/json", true),
                "library_response_invalid",
            )
            val encoding = delegate.contentEncoding
            creditRequire(
                encoding.isNullOrBlank() || encoding.equals("identity", true),
                "library_response_invalid",
            )
            val declared = delegate.contentLengthLong
            // A negative length means the server declared none; the loop below still enforces the
            // limit.
            creditRequire(declared < 0 || declared <= limit, "library_response_too_large")
            val output = ByteArrayOutputStream()
            delegate.inputStream.let { input ->
                exchange.stream.set(input)
                kotlin.run {
                    try {
                    input.use { stream ->
                        while (true) {
                            check(exchange)
                            // Reading at most limit + 1 - size bytes lets one byte past the limit
                            // arrive and be rejected: with limit 262_144 and 262_140 bytes held,
                            // allowed is 5, and a full read reaches 262_145 and fails.
                            val allowed = minOf(io.size, limit + 1 - output.size())
                            val count = stream.read(io, 0, allowed)
                            check(exchange)
                            // allowed is never zero because output never exceeds limit, so a read
                            // returning 0 is treated as invalid rather than retried.
                            if (count < 0) break
                            creditRequire(
                                count > 0 &&
                                    output.size() + count <= limit,
                                "library_response_invalid",
                            )
                            output.write(io, 0, count)
                        }
                    }
                } finally { exchange.stream.compareAndSet(input, null) }
                }
            }
            // When a length was declared, the bytes received must match it exactly, so a truncated
            // body is rejected.
            creditRequire(
                declared < 0 || declared == output.size().toLong(),
                "library_response_invalid",
            )
            val source = output.toByteArray()
            return try {
                // The raw bytes are zeroed after parsing whether or not it succeeds; the read
                // buffer is zeroed in the outer finally.
                GeneralizationDemoModels.map(
                    StrictReleaseJson.parse(source, limit),
                ).also { check(exchange) }
            } finally { source.fill(0) }
        } finally { io.fill(0) }
    }

    private fun write(exchange: Exchange, body: ByteArray) {
        creditRequire(body.size in 1..2_097_152, "library_write_request_too_large")
        val delegate = exchange.connection
        delegate.doOutput = true
        // Fixed-length mode sends the exact body size, which matches the 1..2 MiB check above.
        delegate.setFixedLengthStreamingMode(body.size)
        delegate.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        check(exchange)
        val output = delegate.outputStream
        // Published for the same reason as the input stream in response: so a deadline or cancel
        // can close it mid-write.
        exchange.stream.set(output)
        try {
            output.use {
                check(exchange)
                it.write(body)
                check(exchange)
            }
        } finally { exchange.stream.compareAndSet(output, null) }
        check(exchange)
    }

    /** 关闭请求后,无论成败都清零请求体. */
    private fun closeAndWipe(exchange: Exchange, body: ByteArray?) {
        // The body is zeroed even if close throws.
        try { close(exchange) } finally { body?.fill(0) }
    }

    private fun exchange(
        path: String, method: String, account: CreditInstanceAccount,
        body: ByteArray? = null,
    ): Map<String, Any?> {
        val exchange = try {
            open(path, method, account)
        } catch (throwable: Throwable) {
            // The caller's body array is zeroed on every path, including a failed open.
            body?.fill(0)
            throw throwable
        }
        val raw = try {
            body?.let { write(exchange, it) }
            // Only the review path gets the larger response limit.
            response(exchange, path == "/v1/instance-library-writes/review")
        } catch (throwable: Throwable) {
            // 会话或截止检查失败时优先抛出该异常.
            try { if (throwable is Exception) check(exchange) } finally {
                closeAndWipe(exchange, body)
            }
            throw throwable
        }
        closeAndWipe(exchange, body)
        // A deadline or cancel that fired during the exchange still fails the call even though a
        // reply was parsed.
        check(exchange)
        return raw
    }

    fun status(account: CreditInstanceAccount): String {
        val root = CreditV3Response.value(
            exchange("/v1/instance-library-writes/status", "GET", account), account,
        )
        val version = root["libraryWriteContractVersion"]
        // The status must have exactly these five keys, a contract version of 1 held as an Int or
        // Long, and automaticRetry set to false.
        creditRequire(
            root.keys == setOf(
                "libraryWriteContractVersion", "scopeId", "maximumReceipts",
                "receiptCount", "automaticRetry",
            ) && (version is Int || version is Long) && (version as Number).toLong() == 1L &&
                root["automaticRetry"] == false,
            "library_write_status_invalid",
        )
        val scope = root["scopeId"] as? String ?: throw CreditIssue("library_write_status_invalid")
        CreditRedemptionModels.hash(scope)
        // The scope must equal the sha of the canonical encoding of the label, tenantId and
        // tenantInstanceId, so a scope tied to a different tenant or instance is rejected.
        val identity = SceneProtocolCanonical.encode(
            listOf("kirin-library-write-scope-1", account.tenantId, account.tenantInstanceId),
        ).toByteArray(Charsets.UTF_8)
        creditRequire(scope == ServiceToolsModels.sha(identity), "library_write_identity_changed")
        return scope
    }

    fun review(
        account: CreditInstanceAccount, request: Map<String, Any?>,
        proof: InstanceLibraryProofV2, selection: LibraryEditSelection? = null,
    ): Map<String, Any?> = proof.withValue { proofObject ->
        creditRequire(proof.collection == "scripts", "library_collection_invalid")
        val body = LibraryWriteCanonical.encode(
            mapOf("request" to request, "proof" to proofObject),
        ).toByteArray(Charsets.UTF_8)
        val result = exchange(
            "/v1/instance-library-writes/review", "POST", account, body,
        )
        // A create review must come without a selection; an update review requires one.
        when (request["action"]) {
            "create" -> {
                creditRequire(selection == null, "library_write_review_changed")
                LibraryCreatePreview.validate(account, request, result)
            }
            "update" -> {
                val live = selection ?: throw CreditIssue("library_write_review_changed")
                LibraryEditReview.validate(live, account, request, result)
            }
            else -> throw CreditIssue("library_write_review_invalid")
        }
        result
    }

    fun reviewProduct(
        account: CreditInstanceAccount, request: Map<String, Any?>,
        proof: InstanceLibraryProofV2, selection: LibraryProductSelection? = null,
    ): Map<String, Any?> = proof.withValue { proofObject ->
        creditRequire(proof.collection == "products", "library_collection_invalid")
        // Runs before any connection is opened.
        LibraryProductRecord.normalize(GeneralizationDemoModels.map(request["record"]))
        val body = LibraryWriteCanonical.encode(
            mapOf("request" to request, "proof" to proofObject),
        ).toByteArray(Charsets.UTF_8)
        val result = exchange("/v1/instance-library-writes/review", "POST", account, body)
        LibraryProductReview.validate(account, request, result, selection)
        result
    }

    /** 发送已审阅的请求体;成功时请求保持打开,由 submittedResponse 读取响应. */
    fun sendReviewed(account: CreditInstanceAccount, bytes: ByteArray) {
        // On success the exchange stays active; on failure it is closed, and a session or deadline
        // failure takes precedence.
        val exchange = open("/v1/instance-library-writes/submit", "POST", account)
        try { write(exchange, bytes) } catch (throwable: Exception) {
            try { check(exchange) } finally { close(exchange) }
            throw throwable
        }
    }

    /** 读取进行中请求的响应并关闭它,不会重新发送请求体. */
    @Throws(CreditIssue::class)
    fun submittedResponse(): Map<String, Any?> {
        // Depends on sendReviewed having left its exchange active; if none is active the write is
        // reported as unconfirmed.
        val exchange = synchronized(lock) { active }
            ?: throw CreditIssue("library_write_unconfirmed")
        // Uses the default 256 KiB limit; the exchange is closed on every path.
        val result = try { response(exchange) } catch (throwable: Exception) {
            check(exchange); throw throwable
        } finally { close(exchange) }
        check(exchange)
        return result
    }

    fun query(account: CreditInstanceAccount, record: LibraryWriteLocalRecord): Map<String, Any?> {
        record.validate()
        // The stored binding must name the same tenant and instance as the account before any
        // request is made.
        creditRequire(
            record.binding.tenantId == account.tenantId &&
                record.binding.tenantInstanceId == account.tenantInstanceId,
            "library_write_identity_changed",
        )
        return exchange(
            "/v1/instance-library-writes/operations/${record.requestId}" +
                "?scope=${record.binding.scopeId}&hash=${record.requestHash}",
            "GET", account,
        )
    }

    /** child boundary that owns an active connection and its current io stream. */
    private inner class Exchange(val connection: HttpURLConnection) {
        /**
         * Measured from construction, which happens inside open's lock.
         */
        private val started = System.nanoTime()
        private val budget = TimeUnit.MILLISECONDS.toNanos(totalTimeoutMillis)
        /**
         * Released by finish so the deadline thread stops waiting once the request is over.
         */
        private val done = CountDownLatch(1)
        private val expired = AtomicBoolean(false)
        private val cleanup = Any()
        val stream = AtomicReference<Closeable?>()

        /** 整个请求的总截止时间,到期后断开连接. */
        fun start() {
            Thread({
                // Waits for whatever budget remains; if finish has not been called by then, it
                // marks the exchange expired and disconnects.
                if (!done.await(
                        (budget - (System.nanoTime() - started)).coerceAtLeast(0),
                        TimeUnit.NANOSECONDS,
                    )
                ) {
                    expired.set(true)
                    runCatching { disconnect() }
                }
            }, "kirin-library-write-deadline").apply { isDaemon = true; start() }
        }

        fun checkDeadline() {
            // Also compares the clock, so an overrun is caught even before the deadline thread has
            // run.
            if (expired.get() || System.nanoTime() - started >= budget)
                throw SocketTimeoutException("library_write_deadline_unknown")
        }

        /** 在 cleanup 锁内断开连接并关闭当前流,避免并发清理相互竞争. */
        private fun disconnect() {
            synchronized(cleanup) {
                val closeable = stream.getAndSet(null)
                // getAndSet lets only one concurrent cleanup close the stream, and the stream is
                // closed even if disconnect throws.
                try { connection.disconnect() } finally { closeable?.close() }
            }
        }

        fun finish() {
            // Counting down first ends the deadline wait before the connection is released.
            done.countDown()
            disconnect()
        }
    }
}
