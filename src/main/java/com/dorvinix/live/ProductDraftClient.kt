/*
 * Sends authenticated JSON requests for product drafts and checks every reply against the caller's
 * account and a locally held original. The operations are preparing, submitting, querying,
 * cancelling, confirming and archiving drafts. Every request goes through call, which checks the
 * client's identity before sending and after receiving, limits body and reply sizes, and zeroes
 * both buffers afterwards. Most public operations first run bound, which refetches the account and
 * ties the original to this endpoint's hash, tenant and instance; many then revalidate the
 * products proof. Operations that change server state first write a journal reservation inside
 * barrier.emit, between identity checks, and only then send the request with confirmed set to
 * true. journalForNewChecked checks the recovery inventory and archive state of every local
 * journal and builds the archive check that submitOnceChecked later sends.
 */
package com.dorvinix.live

import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * current is polled by check on every request, and ticket must stay current on barrier. open
 * builds each connection and by default just casts URL.openConnection.
 */
internal class ProductDraftClient(
    endpoint: String,
    private val token: String,
    private val current: () -> Boolean,
    private val barrier: ConnectionIdentityBarrier,
    private val ticket: ConnectionIdentityBarrier.Ticket,
    open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // The hash of the validated base is the endpoint identity that every original must carry;
    // bound and journalForNewChecked compare it field by field.
    private val base = Catalog.validateEndpoint(endpoint, false)
    private val endpointHash = ServiceToolsModels.sha(base.toByteArray())
    fun getEndpointHash(): String = endpointHash
    // The lambda runs whatever step it receives inside barrier.emit, with a check before and
    // after. That step therefore ends in InterruptedIOException once the client is closed or the
    // identity changes.
    private val transport = LiveCheckTransport(endpoint, token, false, 90_000L, {
        barrier.emit(ticket) {
            check()
            it()
            check()
        }
    }, open)
    // Volatile, so a cancel from another thread is seen by the next check on a request thread.
    @Volatile private var closed = false

    init {
        // The token must be non-blank and contain no carriage return or line feed, or construction
        // fails with product_draft_connection_required.
        creditRequire(token.isNotBlank() && token.none { it == '\r' || it == '\n' }, "product_draft_connection_required")
    }

    fun cancel() {
        closed = true
        // closed is set before the thread starts, so any later check throws even before
        // transport.cancel runs. The daemon thread lets cancel return without waiting for the
        // transport.
        Thread({ transport.cancel() }, "kirin-product-draft-cancel").apply {
            isDaemon = true
        }.start()
    }

    private fun check() {
        // Any one of three conditions aborts: cancel was called, current() is now false, or the
        // barrier no longer accepts this ticket.
        if (closed || !current() || !barrier.current(ticket)) {
            throw InterruptedIOException("product_draft_identity_changed")
        }
    }

    private fun call(path: String, account: CreditInstanceAccount?, body: Map<String, Any?>? = null, batch: Boolean = false, recovery: Boolean = false): Map<String, Any?> {
        check()
        // A null account is only used by account(), which sends just the account contract header.
        // Every other call declares the draft, library and projection contracts and names the
        // tenant instance it expects. The batch and recovery flags each add one more contract
        // header.
        val clientHeaders = (if (account == null) {
            mapOf("X-Kirin-Account-Contract" to "2")
        } else {
            mapOf(
                "X-Kirin-Product-Draft-Contract" to "1",
                "X-Kirin-Instance-Library-Contract" to "2",
                "X-Kirin-Tenant-Projection-Contract" to "1",
                "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
            )
        }) + (if (batch) mapOf("X-Kirin-Product-Draft-Batch-Contract" to "1") else emptyMap<String, String>()) + (
            if (recovery) mapOf("X-Kirin-Product-Draft-Recovery-Contract" to "1") else emptyMap<String, String>())
        // The body is canonically encoded, so the same map always yields the same bytes.
        val encoded = body?.let { SceneProtocolCanonical.encode(it).toByteArray() }
        try {
            // The size check sits inside the try, so the encoded bytes are zeroed even when a body
            // over 256 KiB (262144 bytes) is rejected.
            creditRequire(encoded == null || encoded.size <= 256 * 1024, "product_draft_request_invalid")
            val response = transport.request(path, encoded, headers = clientHeaders)
            // A second check discards a reply that arrived after the identity changed or the
            // client was cancelled.
            check()
            try {
                if (response.code != 200) {
                    // If the error body cannot be parsed, runCatching yields a null code and the
                    // generic message is used. Only product_draft_not_enabled gets its own
                    // message, and the raw code is passed on either way.
                    val error = runCatching { ProductDraftModels.map(ProductDraftModels.parse(response.bytes)["error"]) }.getOrNull()?.get("code") as? String
                    throw ApiException(response.code, when (error) {
                        "product_draft_not_enabled" -> "服务尚未启用商品讲稿生成。"
                        else -> "服务未确认本次操作，请按原编号核对。"
                    }, error)
                }
                // Batch replies may be up to 2 MiB and others up to 256 KiB. The media type is
                // compared without its parameters and case-insensitively, so "Application/JSON;
                // charset=utf-8" passes.
                creditRequire(
                    response.bytes.size <= (if (batch) 2 * 1024 * 1024 else 256 * 1024) &&
                        response.type.substringBefore(';').trim().equals("application/json", true),
                    "product_draft_response_invalid",
                )
                // The parser gets the same size limit that was just checked.
                return GeneralizationCustomerModels.parse(response.bytes, if (batch) 2 * 1024 * 1024 else 256 * 1024)
            } finally {
                // Zeroing runs whether parsing succeeds or throws, and it runs before the outer
                // finally zeroes the request body.
                response.bytes.fill(0)
            }
        } finally {
            encoded?.fill(0)
        }
    }

    // Passing no account means this request carries no expected-tenant header, so it can be used
    // to learn the account before any other call.
    fun account(): CreditInstanceAccount = CreditInstanceModels.account(call("/v1/account", null))

    // The reply is read through ProductDraftModels.scope against the given account.
    fun status(account: CreditInstanceAccount): String = ProductDraftModels.scope(call("/v1/product-drafts/status", account), account)

    fun products(
        account: CreditInstanceAccount,
        cursor: String? = null,
    ): InstanceLibraryPageV2 {
        // The result is discarded, so this call matters only for any check it makes before the
        // cursor is placed unescaped in the query string.
        InstanceLibraryModels.cursor(cursor)
        return InstanceLibraryModelsV2.page(
            call("/v1/instance-library/products${cursor?.let { "?cursor=$it" }.orEmpty()}", account),
            account,
            "products",
        )
    }

    fun revalidate(account: CreditInstanceAccount, proof: InstanceLibraryProofV2) {
        // Only proofs for the products collection are accepted; any other collection is reported
        // as an identity change.
        creditRequire(proof.collection == "products", "product_draft_identity_changed")
        // The proof value is exposed only inside withValue and goes into the query string.
        proof.withValue {
            InstanceLibraryModelsV2.revalidation(
                call("/v1/instance-library/revalidate?proof=$it", account),
                account,
                "products",
            )
        }
    }

    fun prepare(
        account: CreditInstanceAccount,
        request: Map<String, Any?>,
        proof: InstanceLibraryProofV2,
        expectedName: String?,
    ): ProductDraftPrepared {
        // The account is fetched again and must equal the one passed in before the proof is
        // revalidated and anything is sent.
        creditRequire(account() == account, "product_draft_identity_changed")
        revalidate(account, proof)
        // Encoding the request and parsing it back yields the canonical map that is both sent and
        // handed to ProductDraftModels.prepare.
        val encoded = SceneProtocolCanonical.encode(request).toByteArray()
        val parsed = ProductDraftModels.parse(encoded)
        return proof.withValue { protected ->
            ProductDraftModels.prepare(
                call("/v1/product-drafts/prepare", account, mapOf("request" to parsed, "proof" to protected)),
                account,
                endpointHash,
                parsed,
                expectedName,
            )
        }
    }

    // Each use makes a network request through account(), in addition to comparing the original's
    // endpoint hash, tenant and instance.
    private fun bound(account: CreditInstanceAccount, original: ProductDraftOriginal) {
        original.validate()
        creditRequire(
            original.endpointHash == endpointHash &&
                original.tenantId == account.tenantId &&
                original.instanceId == account.tenantInstanceId &&
                account() == account,
            "product_draft_identity_changed",
        )
    }

    fun submitOnce(account: CreditInstanceAccount, prepared: ProductDraftPrepared, journal: ProductDraftJournal): ProductDraftTask {
        val original = prepared.original
        bound(account, original)
        val encoded = SceneProtocolCanonical.encode(prepared.request).toByteArray()
        val parsed = ProductDraftModels.parse(encoded)
        // The prepared request must still name the original's request, scope and product. Its
        // digest over the tag "product-draft-request-1", the scope, the parsed request and the
        // source hash must equal the stored requestHash.
        creditRequire(
            parsed["requestId"] == original.requestId &&
                parsed["expectedScope"] == original.scopeId &&
                parsed["productId"] == original.productId &&
                ProductDraftModels.digest(listOf("product-draft-request-1", original.scopeId, parsed, original.sourceHash)) == original.requestHash,
            "product_draft_request_changed",
        )
        // The journal reservation is written before the submit request is sent, between two
        // identity checks, so a submit never leaves without a local record.
        barrier.emit(ticket) {
            check()
            journal.reserve(original)
            check()
        }
        return ProductDraftModels.task(
            call("/v1/product-drafts/submit", account, mapOf(
                "request" to parsed,
                "sourceHash" to original.sourceHash,
                "requestHash" to original.requestHash,
                "reviewGrant" to prepared.grant,
                "confirmed" to true,
            )),
            account,
            original,
        )
    }

    // The request id, scope and hash of the original go into the path and query.
    fun query(account: CreditInstanceAccount, original: ProductDraftOriginal): ProductDraftTask {
        bound(account, original)
        return ProductDraftModels.task(
            call("/v1/product-drafts/operations/${original.requestId}?scope=${original.scopeId}&hash=${original.requestHash}", account),
            account,
            original,
        )
    }

    @Throws(CreditIssue::class)
    fun journalForNewChecked(
        account: CreditInstanceAccount,
        original: ProductDraftOriginal,
        journals: ProductDraftJournals,
        proof: InstanceLibraryProofV2,
    ): ProductDraftAdmission {
        // Account and proof are checked before any local journals are read.
        bound(account, original)
        revalidate(account, proof)
        val claims = journals.all()
        val originals = claims.map { it.first }
        val byId = claims.associate { it.first.requestId to it.second }
        // Each journal's decision snapshot is captured now and later handed to journals.forNew.
        val confirmations = claims.associate { it.first.requestId to it.second.decisionSnapshot(it.first) }
        // The result is discarded; the request only has to pass the capability checks of
        // batchCapabilities.
        ProductDraftModels.batchCapabilities(
            call("/v1/product-drafts/archive-batch-capabilities", account, batch = true),
            account,
            original,
        )
        // Every stored original must be valid and belong to this endpoint, tenant and instance.
        // Unlike bound, this loop does not refetch the account for each item.
        originals.forEach { item ->
            item.validate()
            creditRequire(
                item.endpointHash == endpointHash &&
                    item.tenantId == account.tenantId &&
                    item.instanceId == account.tenantInstanceId,
                "product_draft_identity_changed",
            )
        }
        // The inventory taken here is compared with a second one at the end, so the admission
        // stands only if nothing changed in between.
        val firstSnapshot = recoveryInventory(proof, account, original, originals, byId)
        var initial = emptyMap<String, ProductDraftOriginal>()
        // Archive state is asked for in chunks of 1000. recoveryInventory already limits the list
        // to 1100 originals, so there are at most two chunks, for example 1000 and 100.
        originals.chunked(1000).forEach { chunk ->
            val state = observeState(proof, account, original, chunk)
            for (item in state.entries) {
                if (item.archived) {
                    // getValue requires each returned request id to be one of the local claims.
                    // The server's confirmation hash must match the local journal's.
                    creditRequire(
                        byId.getValue(item.original.requestId).confirmationHash(item.original) ==
                            item.confirmationHash,
                        "product_draft_confirmation_changed",
                    )
                    initial = initial + (item.original.requestId to item.original)
                }
            }
        }
        // At most 1000 archived originals are allowed, so the recheck below fits in one batch
        // request.
        creditRequire(initial.size <= 1000, "product_draft_original_exists")
        val rechecked = originals.filter { it.requestId in initial.keys }
        // The archived originals are queried again in one batch. This batch is the source of the
        // receipt placed in the archive check.
        val recheckedBatch = observeState(proof, account, original, rechecked)
        // The recheck must show every entry still archived with unchanged confirmation hashes, and
        // it must include a receipt. An empty recheck still needs a receipt.
        creditRequire(
            recheckedBatch.entries.all {
                it.archived &&
                    byId.getValue(it.original.requestId).confirmationHash(it.original) == it.confirmationHash
            } &&
                recheckedBatch.receipt != null,
            "product_draft_archive_changed",
        )
        // The whole inventory reply, including its snapshot and rows, must equal the first one.
        creditRequire(
            recoveryInventory(proof, account, original, originals, byId) == firstSnapshot,
            "product_draft_recovery_changed",
        )
        // Proof, account and current() are checked one last time before the admission is built.
        revalidate(account, proof)
        creditRequire(account() == account && current(), "product_draft_identity_changed")
        // The archive check lists each archived original's id and hash, plus the receipt;
        // submitOnceChecked adds the proof to it.
        return ProductDraftAdmission(
            journals.forNew(original, initial, originals, confirmations),
            mapOf(
                "expectedScope" to original.scopeId,
                "items" to rechecked.map { item ->
                    mapOf("requestId" to item.requestId, "requestHash" to item.requestHash)
                },
                "receipt" to recheckedBatch.receipt,
            ),
        )
    }

    // Checks the server's recovery inventory row by row against the local originals and journals.
    private fun recoveryInventory(
        proof: InstanceLibraryProofV2,
        account: CreditInstanceAccount,
        original: ProductDraftOriginal,
        originals: List<ProductDraftOriginal>,
        journals: Map<String, ProductDraftJournal>,
    ): Map<String, Any?> {
        // The proof is sent in the body alongside the expected scope, as a batch and recovery
        // request.
        return proof.withValue { value ->
            val response = CreditV3Response.value(
                call(
                    "/v1/product-drafts/recovery-inventory",
                    account,
                    mapOf("expectedScope" to original.scopeId, "proof" to value),
                    batch = true,
                    recovery = true,
                ),
                account,
            )
            // The reply must have exactly these seven keys and contract version 1, name this
            // scope, and report sealed, completeDeviceHistoryVerified and migrationAllowed all as
            // false.
            creditRequire(
                response.keys == setOf(
                    "recoveryInventoryContractVersion", "scopeId", "rows", "snapshot",
                    "sealed", "completeDeviceHistoryVerified", "migrationAllowed",
                ) &&
                    ProductDraftModels.exact(response["recoveryInventoryContractVersion"], 1L) &&
                    response["scopeId"] == original.scopeId &&
                    response["sealed"] == false &&
                    response["completeDeviceHistoryVerified"] == false &&
                    response["migrationAllowed"] == false,
                "product_draft_recovery_invalid",
            )
            // The snapshot must be a string that CreditRedemptionModels.hash accepts; its value is
            // not kept.
            CreditRedemptionModels.hash(response["snapshot"] as? String ?: throw CreditIssue("product_draft_recovery_invalid"))
            val rows = response["rows"] as? List<*> ?: throw CreditIssue("product_draft_recovery_invalid")
            // There must be one row per local original, and no more than 1100 rows.
            creditRequire(rows.size == originals.size && rows.size <= 1100, "product_draft_recovery_incomplete")
            val byId = originals.associateBy { it.requestId }
            val seen = LinkedHashSet<String>()
            for (row in rows) {
                val fields = ProductDraftModels.map(row)
                creditRequire(
                    fields.keys == setOf(
                        "requestId", "requestHash", "sourceHash", "status", "productId",
                        "productRevision", "confirmationHash", "outputScriptId", "archived",
                    ),
                    "product_draft_recovery_invalid",
                )
                val requestId = fields["requestId"] as? String ?: throw CreditIssue("product_draft_recovery_invalid")
                // A row whose request id has no local original makes the inventory incomplete.
                val item = byId[requestId] ?: throw CreditIssue("product_draft_recovery_incomplete")
                val status = fields["status"] as? String ?: throw CreditIssue("product_draft_recovery_invalid")
                val archived = fields["archived"] as? Boolean ?: throw CreditIssue("product_draft_recovery_invalid")
                val revision = item.revision
                // seen.add rejects a second row for the same id. Hashes and product must match the
                // original, and the revision must be null on both sides or match exactly. Five
                // statuses are allowed; a "ready" row may not be archived, so "ready" with
                // archived true fails.
                creditRequire(
                    seen.add(requestId) &&
                        fields["requestHash"] == item.requestHash &&
                        fields["sourceHash"] == item.sourceHash &&
                        fields["productId"] == item.productId &&
                        (if (revision == null) fields["productRevision"] == null else ProductDraftModels.exact(fields["productRevision"], revision)) &&
                        status in setOf("ready", "failed", "cancelled", "stale", "confirmed") &&
                        (!archived || status in setOf("confirmed", "cancelled", "failed", "stale")),
                    "product_draft_recovery_incomplete",
                )
                // A confirmation hash that is present must be in the form
                // CreditRedemptionModels.hash accepts.
                val confirmationHash = fields["confirmationHash"] as? String
                if (confirmationHash != null) {
                    CreditRedemptionModels.hash(confirmationHash)
                }
                // A confirmation hash appears exactly when the status is "confirmed", and it must
                // equal the journal's. So a "confirmed" row without one fails, and for any other
                // status the journal must also yield null.
                creditRequire(
                    (status == "confirmed") == (confirmationHash != null) &&
                        confirmationHash == journals.getValue(requestId).confirmationHash(item) &&
                        (fields["outputScriptId"] == null || fields["outputScriptId"] is String),
                    "product_draft_recovery_incomplete",
                )
            }
            // The whole reply is returned so that journalForNewChecked can compare two inventories
            // for equality.
            response
        }
    }

    private fun observeState(
        proof: InstanceLibraryProofV2,
        account: CreditInstanceAccount,
        original: ProductDraftOriginal,
        originals: List<ProductDraftOriginal>,
    ): ProductDraftBatch {
        // Only each original's id and hash are sent. batchState then checks the reply against
        // these originals.
        return proof.withValue {
            ProductDraftModels.batchState(call("/v1/product-drafts/archive-state-batch", account, mapOf(
                "expectedScope" to original.scopeId,
                "proof" to it,
                "items" to originals.map { item -> mapOf("requestId" to item.requestId, "requestHash" to item.requestHash) },
            ), batch = true), account, original, originals)
        }
    }

    @Throws(CreditIssue::class)
    fun submitOnceChecked(
        account: CreditInstanceAccount,
        prepared: ProductDraftPrepared,
        admission: ProductDraftAdmission,
        proof: InstanceLibraryProofV2,
    ): ProductDraftTask {
        // Without an archive check from journalForNewChecked the submit is refused.
        val precheck = admission.archiveCheck ?: throw CreditIssue("product_draft_recovery_incomplete")
        val original = prepared.original
        bound(account, original)
        revalidate(account, proof)
        val encoded = SceneProtocolCanonical.encode(prepared.request).toByteArray()
        val parsed = ProductDraftModels.parse(encoded)
        // The same request-identity rule as in submitOnce applies here.
        creditRequire(
            parsed["requestId"] == original.requestId &&
                parsed["expectedScope"] == original.scopeId &&
                parsed["productId"] == original.productId &&
                ProductDraftModels.digest(listOf("product-draft-request-1", original.scopeId, parsed, original.sourceHash)) == original.requestHash,
            "product_draft_request_changed",
        )
        // reserveThen is given two things: a persist step, run here inside the barrier between
        // identity checks, and the block that sends the request.
        return admission.journal.reserveThen(original, { persist ->
            barrier.emit(ticket) {
                check()
                persist()
                check()
            }
        }) {
            // The archive check is sent with the proof added. batch is set, so the reply may be up
            // to 2 MiB.
            proof.withValue { protected ->
                ProductDraftModels.task(
                    call("/v1/product-drafts/submit-checked", account, mapOf(
                        "request" to parsed,
                        "sourceHash" to original.sourceHash,
                        "requestHash" to original.requestHash,
                        "reviewGrant" to prepared.grant,
                        "confirmed" to true,
                        "archiveCheck" to precheck + ("proof" to protected),
                    ), batch = true),
                    account,
                    original,
                )
            }
        }
    }

    fun archiveCapabilities(account: CreditInstanceAccount, original: ProductDraftOriginal) {
        bound(account, original)
        // The reply only has to pass the archiveCapabilities checks; nothing is returned.
        ProductDraftModels.archiveCapabilities(
            call("/v1/product-drafts/archive-capabilities", account),
            account,
            original,
        )
    }

    // Reads the archive state of one operation. No bound check runs here before the request.
    fun archiveState(account: CreditInstanceAccount, original: ProductDraftOriginal, task: ProductDraftTask): Boolean =
        ProductDraftModels.archiveState(
            call("/v1/product-drafts/operations/${original.requestId}/archive?scope=${original.scopeId}&hash=${original.requestHash}", account),
            account,
            original,
            task,
        )

    fun archivePrepare(
        account: CreditInstanceAccount,
        original: ProductDraftOriginal,
        task: ProductDraftTask,
        proof: InstanceLibraryProofV2,
    ): ProductDraftArchiveReview {
        bound(account, original)
        // bound and the proof revalidation both come before the proof value is placed in the body.
        revalidate(account, proof)
        return proof.withValue {
            ProductDraftModels.archiveReview(
                call("/v1/product-drafts/archive-prepare", account, mapOf(
                    "requestId" to original.requestId,
                    "expectedScope" to original.scopeId,
                    "requestHash" to original.requestHash,
                    "proof" to it,
                )),
                account,
                original,
                task,
            )
        }
    }

    fun archiveOnce(
        account: CreditInstanceAccount,
        original: ProductDraftOriginal,
        task: ProductDraftTask,
        review: ProductDraftArchiveReview,
        proof: InstanceLibraryProofV2,
    ): Boolean {
        bound(account, original)
        // The archive review must refer to the same archive hash as the task, or archiving is
        // refused before the proof is revalidated.
        creditRequire(review.archiveHash == task.archiveHash, "product_draft_archive_changed")
        revalidate(account, proof)
        return proof.withValue {
            ProductDraftModels.archiveState(call("/v1/product-drafts/archive", account, mapOf(
                "requestId" to original.requestId,
                "expectedScope" to original.scopeId,
                "requestHash" to original.requestHash,
                "proof" to it,
                "archiveHash" to review.archiveHash,
                "reviewGrant" to review.grant,
                "confirmed" to true,
            )), account, original, task)
        }
    }

    fun cancelOnce(
        account: CreditInstanceAccount,
        original: ProductDraftOriginal,
        journal: ProductDraftJournal,
        proof: InstanceLibraryProofV2,
    ): ProductDraftTask {
        bound(account, original)
        // status is called only for the scope check it makes against the account; its value is not
        // used.
        status(account)
        revalidate(account, proof)
        // The cancellation is reserved in the journal before the cancel request is sent.
        barrier.emit(ticket) {
            check()
            journal.reserveCancellation(original)
            check()
        }
        return proof.withValue { protected ->
            ProductDraftModels.task(
                call(
                    "/v1/product-drafts/operations/${original.requestId}/cancel",
                    account,
                    mapOf(
                        "expectedScope" to original.scopeId,
                        "requestHash" to original.requestHash,
                        "proof" to protected,
                    ),
                ),
                account,
                original,
            )
        }
    }

    fun confirmation(account: CreditInstanceAccount, original: ProductDraftOriginal, index: Int, variant: String, title: String, text: String): ProductDraftConfirmation {
        // Requests a review of one variant; the title and text sent here are checked again by
        // confirmOnce.
        bound(account, original)
        return ProductDraftModels.confirmation(
            call("/v1/product-drafts/confirmation", account, mapOf(
                "requestId" to original.requestId,
                "expectedScope" to original.scopeId,
                "requestHash" to original.requestHash,
                "index" to index,
                "title" to title,
                "text" to text,
            )),
            account,
            original,
            index,
            variant,
            title,
            text,
        )
    }

    fun confirmOnce(
        account: CreditInstanceAccount,
        original: ProductDraftOriginal,
        journal: ProductDraftJournal,
        index: Int,
        title: String,
        text: String,
        review: ProductDraftConfirmation,
    ): ProductDraftTask {
        bound(account, original)
        // The review hash must equal the digest over the tag "product-draft-confirm-1", the scope,
        // the request hash, the index, the title and the text. A change to any one of them fails
        // with product_draft_confirmation_changed.
        creditRequire(review.hash == ProductDraftModels.digest(listOf("product-draft-confirm-1", original.scopeId, original.requestHash, index, title, text)), "product_draft_confirmation_changed")
        // The confirmation is journaled under the review hash before the confirm request leaves.
        barrier.emit(ticket) {
            check()
            journal.reserveConfirmation(original, review.hash)
            check()
        }
        return ProductDraftModels.task(
            call("/v1/product-drafts/confirm", account, mapOf(
                "requestId" to original.requestId,
                "expectedScope" to original.scopeId,
                "requestHash" to original.requestHash,
                "sourceHash" to original.sourceHash,
                "index" to index,
                "title" to title,
                "text" to text,
                "reviewGrant" to review.grant,
                "confirmed" to true
            )),
            account,
            original
        )
    }
}
