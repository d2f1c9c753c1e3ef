/*
 * Sends a fixed allow-list of JSON requests about task spaces and the product popup to a validated
 * base endpoint with a bearer token, and turns each reply into a typed model or a raw map. Every
 * public method goes through call, which allows one connection at a time, recorded in active under
 * lock. cancel sets closed and drops the active connection. check throws InterruptedIOException
 * once the object is closed or current() returns false, and call runs it between each I/O step.
 * Request bodies are written inside barrier.emit with the ticket.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL

class PopupAutomaticApi(
    endpoint: String,
    private val token: String,
    private val current: () -> Boolean,
    private val barrier: ConnectionIdentityBarrier,
    private val ticket: ConnectionIdentityBarrier.Ticket,
) {
    /**
     * closed is written under lock but is volatile, so check sees a cancel without taking the
     * lock.
     */
    private val base = Catalog.validateEndpoint(endpoint, false); private val lock = Any(); private var active: HttpURLConnection? = null; @Volatile private var closed = false
    /**
     * The token is placed in the Authorization header value, so it must be non-blank and must not
     * contain CR or LF.
     */
    init { creditRequire(token.isNotBlank() && token.none { it == '\r' || it == '\n' }, "popup_connection_required") }
    /**
     * closed and active change in one locked step, so a call that registers its connection later
     * sees closed and gives up. The disconnect runs on a daemon thread, so cancel returns without
     * waiting for it.
     */
    fun cancel() { val old = synchronized(lock) { closed = true; val value = active; active = null; value }; if (old != null) Thread({ runCatching { old.disconnect() } }, "kirin-popup-close").apply { isDaemon = true; start() } }
    private fun check() { if (closed || !current()) throw InterruptedIOException("popup_session_expired") }
    /**
     * Returns the reply map after CreditV3Response.value has checked it against the account. Any
     * rule that fails throws from creditRequire or check instead.
     */
    private fun call(account: CreditInstanceAccount, path: String, method: String = "GET", body: String? = null): Map<String, Any?> {
        // Only allow-listed method/path pairs; GET carries no body, every other method requires one.
        creditRequire(((method == "GET" && (path in setOf("/v1/task-spaces", "/v1/task-spaces/candidates", "/v1/product-popup/status", "/v1/product-popup/automatic/status") || Regex("/v1/task-spaces/candidates\\?offset=[0-9]+&snapshot=[a-f0-9]{64}|/v1/task-spaces/(?:[1-9]|1[0-2])/operations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}|/v1/product-popup/(?:attempts|automatic/operations)/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(path))) || (method == "PUT" && (path == "/v1/product-popup/plan" || Regex("/v1/task-spaces/(?:[1-9]|1[0-2])").matches(path))) || (method == "POST" && (path in setOf("/v1/product-popup/enable", "/v1/product-popup/disable", "/v1/product-popup/execute", "/v1/product-popup/automatic/start") || Regex("/v1/task-spaces/(?:[1-9]|1[0-2])/bind").matches(path)))) && (method == "GET") == (body == null), "popup_request_invalid")
        // The UTF-8 body must be 1 to 8192 bytes; an empty string is rejected.
        check(); val bytes = body?.toByteArray(Charsets.UTF_8); creditRequire(bytes == null || bytes.size in 1..8192, "popup_request_invalid")
        // The connection opens outside the lock and is registered inside it. A second call made
        // while one is in flight fails with popup_request_busy rather than waiting.
        val connection = URL(base + path).openConnection() as HttpURLConnection; synchronized(lock) { if (closed) { connection.disconnect(); throw InterruptedIOException("popup_session_expired") }; creditRequire(active == null, "popup_request_busy"); active = connection }
        val response = ByteArray(8192)
        // The finally block zeroes both buffers and clears active only if it still holds this
        // connection, since cancel may already have cleared it. It then disconnects.
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.requestMethod = method; connection.connectTimeout = 10_000; connection.readTimeout = 20_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("X-Kirin-Tenant-Projection-Contract", "1"); connection.setRequestProperty("X-Kirin-Expected-Tenant-Instance", account.tenantInstanceId); connection.setRequestProperty("X-Kirin-Product-Popup-Contract", "1"); connection.setRequestProperty("X-Kirin-Popup-Automatic-Contract", "1"); connection.setRequestProperty("X-Kirin-Task-Space-Contract", "1"); connection.setRequestProperty("X-Kirin-Task-Space-Candidate-Contract", "1")
            // Fixed-length streaming sends exactly bytes.size.
            if (bytes != null) { connection.doOutput = true; connection.setFixedLengthStreamingMode(bytes.size); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); barrier.emit(ticket) { check(); connection.outputStream.use { it.write(bytes) }; check() } }
            // Only 200 is accepted, except that the execute POST may also return 202.
            check(); val code = connection.responseCode; creditRequire(code == 200 || (code == 202 && path == "/v1/product-popup/execute"), "popup_result_unconfirmed"); check()
            // Parameters such as charset are stripped before the type is compared. A negative
            // content length means the length is unknown and only the read loop limits the size.
            val contentType = connection.contentType.orEmpty().substringBefore(';').trim(); val encoding = connection.contentEncoding; creditRequire(contentType.equals("application/json", true) && (encoding.isNullOrBlank() || encoding.equals("identity", true)), "popup_response_invalid"); val length = connection.contentLengthLong; creditRequire(length < 0L || length <= 512 * 1024, "popup_response_too_large")
            // Reads at most one byte past the limit so an oversized body is rejected.
            val out = ByteArrayOutputStream(); connection.inputStream.use { input -> while (true) { check(); val read = input.read(response, 0, minOf(response.size, 524_289 - out.size())); check(); if (read < 0) break; creditRequire(read > 0 && out.size() + read <= 512 * 1024, "popup_response_invalid"); out.write(response, 0, read) } }
            // The read loop caps the body at 524,288 bytes. For example, once 524,000 bytes have
            // been read, the next read asks for at most 289, and any read that would pass 524,288
            // fails. A declared length must equal the bytes read. The raw bytes are zeroed whether
            // parsing succeeds or not.
            creditRequire(length < 0L || out.size().toLong() == length, "popup_response_invalid"); val raw = out.toByteArray(); try { return CreditV3Response.value(GeneralizationDemoModels.map(StrictReleaseJson.parse(raw, 512 * 1024, 8192)), account) } finally { raw.fill(0) }
        } finally { response.fill(0); bytes?.fill(0); synchronized(lock) { if (active === connection) active = null }; connection.disconnect() }
    }
    fun spaces(account: CreditInstanceAccount) = TaskSpacesModels.list(call(account, "/v1/task-spaces"))
    /**
     * The first page takes neither offset nor snapshot, and each later page needs both.
     */
    fun candidates(account: CreditInstanceAccount, offset: Int? = null, snapshot: String? = null): TaskCandidatePage {
        creditRequire(offset == null == (snapshot == null), "task_candidates_invalid")
        // offset must be a multiple of 50 from 50 to 1000, so 100 passes and 75 fails. The path
        // regex in call also requires snapshot to be 64 lowercase hex characters.
        val path = if (offset == null) "/v1/task-spaces/candidates" else { creditRequire(offset in 50..1000 && offset % 50 == 0, "task_candidates_invalid"); CreditRedemptionModels.hash(snapshot!!); "/v1/task-spaces/candidates?offset=$offset&snapshot=$snapshot" }
        return TaskCandidateModels.parse(call(account, path))
    }
    /**
     * kind "save" maps to PUT /v1/task-spaces/{position} and "bind" to POST
     * /v1/task-spaces/{position}/bind. The allow-list only accepts positions 1 to 12.
     */
    fun taskMutation(account: CreditInstanceAccount, original: TaskBindingOriginal): Map<String, Any?> { original.validate(); return call(account, "/v1/task-spaces/${original.position}${if (original.kind == "bind") "/bind" else ""}", if (original.kind == "save") "PUT" else "POST", original.body) }
    fun taskOperation(account: CreditInstanceAccount, original: TaskBindingOriginal): Map<String, Any?> { original.validate(); return call(account, "/v1/task-spaces/${original.position}/operations/${original.id}") }
    fun status(account: CreditInstanceAccount) = ProductPopupModels.status(call(account, "/v1/product-popup/status"))
    /**
     * Passes submitted = false, so the result's replayed is null.
     */
    fun automatic(account: CreditInstanceAccount) = PopupAutomaticModels.status(call(account, "/v1/product-popup/automatic/status"), false)
    /**
     * The method, path and body come from original unchanged, and the allow-list in call decides
     * whether they are sent.
     */
    fun send(account: CreditInstanceAccount, original: PopupOriginal) = call(account, original.path, original.method, original.body)
    /**
     * Each kind selects a status endpoint; kinds other than execute and automatic fall back to the
     * general popup status.
     */
    fun query(account: CreditInstanceAccount, original: PopupOriginal): Map<String, Any?> = when (original.kind) {
        "execute" -> call(account, "/v1/product-popup/attempts/${original.requestId}")
        "automatic" -> call(account, "/v1/product-popup/automatic/operations/${original.requestId}")
        else -> call(account, "/v1/product-popup/status")
    }
}
