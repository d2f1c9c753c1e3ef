/*
 * A JSON-over-HTTP client for a validated base endpoint that runs generalization calls: read the
 * account, status and scripts, prepare a request, submit it once, query it, fetch a confirmation
 * and confirm it once. Every request goes through call(), which checks the closed flag, the
 * caller's current() predicate and the barrier ticket before each blocking step and caps request
 * and response bodies at 262,144 bytes. The lock guards the one in-flight connection, so cancel()
 * can disconnect it from another thread. submitOnce and confirmOnce re-encode and re-check their
 * payloads against the stored original and reserve in the journal before sending.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread

internal class GeneralizationDemoClient(
    endpoint: String,
    private val current: () -> Boolean,
    private val barrier: ConnectionIdentityBarrier,
    private val ticket: ConnectionIdentityBarrier.Ticket,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    val base = Catalog.validateEndpoint(endpoint, true)
    // A SHA of the base URL; submitOnce, query and confirmOnce refuse originals whose endpointHash
    // differs, tying stored work to this endpoint.
    val endpointHash = ServiceToolsModels.sha(base.toByteArray())
    private val lock = Any()
    // The connection call() is using right now, or null; read and written only under lock.
    private var active: HttpURLConnection? = null
    @Volatile private var closed = false
    // The demo client is refused unconditionally once the endpoint has been validated.
    init { URI(base); creditRequire(false, "generalization_demo_local_only") }
    fun cancel() {
        // Setting closed and taking active in one locked step means a racing call() either sees
        // closed at its own locked check or has already registered the connection that is taken
        // here.
        val connection = synchronized(lock) { closed = true; active.also { active = null } } ?: return
        // The disconnect runs outside the lock on a daemon thread, and runCatching ignores its
        // failures.
        thread(name = "kirin-demo-cancel", isDaemon = true) { runCatching { connection.disconnect() } }
    }
    // Throws InterruptedIOException if this client was cancelled, the caller's predicate turned
    // false, or the barrier no longer accepts the ticket.
    private fun check() {
        if (closed || !current() || !barrier.current(ticket)) {
            throw InterruptedIOException("generalization_demo_identity_changed")
        }
    }
    private fun call(path: String, account: CreditInstanceAccount?, body: Map<String, Any?>? = null): Map<String, Any?> {
        check()
        val connection = open(URL(base + path))
        // Rechecked under the lock because cancel() may have run after check() but before this
        // connection was registered.
        synchronized(lock) {
            if (closed) {
                connection.disconnect()
                throw InterruptedIOException("generalization_demo_cancelled")
            }
            active = connection
        }
        return try {
            // Only prepare, submit, confirmation and confirm send a body and so POST; the other
            // calls use GET.
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $TOKEN")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Only account() passes no account; every other call also sends the expected tenant
            // instance.
            if (account == null) {
                connection.setRequestProperty("X-Kirin-Account-Contract", "2")
            } else {
                connection.setRequestProperty("X-Kirin-Generalization-Contract", "1")
                connection.setRequestProperty("X-Kirin-Instance-Library-Contract", "2")
                connection.setRequestProperty("X-Kirin-Tenant-Projection-Contract", "1")
                connection.setRequestProperty("X-Kirin-Expected-Tenant-Instance", account.tenantInstanceId)
            }
            if (body != null) {
                val encoded = SceneProtocolCanonical.encode(body).toByteArray()
                try {
                    creditRequire(
                        encoded.size <= 262_144,
                        "generalization_demo_request_invalid",
                    )
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(encoded.size)
                    connection.setRequestProperty("Content-Type", "application/json")
                    // check() runs on both sides of the write inside the barrier emit, so an
                    // identity change before or during the upload aborts the call.
                    barrier.emit(ticket) { check(); connection.outputStream.use { stream -> stream.write(encoded); stream.flush() }; check() }
                } finally {
                    // The encoded body is zeroed whether the write succeeded or threw.
                    encoded.fill(0)
                }
            }
            check()
            creditRequire((connection.responseCode == 200), "generalization_demo_http_unknown")
            check()
            // Parameters are dropped before comparing, e.g. "Application/JSON; charset=utf-8"
            // passes; a missing content type becomes "" and fails.
            val type = connection.contentType.orEmpty().substringBefore(';').trim()
            creditRequire(type.equals("application/json", ignoreCase = true), "generalization_demo_response_invalid")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            try {
                connection.inputStream.use { stream ->
                    while (true) {
                        check()
                        // Reads stop at one byte past the cap so overflow is detected rather than
                        // truncated: with 258,000 bytes held, bounded is 4,145, and reading all of
                        // them makes 262,145, which the check below rejects.
                        val bounded = minOf(buffer.size, 262_144 + 1 - output.size())
                        val read = stream.read(buffer, 0, bounded)
                        check()
                        if (read < 0) break
                        // A zero-length read is rejected too; bounded is never zero here because
                        // output never passes 262,144.
                        creditRequire(read > 0 && output.size() + read <= 262_144, "generalization_demo_response_invalid")
                        output.write(buffer, 0, read)
                    }
                }
            } finally { buffer.fill(0) }
            GeneralizationDemoModels.parse(output.toByteArray())
        } finally {
            // Cleared only if still ours, since cancel() may already have taken and nulled it.
            synchronized(lock) { if (active === connection) active = null }
            connection.disconnect()
        }
    }
    fun account() = CreditInstanceModels.account(call("/v1/account", null))
    // Only the scope id of the parsed scope is returned.
    fun status(account: CreditInstanceAccount) = GeneralizationCustomerModels.scope(call("/v1/generalizations/status", account), account).scopeId
    fun scripts(account: CreditInstanceAccount) = InstanceLibraryModelsV2.page(call("/v1/instance-library/scripts", account), account, "scripts")
    fun prepare(
        account: CreditInstanceAccount,
        request: Map<String, Any?>,
        proof: String,
        item: InstanceLibraryItem.Script,
    ) = GeneralizationDemoModels.prepare(call("/v1/generalizations/prepare", account, mapOf("request" to request, "proof" to proof)), account, endpointHash, request, item)
    fun submitOnce(
        account: CreditInstanceAccount,
        prepared: DemoGeneralizationPrepared,
        journal: DemoGeneralizationJournal,
    ): DemoGeneralizationTask {
        val original = prepared.original
        original.validate()
        creditRequire(
            original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId,
            "generalization_demo_identity_changed",
        )
        // Encoding and parsing back means the fields compared and sent are the parsed form, so
        // numbers such as scriptRevision arrive as Number and are read via toLong.
        val canonical = SceneProtocolCanonical.encode(prepared.request).toByteArray()
        val request = GeneralizationDemoModels.parse(canonical)
        val revision = (request["scriptRevision"] as? Number)?.toLong()
        creditRequire(
            request["requestId"] == original.requestId && request["expectedScope"] == original.scopeId && request["scriptId"] == original.scriptId &&
                revision == original.revision && GeneralizationDemoModels.digest(listOf("generalization-request-1", original.scopeId, request, original.sourceHash)) == original.requestHash,
            "generalization_demo_request_changed",
        )
        CreditRedemptionModels.hash(prepared.grant)
        // The reservation comes before the final check() and the network call, so if either fails,
        // reserve has already returned.
        journal.reserve(original)
        check()
        return GeneralizationDemoModels.task(
            call("/v1/generalizations/submit", account, mapOf("request" to request, "sourceHash" to original.sourceHash, "requestHash" to original.requestHash, "reviewGrant" to prepared.grant, "confirmed" to true)),
            account,
            original,
        )
    }
    fun query(account: CreditInstanceAccount, original: DemoGeneralizationOriginal): DemoGeneralizationTask {
        original.validate()
        creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed")
        // A GET with no body; the request id, scope and hash are all placed in the path and query
        // string.
        return GeneralizationDemoModels.task(call("/v1/generalizations/operations/${original.requestId}?scope=${original.scopeId}&hash=${original.requestHash}", account), account, original)
    }
    fun confirmation(account: CreditInstanceAccount, original: DemoGeneralizationOriginal, title: String, text: String): DemoGeneralizationConfirmation {
        // The index is fixed at 0, and confirmOnce requires index 0 and hashes title and text with
        // it.
        val request = mapOf("requestId" to original.requestId, "expectedScope" to original.scopeId, "requestHash" to original.requestHash, "index" to 0, "title" to title, "text" to text)
        return GeneralizationDemoModels.confirmation(call("/v1/generalizations/confirmation", account, request), account, original, title, text)
    }
    fun confirmOnce(
        account: CreditInstanceAccount,
        original: DemoGeneralizationOriginal,
        confirmation: DemoGeneralizationConfirmation,
        journal: DemoGeneralizationJournal,
    ): DemoGeneralizationTask {
        creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed")
        val canonical = SceneProtocolCanonical.encode(confirmation.fields).toByteArray()
        val request = GeneralizationDemoModels.parse(canonical)
        // The parsed index is compared to 0L and its digest uses 0, so a confirmation built for
        // any other index is refused.
        creditRequire(
            request["requestId"] == original.requestId && request["expectedScope"] == original.scopeId &&
                request["requestHash"] == original.requestHash && request["sourceHash"] == original.sourceHash &&
                request["index"] == 0L && request["reviewGrant"] == confirmation.grant && request["confirmed"] == true &&
                GeneralizationDemoModels.digest(listOf("generalization-confirm-1", original.scopeId, original.requestHash, 0, request["title"], request["text"])) == confirmation.hash,
            "generalization_demo_confirmation_changed",
        )
        // Reserved under the confirmation hash before the network call, in the same order as
        // submitOnce.
        journal.reserveConfirmation(original, confirmation.hash)
        check()
        return GeneralizationDemoModels.task(call("/v1/generalizations/confirm", account, request), account, original)
    }
    companion object {
        const val TOKEN = "kirin-synthetic-generalization-demo-2026-only"
    }
}
