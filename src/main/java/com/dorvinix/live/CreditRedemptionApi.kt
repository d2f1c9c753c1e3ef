/*
 * Sends authenticated JSON requests for credit redemption, the instance library and the contract 2
 * and 3 routes, and every entry point funnels into one private exchange method. Only one request
 * can hold the shared transport at a time, across all instances, because the companion keeps the
 * active ticket. Before each blocking step, exchange checks its ticket against the gate and the
 * deadline. It registers a cancellation hook and a timeout, writes the body at a fixed length, and
 * reads a size-capped JSON response. The transport is freed only after the request has ended, no
 * off-thread close is running and no close has failed; retryCleanup tries failed closes again.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The open factory can be swapped to supply connections. timeoutSeconds is the deadline after
 * which exchange marks the ticket expired and closes the connection.
 */
class CreditRedemptionApi @Throws(CreditIssue::class) constructor(
    endpoint: String,
    private val token: String,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val timeoutSeconds: Long = 35L,
) {
    // Any exception from endpoint validation is reported as credit_https_required, so construction
    // fails rather than keeping a rejected base.
    private val base = try { Catalog.validateEndpoint(endpoint, false) } catch (e: Exception) { throw CreditIssue("credit_https_required") }
    private val gate = SpeechRequestGate()

    fun capture(): CreditHttpTicket = CreditHttpTicket(gate.capture())

    // This is false once the deadline has set expired or the gate generation no longer matches the
    // captured transport.
    fun current(t: CreditHttpTicket): Boolean = !t.expired && gate.generationMatches(t.transport)

    fun cancel() = gate.cancelAll()

    @Throws(CreditIssue::class)
    private fun check(ticket: CreditHttpTicket) {
        creditRequire(current(ticket), "credit_cancelled")
        // The gate's own check is mapped to credit_cancelled as well, so callers see one code for
        // both kinds of staleness.
        try { gate.requireCurrent(ticket.transport) } catch (e: Exception) { throw CreditIssue("credit_cancelled") }
    }

    fun json(path: String, method: String = "GET", body: ByteArray? = null, ticket: CreditHttpTicket = capture()): ByteArray =
        exchange(path, method, body, ticket, null)

    fun instanceJson(path: String, method: String = "GET", body: ByteArray? = null, ticket: CreditHttpTicket = capture(), account: CreditInstanceAccount? = null): ByteArray =
        try {
            exchange(path, method, body, ticket, CreditInstanceModels.headers(path, method, account))
        } finally {
            // The caller's array is wiped after the call, whether it succeeds or fails, so it must
            // not be reused.
            body?.fill(0)
        }

    internal fun approvalV2(
        path: String,
        method: String,
        body: ByteArray?,
        ticket: CreditHttpTicket,
        account: CreditInstanceAccount,
    ): ByteArray = try {
        // Only two shapes pass: a status GET with no body and an approval POST with a body.
        creditRequire(
            (path == "/v1/credits/redemption-status" && method == "GET" && body == null) ||
                (path == "/v1/credits/redemption-approval" && method == "POST" && body != null),
            "credit_request_invalid",
        )
        // This runs for its validation before the id is sent as a header; its result is discarded.
        CreditRedemptionModels.id(account.tenantInstanceId)
        exchange(
            path,
            method,
            body,
            ticket,
            mapOf(
                "X-Kirin-Tenant-Projection-Contract" to "1",
                "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
            ),
            contract = 2,
        )
    } finally {
        body?.fill(0)
    }

    @Throws(CreditIssue::class)
    internal fun v3Json(
        path: String,
        method: String,
        body: ByteArray?,
        ticket: CreditHttpTicket,
        identity: CreditV3Identity? = null,
        grant: String? = null,
    ): ByteArray = try {
        // With contract 3, exchange skips CreditAuthoritySafety, accepts approval and cancel POSTs
        // when headers are present, and requires Cache-Control no-store on the response.
        exchange(path, method, body, ticket, CreditV3Wire.headers(path, method, identity, grant), contract = 3)
    } finally {
        body?.fill(0)
    }

    internal fun libraryJson(collection: String, cursor: String?, ticket: CreditHttpTicket, account: CreditInstanceAccount, version: Int = 1): ByteArray {
        creditRequire(collection in setOf("scripts", "products"), "library_collection_invalid")
        creditRequire(version in 1..2, "library_contract_required")
        InstanceLibraryModels.cursor(cursor)
        CreditRedemptionModels.id(account.tenantInstanceId)
        // With no cursor the query is empty. A cursor such as "abc.<64 hex>" yields
        // "/v1/instance-library/scripts?cursor=abc.<64 hex>", which must also match the route
        // pattern in exchange.
        val query = cursor?.let { "?cursor=$it" }.orEmpty()
        return exchange(
            "/v1/instance-library/$collection$query",
            "GET",
            null,
            ticket,
            mapOf(
                "X-Kirin-Instance-Library-Contract" to version.toString(),
                "X-Kirin-Tenant-Projection-Contract" to "1",
                "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
            ),
            library = true,
        )
    }

    internal fun libraryRevalidate(proof: InstanceLibraryProofV2, ticket: CreditHttpTicket, account: CreditInstanceAccount): ByteArray {
        CreditRedemptionModels.id(account.tenantInstanceId)
        val headers = mapOf(
            "X-Kirin-Instance-Library-Contract" to "2",
            "X-Kirin-Tenant-Projection-Contract" to "1",
            "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
        )
        // The proof value is used only inside withValue, and it is checked with the same cursor
        // validator before it goes into the query string.
        return proof.withValue { value ->
            InstanceLibraryModels.cursor(value)
            exchange("/v1/instance-library/revalidate?proof=$value", "GET", null, ticket, headers, library = true)
        }
    }

    // Runs one request on the single shared transport. Any failure zeroes the body; once the transport
    // is taken it is always released, and unexpected exceptions surface as credit_transport_unknown.
    private fun exchange(
        path: String,
        method: String,
        body: ByteArray?,
        ticket: CreditHttpTicket,
        instanceHeaders: Map<String, String>?,
        contract: Int = 1,
        library: Boolean = false,
    ): ByteArray {
        // Holders are shared with the cancellation and deadline callbacks on other threads, so
        // those closers can see whichever connection and streams exist at that moment.
        val inputRef = AtomicReference<InputStream?>()
        val outputRef = AtomicReference<OutputStream?>()
        val closeRef = AtomicReference<Closeable?>()
        var started = false
        var transportLease: Closeable? = null
        var deadline: ScheduledFuture<*>? = null
        try {
            if (contract != 3) CreditAuthoritySafety.requireAllowed(path, method)
            val instanceRoute = instanceHeaders != null && path == "/v1/capabilities" && method == "GET"
            val libraryV2Approval = instanceHeaders != null && contract == 2 && path == "/v1/credits/redemption-approval" && method == "POST"
            val v3Mutation = instanceHeaders != null && contract == 3 && method == "POST" && path in setOf("/v1/credits/redemption-approval", "/v1/credits/redemption-cancel")
            // Cursor and proof must be a base64url-style token, then a dot, then 64 lowercase hex
            // characters.
            val libraryRoute = instanceHeaders != null && library && method == "GET" && Regex("/v1/instance-library/(scripts|products)(\\?cursor=[A-Za-z0-9_-]+\\.[a-f0-9]{64})?|/v1/instance-library/revalidate\\?proof=[A-Za-z0-9_-]+\\.[a-f0-9]{64}").matches(path)
            // A GET must have no body and any other method must have one. A token containing CR or
            // LF is rejected so it cannot split the Authorization header.
            creditRequire(
                (allowed(path, method) || instanceRoute || libraryV2Approval || v3Mutation || libraryRoute) &&
                    (method == "GET") == (body == null) && token.isNotBlank() && token.none { it == '\r' || it == '\n' },
                "credit_request_invalid",
            )
            creditRequire(body == null || body.size in 1..512, "credit_request_invalid")
            check(ticket)
            // The ticket claims the shared slot only if it is empty. ended is reset under the lock
            // so settle cannot free the slot before this request's finally runs.
            started = synchronized(ticket.lock) { active.compareAndSet(null, ticket).also { if (it) ticket.ended = false } }
            // When the slot is taken, started stays false and the finally block leaves the other
            // request's resources alone.
            creditRequire(started, "credit_transport_busy")
            ticket.body.set(body)
            // Cancellation and the deadline both wipe the body and close the connection off-thread.
            transportLease = gate.register(ticket.transport) {
                ticket.body.get()?.fill(0); later(ticket) { closeOwned(closeRef, inputRef, outputRef, ticket) }
            }
            // Once expired is set, the next check fails with credit_cancelled; a close is also
            // queued in case the thread is blocked in I/O.
            deadline = deadlines.schedule(Runnable {
                ticket.expired = true
                ticket.body.get()?.fill(0)
                later(ticket) { closeOwned(closeRef, inputRef, outputRef, ticket) }
            }, timeoutSeconds, TimeUnit.SECONDS)
            check(ticket)
            val connection = open(URL(base + path))
            // The connection is published here so a cancellation or deadline can disconnect it.
            closeRef.set(Closeable { connection.disconnect() })
            check(ticket)
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Redirects are refused, so the bearer token is sent only to base.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("X-Kirin-Credit-Redemption-Contract", contract.toString())
            instanceHeaders?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                // The length is fixed to the validated body size, from 1 to 512 bytes.
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                check(ticket)
                val stream = connection.outputStream
                outputRef.set(stream)
                check(ticket)
                stream.write(body)
                check(ticket)
                // Closing through close records the stream. If that close failed, the request
                // stops with credit_transport_close_pending.
                close(ticket, stream)
                outputRef.compareAndSet(stream, null)
                creditRequire(synchronized(ticket.lock) { ticket.failed.isEmpty() }, "credit_transport_close_pending")
                body.fill(0)
            }
            check(ticket)
            val status = connection.responseCode
            check(ticket)
            if (status != 200) {
                // The error stream is stored so the finally block closes it; the status travels in
                // CreditHttpIssue.
                inputRef.set(connection.errorStream)
                throw CreditHttpIssue(status)
            }
            // For example, "application/json; charset=utf-8" becomes "application/json".
            val mime = (connection.contentType ?: "").substringBefore(';').trim()
            val encoding = connection.contentEncoding
            creditRequire(
                mime.equals("application/json", true) && (encoding == null || encoding.isBlank() || encoding.equals("identity", true)),
                "credit_response_invalid",
            )
            if (contract == 3) {
                // For example, "private, No-Store" splits into parts, and one part matches without
                // regard to case.
                val noStore = (connection.getHeaderField("Cache-Control") ?: "").split(',').any { it.trim().equals("no-store", true) }
                creditRequire(noStore, "credit_response_invalid")
            }
            val limit = if (library) 65536 else 16384
            val length = connection.contentLengthLong
            // contentLengthLong is -1 when the length is unknown, and then only the read loop
            // enforces the limit.
            creditRequire(length < 0 || length <= limit, "credit_response_too_large")
            val stream = connection.inputStream
            inputRef.set(stream)
            val result = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            try {
                while (true) {
                    check(ticket)
                    // Reading at most limit+1 minus the bytes held lets one extra byte reveal an
                    // oversize body. With limit 16384 and 16384 bytes held, one more byte raises
                    // the size to 16385 and fails.
                    val read = stream.read(buffer, 0, minOf(buffer.size, limit + 1 - result.size()))
                    if (read < 0) break
                    // A zero-byte read is rejected so the loop cannot spin.
                    creditRequire(read > 0, "credit_response_invalid")
                    result.write(buffer, 0, read)
                    creditRequire(result.size() <= limit, "credit_response_too_large")
                }
                check(ticket)
                // When a length is declared, the bytes read must equal it exactly.
                creditRequire(length < 0 || result.size().toLong() == length, "credit_response_invalid")
                return result.toByteArray()
            } finally {
                buffer.fill(0)
            }
        } catch (error: CreditIssue) {
            throw error
        } catch (error: CreditHttpIssue) {
            throw error
        } catch (error: Exception) {
            throw CreditIssue("credit_transport_unknown")
        } finally {
            body?.fill(0)
            ticket.body.set(null)
            deadline?.cancel(false)
            if (started) {
                closeOwned(closeRef, inputRef, outputRef, ticket)
                transportLease?.close()
                synchronized(ticket.lock) { ticket.ended = true }
                settle(ticket)
                // A throw here replaces any earlier exception or return value, so a failed close
                // fails the whole call.
                creditRequire(synchronized(ticket.lock) { ticket.failed.isEmpty() }, "credit_transport_close_pending")
            }
        }
    }

    companion object {
        /**
         * This is shared by every instance, so only one exchange runs at a time.
         */
        private val active = AtomicReference<CreditHttpTicket?>()
        /**
         * Each executor has a single daemon thread, so deadline tasks run one at a time, cleanup
         * tasks run one at a time, and neither keeps the JVM alive.
         */
        private val deadlines = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "kirin-credit-deadline").apply { isDaemon = true }
        }
        private val cleanup = Executors.newSingleThreadExecutor {
            Thread(it, "kirin-credit-close").apply { isDaemon = true }
        }
        fun busy(): Boolean = active.get() != null
        /**
         * Reports close failures of the request that still holds the slot.
         */
        fun cleanupPending(): Boolean = active.get()?.let { synchronized(it.lock) { it.failed.isNotEmpty() } } == true

        // Frees the shared transport once the request ended and no close is running or has failed.
        private fun settle(ticket: CreditHttpTicket) {
            synchronized(ticket.lock) {
                if (ticket.ended && ticket.closing == 0 && ticket.failed.isEmpty()) active.compareAndSet(ticket, null)
            }
        }

        // Closes each resource at most once; failed closes are kept so they can be retried.
        private fun close(ticket: CreditHttpTicket, closeable: Closeable, retry: Boolean = false) {
            // Locking on the resource serializes the requesting thread and the cleanup thread when
            // both try to close it.
            synchronized(closeable) {
                // A plain close skips resources that already failed; only retryCleanup passes
                // retry to try them again.
                if (synchronized(ticket.lock) { closeable in ticket.closed || (!retry && closeable in ticket.failed) }) return
                val closed = runCatching { closeable.close() }.isSuccess
                synchronized(ticket.lock) {
                    if (closed) { ticket.failed.remove(closeable); ticket.closed.add(closeable) } else ticket.failed.add(closeable)
                }
            }
        }

        private fun closeOwned(
            closeRef: AtomicReference<Closeable?>,
            inputRef: AtomicReference<InputStream?>,
            outputRef: AtomicReference<OutputStream?>,
            ticket: CreditHttpTicket,
        ) {
            // The connection holder is read without clearing it, and the closed set stops a second
            // disconnect.
            closeRef.get()?.let { close(ticket, it) }
            inputRef.getAndSet(null)?.let { close(ticket, it) }
            outputRef.getAndSet(null)?.let { close(ticket, it) }
        }

        private fun later(ticket: CreditHttpTicket, work: () -> Unit) {
            // closing is raised before the work is queued, so settle cannot free the slot while
            // the task waits.
            synchronized(ticket.lock) { ticket.closing += 1 }
            cleanup.execute {
                try {
                    work()
                } finally {
                    synchronized(ticket.lock) { ticket.closing -= 1 }
                    settle(ticket)
                }
            }
        }

        fun retryCleanup() {
            val ticket = active.get() ?: return
            val retained = synchronized(ticket.lock) {
                // While a close is still running, nothing is queued, and the failures are taken on
                // a later call.
                if (ticket.closing > 0) return
                ticket.failed.toList()
            }
            if (retained.isNotEmpty()) {
                later(ticket) { retained.forEach { close(ticket, it, retry = true) } }
            }
        }
        /**
         * The operations path takes a lowercase hyphenated UUID, for example
         * /v1/credits/operations/0123abcd-0000-1111-2222-33334444aaaa.
         */
        fun allowed(path: String, method: String): Boolean = when (method) {
            "GET" -> path == "/v1/account" || path == "/v1/credits/redemption-status" || Regex("/v1/credits/operations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(path)
            "POST" -> path == "/v1/credits/redeem"
            else -> false
        }
    }
}
