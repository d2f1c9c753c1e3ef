/*
 * Wraps one authenticated JSON service for customer script generalization. Each public method
 * checks that the local record still matches this endpoint and account, then sends a request
 * through `call`, which turns the response into typed results. `call` runs inside an identity
 * barrier that can stop work mid-flight. Journal reservations happen before any submit, cancel or
 * confirm request is sent, so local intent is recorded before the server can act on it. `cancel`
 * flips a shared volatile flag that every later check reads, and the flag is never cleared.
 */
package com.dorvinix.live

import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

internal class GeneralizationCustomerClient(
    endpoint: String,
    private val token: String,
    private val current: () -> Boolean,
    private val barrier: ConnectionIdentityBarrier,
    private val ticket: ConnectionIdentityBarrier.Ticket,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // `endpointHash` is computed from this validated form, and every original must carry the same
    // hash, which ties saved records to this endpoint.
    val base: String = Catalog.validateEndpoint(endpoint, false)
    val endpointHash: String = ServiceToolsModels.sha(base.toByteArray(StandardCharsets.UTF_8))
    // Volatile so that `cancel`, possibly called from another thread, is seen by the next `check`
    // in a worker thread.
    @Volatile private var closed = false

    // The token must be non-blank and contain no carriage return or line feed characters, since it
    // is passed into the transport.
    init { creditRequire(token.isNotBlank() && token.none { it.code == 13 || it.code == 10 }, "generalization_connection_required") }

    // Every transport action runs inside the identity barrier and is re-checked before and after.
    private val transport = LiveCheckTransport(endpoint, token, false, emit = { action -> barrier.emit(ticket) { check(); action(); check() } }, open = open)

    // Setting `closed` first makes every later `check` fail. The transport is then cancelled on a
    // daemon thread, so this method returns without waiting for it and that thread does not keep
    // the JVM alive.
    fun cancel() {
        closed = true
        Thread({ transport.cancel() }, "kirin-generalization-cancel").apply { isDaemon = true }.start()
    }

    // Fails when this client was cancelled, the caller's `current()` is false, or the barrier
    // ticket is no longer current. The error is an InterruptedIOException, so it surfaces like an
    // aborted I/O call.
    private fun check() {
        if (closed || !current() || !barrier.current(ticket)) throw InterruptedIOException("generalization_demo_identity_changed")
    }

    private fun call(
        path: String,
        account: CreditInstanceAccount?,
        body: Map<String, Any?>? = null,
        batch: Boolean = false,
        recovery: Boolean = false,
    ): Map<String, Any?> {
        check()
        // Calls without an account send only the account contract header. Calls with an account
        // pin the expected tenant instance, and batch or recovery calls add one header each.
        val headers = (if (account == null) mapOf("X-Kirin-Account-Contract" to "2") else mapOf(
            "X-Kirin-Generalization-Contract" to "1",
            "X-Kirin-Instance-Library-Contract" to "2",
            "X-Kirin-Tenant-Projection-Contract" to "1",
            "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
        )) + (if (batch) mapOf("X-Kirin-Generalization-Batch-Contract" to "1") else emptyMap()) +
            (if (recovery) mapOf("X-Kirin-Generalization-Recovery-Contract" to "1") else emptyMap())
        // The body is canonically encoded so that the same map always yields the same bytes. A
        // null body sends no bytes.
        val bytes = body?.let { SceneProtocolCanonical.encode(it).toByteArray(StandardCharsets.UTF_8) }
        try {
            // The response limit is 2097152 bytes (2 MiB) for batch or recovery calls and 262144
            // bytes (256 KiB) otherwise.
            val maximum = if (batch || recovery) 2097152 else 262144
            creditRequire(bytes == null || bytes.size <= 262144, "generalization_demo_request_invalid")
            val response = transport.request(path, bytes, headers = headers)
            // Identity is checked again after the network round trip, so a result is never
            // returned for an identity that changed while waiting.
            check()
            try {
                if (response.code != 200) {
                    // `runCatching` means an unreadable error body still produces an ApiException,
                    // just with a null key. Only the "generalization_not_enabled" key gets its own
                    // message. All other keys share a generic message.
                    val error = runCatching { GeneralizationCustomerModels.map(GeneralizationCustomerModels.parse(response.bytes)["error"]) }.getOrNull()
                    val key = (error?.get("code") as? String)
                    throw ApiException(response.code, if (key == "generalization_not_enabled") "服务尚未启用客户讲稿泛化。" else "服务未确认本次操作，请按原编号核对。", key)
                }
                // The media type is compared without parameters, so "application/json;
                // charset=utf-8" passes. The body must also fit within `maximum`.
                creditRequire(response.bytes.size <= maximum && response.type.substringBefore(';').trim().equals("application/json", ignoreCase = true), "generalization_demo_response_invalid")
                return GeneralizationCustomerModels.parse(response.bytes, maximum)
            } finally {
                // Wipe the response buffer once it has been parsed.
                response.bytes.fill(0)
            }
        } finally {
            // The request bytes are zeroed even when the request or parsing throws.
            bytes?.fill(0)
        }
    }

    fun account(): CreditInstanceAccount = CreditInstanceModels.account(call("/v1/account", null))

    fun status(account: CreditInstanceAccount): CustomerGeneralizationStatus =
        GeneralizationCustomerModels.scope(call("/v1/generalizations/status", account), account)

    fun scripts(account: CreditInstanceAccount, cursor: String? = null): InstanceLibraryPageV2 {
        // The cursor goes through `InstanceLibraryModels.cursor` before it is placed raw into the
        // query string. With no cursor, the suffix is empty.
        InstanceLibraryModels.cursor(cursor)
        val suffix = cursor?.let { "?cursor=$it" }.orEmpty()
        return InstanceLibraryModelsV2.page(call("/v1/instance-library/scripts$suffix", account), account, "scripts")
    }

    fun revalidate(account: CreditInstanceAccount, proof: InstanceLibraryProofV2) {
        // The proof value is only used inside `withValue`, and the parsed revalidation result is
        // discarded, so this acts as a pass-or-throw check.
        proof.withValue { value -> InstanceLibraryModelsV2.revalidation(call("/v1/instance-library/revalidate?proof=$value", account), account, "scripts") }
    }

    fun prepare(
        account: CreditInstanceAccount,
        request: Map<String, Any?>,
        proof: String,
        item: InstanceLibraryItem.Script,
    ): CustomerGeneralizationPrepared = GeneralizationCustomerModels.prepare(
        call("/v1/generalizations/prepare", account, mapOf("request" to request, "proof" to proof)),
        account,
        endpointHash,
        request,
        item,
    )

    // Submits a prepared request without the archive admission check, after proving the request
    // still matches its saved original.
    fun submitOnce(account: CreditInstanceAccount, prepared: CustomerGeneralizationPrepared, journal: CustomerGeneralizationJournal): CustomerGeneralizationTask {
        val original = prepared.original
        original.validate()
        creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed")
        val request = prepared.request
        // Re-encoding and re-parsing gives the comparison the same canonical form the server
        // receives. The digest over the tag, scope, parsed request and source hash must equal the
        // saved `requestHash`.
        val bytes = SceneProtocolCanonical.encode(request).toByteArray(StandardCharsets.UTF_8)
        val parsed = GeneralizationCustomerModels.parse(bytes)
        creditRequire(parsed["requestId"] == original.requestId && parsed["expectedScope"] == original.scopeId && parsed["scriptId"] == original.scriptId && (parsed["scriptRevision"] as? Number)?.toLong() == original.revision && GeneralizationCustomerModels.digest(listOf("generalization-request-1", original.scopeId, parsed, original.sourceHash)) == original.requestHash, "generalization_demo_request_changed")
        CreditRedemptionModels.hash(prepared.grant)
        // The journal reservation runs inside the barrier with checks on both sides, and it
        // finishes before the submit request is sent.
        barrier.emit(ticket) {
            check()
            journal.reserve(original)
            check()
        }
        return GeneralizationCustomerModels.task(call("/v1/generalizations/submit", account, mapOf("request" to parsed, "sourceHash" to original.sourceHash, "requestHash" to original.requestHash, "reviewGrant" to prepared.grant, "confirmed" to true)), account, original)
    }

    // Builds an admission for a new original. It checks every stored journal record against the
    // server's archive state and returns the journal together with a server receipt that
    // `submitOnceChecked` forwards.
    fun journalForNewChecked(
        account: CreditInstanceAccount,
        original: CustomerGeneralizationOriginal,
        journals: CustomerGeneralizationJournals,
        proof: InstanceLibraryProofV2,
    ): CustomerCheckedAdmission {
        // The account is fetched fresh from the server and must equal the one passed in.
        creditRequire(this.account() == account && proof.collection == "scripts", "generalization_demo_identity_changed")
        revalidate(account, proof)
        val pairs = journals.all()
        // The destructuring keeps only the first component of each pair, which is the stored
        // original.
        val records = pairs.map { (value) -> value }
        val recordByRequest = pairs.associate { (value, journal) -> value.requestId to journal }
        val decisions = pairs.associate { (value, journal) -> value.requestId to journal.decisionSnapshot(value) }
        val existing = mutableMapOf<String, CustomerGeneralizationOriginal>()
        // Any stored record from another endpoint, tenant or instance aborts the whole admission.
        records.forEach { record -> creditRequire(record.endpointHash == endpointHash && record.tenantId == account.tenantId && record.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed") }
        val inventory = proof.withValue { value ->
            GeneralizationCustomerModels.inventory(
                call(
                    "/v1/generalizations/recovery-inventory",
                    account,
                    mapOf("expectedScope" to original.scopeId, "proof" to value),
                    recovery = true,
                ),
                account,
                original,
                records,
            )
        }
        GeneralizationCustomerModels.batchCapabilities(call("/v1/generalizations/archive-batch-capabilities", account, batch = true), account, original)
        // Records are queried in chunks of 1000. For each archived entry, the local journal's
        // confirmation hash must match the server's before it counts as existing.
        records.chunked(1000).forEach { chunk ->
            val batch = proof.withValue { current -> GeneralizationCustomerModels.batchState(call("/v1/generalizations/archive-state-batch", account, mapOf("expectedScope" to original.scopeId, "proof" to current, "items" to chunk.map { mapOf("requestId" to it.requestId, "requestHash" to it.requestHash) }), batch = true), account, original, chunk) }
            batch.entries.filter { it.archived }.forEach { entry ->
                creditRequire(recordByRequest.getValue(entry.original.requestId).confirmationHash(entry.original) == entry.confirmationHash, "generalization_demo_confirmation_changed")
                existing[entry.original.requestId] = entry.original
            }
        }
        // This allows at most 1000 archived records and fewer than 100 unarchived ones. For
        // example, 1050 records with 1000 archived leaves 50 unarchived and passes, while 1101
        // records with 1000 archived leaves 101 and fails.
        creditRequire(existing.size <= 1000 && records.size - existing.size < 100, "generalization_demo_original_exists")
        val archived = records.filter { existing.containsKey(it.requestId) }
        // Asks about the archived subset only. This second observation must again show every entry
        // archived with matching hashes, and its receipt snapshot must equal the recovery
        // inventory snapshot taken earlier.
        fun observe() = proof.withValue { current -> GeneralizationCustomerModels.batchState(call("/v1/generalizations/archive-state-batch", account, mapOf("expectedScope" to original.scopeId, "proof" to current, "items" to archived.map { mapOf("requestId" to it.requestId, "requestHash" to it.requestHash) }), batch = true), account, original, archived) }
        val batch = observe()
        val confirmed = batch.entries.all { it.archived && recordByRequest.getValue(it.original.requestId).confirmationHash(it.original) == it.confirmationHash }
        creditRequire(confirmed && batch.receipt != null && batch.receipt["snapshot"] == inventory.snapshot, "generalization_archive_changed")
        // The proof, account and caller identity are checked again after all batch calls and
        // before the admission is returned.
        revalidate(account, proof)
        creditRequire(this.account() == account && current(), "generalization_demo_identity_changed")
        // The verified items and receipt become the `archiveCheck` that `submitOnceChecked` sends
        // with the submit.
        val verifiedProof = mapOf("expectedScope" to original.scopeId, "items" to archived.map { mapOf("requestId" to it.requestId, "requestHash" to it.requestHash) }, "receipt" to batch.receipt)
        return CustomerCheckedAdmission(journals.forNew(original, existing, records, decisions), verifiedProof)
    }

    // Like `submitOnce`, but it also re-fetches the account, revalidates the proof and attaches
    // the admission's archive check.
    fun submitOnceChecked(account: CreditInstanceAccount, prepared: CustomerGeneralizationPrepared, admission: CustomerCheckedAdmission, proof: InstanceLibraryProofV2): CustomerGeneralizationTask {
        val original = prepared.original
        val archiveCheck = admission.archiveCheck
        original.validate()
        creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId && this.account() == account && proof.collection == "scripts", "generalization_demo_identity_changed")
        revalidate(account, proof)
        val request = prepared.request
        val bytes = SceneProtocolCanonical.encode(request).toByteArray(StandardCharsets.UTF_8)
        val parsed = GeneralizationCustomerModels.parse(bytes)
        creditRequire(parsed["requestId"] == original.requestId && parsed["expectedScope"] == original.scopeId && parsed["scriptId"] == original.scriptId && (parsed["scriptRevision"] as? Number)?.toLong() == original.revision && GeneralizationCustomerModels.digest(listOf("generalization-request-1", original.scopeId, parsed, original.sourceHash)) == original.requestHash, "generalization_demo_request_changed")
        CreditRedemptionModels.hash(prepared.grant)
        // `reserveThen` receives an emitter that runs each step inside the barrier with identity
        // checks. The submit uses batch mode, so its response may reach 2 MiB.
        return admission.journal.reserveThen(original, { barrier.emit(ticket) { check(); it(); check() } }) {
            proof.withValue { current ->
                val response = call("/v1/generalizations/submit-checked", account, mapOf("request" to parsed, "sourceHash" to original.sourceHash, "requestHash" to original.requestHash, "reviewGrant" to prepared.grant, "confirmed" to true, "archiveCheck" to (archiveCheck + ("proof" to current))), batch = true)
                GeneralizationCustomerModels.task(response, account, original)
            }
        }
    }

    fun query(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal): CustomerGeneralizationTask {
        // The original must match this endpoint and account. Its request id, scope and hash then
        // go into the path and query.
        original.validate(); creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed")
        return GeneralizationCustomerModels.task(call("/v1/generalizations/operations/${original.requestId}?scope=${original.scopeId}&hash=${original.requestHash}", account), account, original)
    }

    fun archiveCapabilities(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal) {
        GeneralizationCustomerModels.archiveCapabilities(call("/v1/generalizations/archive-capabilities", account), account, original)
    }

    // Reads the archive state for one operation and interprets it against the given task.
    fun archiveState(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, task: CustomerGeneralizationTask): Boolean =
        GeneralizationCustomerModels.archiveState(call("/v1/generalizations/operations/${original.requestId}/archive?scope=${original.scopeId}&hash=${original.requestHash}", account), account, original, task)

    // The account and proof are checked before the review is fetched. The proof value is only used
    // inside `withValue`.
    fun archivePrepare(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, task: CustomerGeneralizationTask, proof: InstanceLibraryProofV2): CustomerGeneralizationArchiveReview {
        creditRequire(this.account() == account && proof.collection == "scripts", "generalization_demo_identity_changed")
        revalidate(account, proof)
        return proof.withValue { value -> GeneralizationCustomerModels.archiveReview(call("/v1/generalizations/archive-prepare", account, mapOf("requestId" to original.requestId, "expectedScope" to original.scopeId, "requestHash" to original.requestHash, "proof" to value)), account, original, task) }
    }

    fun archiveOnce(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, task: CustomerGeneralizationTask, review: CustomerGeneralizationArchiveReview, proof: InstanceLibraryProofV2): Boolean {
        // The review must be for the same archive hash as the task, otherwise the call is rejected
        // before anything is sent.
        creditRequire(this.account() == account && proof.collection == "scripts" && review.archiveHash == task.archiveHash, "generalization_demo_identity_changed")
        revalidate(account, proof)
        return proof.withValue { value -> GeneralizationCustomerModels.archiveState(call("/v1/generalizations/archive", account, mapOf("requestId" to original.requestId, "expectedScope" to original.scopeId, "requestHash" to original.requestHash, "proof" to value, "archiveHash" to review.archiveHash, "reviewGrant" to review.grant, "confirmed" to true)), account, original, task) }
    }

    fun cancelOnce(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, journal: CustomerGeneralizationJournal, proof: InstanceLibraryProofV2): CustomerGeneralizationTask {
        original.validate()
        creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed")
        // Cancelling requires the server status to advertise bound cancellation.
        creditRequire(status(account).boundCancellation && proof.collection == "scripts", "generalization_cancel_contract_required")
        revalidate(account, proof)
        // The cancellation intent is recorded in the journal before the request. The `check` after
        // it stops the request if identity changed during the reservation.
        journal.reserveCancellation(original)
        check()
        return proof.withValue { value ->
            GeneralizationCustomerModels.task(
                call(
                    "/v1/generalizations/operations/${original.requestId}/cancel",
                    account,
                    mapOf(
                        "expectedScope" to original.scopeId,
                        "requestHash" to original.requestHash,
                        "proof" to value,
                    ),
                ),
                account,
                original,
            )
        }
    }

    // Resumes a cancellation that is already recorded in the journal. It re-sends it only if the
    // server still reports the task as "running" or "ready".
    fun resumeCancellation(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, journal: CustomerGeneralizationJournal, proof: InstanceLibraryProofV2): CustomerGeneralizationTask {
        original.validate()
        creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed")
        creditRequire(journal.cancellationPending(original) && proof.collection == "scripts" && this.account() == account, "generalization_cancel_intent_required")
        creditRequire(status(account).boundCancellation, "generalization_cancel_contract_required")
        revalidate(account, proof)
        val state = query(account, original)
        creditRequire(state.status in setOf("running", "ready"), "generalization_cancel_not_resumable")
        // The proof, the pending intent and the account are checked again after the state query,
        // since they may have changed while the query ran.
        revalidate(account, proof)
        creditRequire(journal.cancellationPending(original) && this.account() == account, "generalization_demo_identity_changed")
        check()
        return proof.withValue { value ->
            GeneralizationCustomerModels.task(
                call(
                    "/v1/generalizations/operations/${original.requestId}/cancel",
                    account,
                    mapOf(
                        "expectedScope" to original.scopeId,
                        "requestHash" to original.requestHash,
                        "proof" to value,
                    ),
                ),
                account,
                original,
            )
        }
    }

    // Asks the server for a confirmation of one variant, identified by its index, title and text.
    // The response is checked against the same values.
    fun confirmation(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, index: Int, originalVariant: String, title: String, text: String): CustomerGeneralizationConfirmation {
        val value = mapOf("requestId" to original.requestId, "expectedScope" to original.scopeId, "requestHash" to original.requestHash, "index" to index, "title" to title, "text" to text)
        return GeneralizationCustomerModels.confirmation(call("/v1/generalizations/confirmation", account, value), account, original, index, originalVariant, title, text)
    }

    fun confirmOnce(account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, confirmation: CustomerGeneralizationConfirmation, journal: CustomerGeneralizationJournal): CustomerGeneralizationTask {
        creditRequire(original.endpointHash == endpointHash && original.tenantId == account.tenantId && original.instanceId == account.tenantInstanceId, "generalization_demo_identity_changed")
        // Canonical re-encoding normalizes the confirmation fields before they are compared with
        // the original and sent.
        val value = GeneralizationCustomerModels.parse(SceneProtocolCanonical.encode(confirmation.fields).toByteArray(StandardCharsets.UTF_8))
        val index = value["index"] as? Long
        // The index must lie in 0 until `variantCount`; with 3 variants only 0, 1 and 2 pass. The
        // recomputed digest over the scope, request hash, index, title and text must equal the
        // confirmation hash.
        creditRequire(index != null && index in 0 until original.variantCount && value["requestId"] == original.requestId && value["expectedScope"] == original.scopeId && value["requestHash"] == original.requestHash && value["sourceHash"] == original.sourceHash && value["reviewGrant"] == confirmation.grant && value["confirmed"] == true && GeneralizationCustomerModels.digest(listOf("generalization-confirm-1", original.scopeId, original.requestHash, index, value["title"], value["text"])) == confirmation.hash, "generalization_demo_confirmation_changed")
        // The confirmation is reserved in the journal before the request is sent, and `check` runs
        // after the reservation.
        journal.reserveConfirmation(original, confirmation.hash)
        check()
        return GeneralizationCustomerModels.task(call("/v1/generalizations/confirm", account, value), account, original)
    }
}
