/*
 * Guards a single library write from review to receipt under one connection identity. begin checks
 * the identity ticket and the account role and derives a write binding. accept freezes and parses
 * the request and the server envelope and opens a human review session. prepare and dispatch then
 * run through that session's approval witness, and receipt checks the server's committed result
 * against the dispatched record. Most steps recheck barrier.current(ticket), so a change of
 * identity partway through fails with library_write_identity_changed.
 */
package com.dorvinix.live

import java.time.Instant

/**
 * Instances come only from begin, which has already validated the binding and account.
 */
internal class BoundLibraryReview private constructor(
    private val barrier: ConnectionIdentityBarrier,
    private val ticket: ConnectionIdentityBarrier.Ticket,
    private val binding: LibraryWriteBinding,
    private val account: CreditInstanceAccount
) {
    /**
     * Set only at the end of a successful accept; prepare, dispatch and receipt all fail without
     * it.
     */
    private var review: LibraryWriteReviewed? = null
    private var humanSession: HumanReviewSession? = null
    private var accepted = false
    /**
     * targetId and expectedRevision are filled only for non-create actions and are later compared
     * against the receipt.
     */
    private var targetId: String? = null
    private var expectedRevision: Long? = null

    @Synchronized
    fun accept(request: Map<String, Any?>, envelope: Map<String, Any?>) {
        creditRequire(!accepted, "library_write_review_consumed")
        // Set before any validation, so even a rejected accept uses up this instance; close never
        // resets it.
        accepted = true
        creditRequire(barrier.current(ticket), "library_write_identity_changed")
        // Frozen copies stop later changes to the caller's maps from altering what was validated.
        val immutableRequest = frozenMap(request)
        val immutableEnvelope = frozenMap(envelope)
        val parsed = LibraryWriteReview.parse(binding, account, immutableRequest, immutableEnvelope, ticket)
        try {
            // Any action other than create must name a record and the revision it expects; create
            // must supply neither.
            when (immutableRequest["action"]) {
                "create" -> creditRequire(
                    immutableRequest["recordId"] == null && immutableRequest["expectedRevision"] == null,
                    "library_write_request_invalid"
                )
                else -> {
                    val id = immutableRequest["recordId"] as? String ?: throw CreditIssue("library_write_request_invalid")
                    val revision = immutableRequest["expectedRevision"]
                    creditRequire(
                        id.length in 1..160 && (revision is Int || revision is Long),
                        "library_write_request_invalid"
                    )
                    val confirmedRevision = (revision as Number).toLong()
                    // The request revision must be from 1 to 9007199254740990; the receipt range
                    // reaches one higher, leaving room for the +1 an update returns.
                    creditRequire(confirmedRevision in 1L until 9007199254740991L, "library_write_request_invalid")
                    targetId = id
                    expectedRevision = confirmedRevision
                }
            }
            // Checked again because parsing and validation ran after the first identity check.
            creditRequire(barrier.current(ticket), "library_write_identity_changed")
            val response = CreditV3Response.value(immutableEnvelope, account)
            // The envelope's before and preview values seed the human review session.
            humanSession = HumanReviewSession.create(
                barrier,
                ticket,
                account,
                parsed,
                response["before"],
                response["preview"]
            )
            // Stored last, so review stays null unless the session was created.
            review = parsed
        } catch (error: Exception) {
            // The parsed review is closed on any failure inside the try; if parse itself throws,
            // there is nothing to close.
            parsed.close()
            throw error
        }
    }

    /**
     * Takes this instance's lock for the read because prepare and dispatch are not synchronized
     * themselves.
     */
    private fun reviewed(): LibraryWriteReviewed =
        synchronized(this) { review ?: throw CreditIssue("library_write_review_required") }

    @Synchronized
    fun humanReview(): HumanReviewSession =
        humanSession ?: throw CreditIssue("library_write_review_required")

    fun prepare(
        journal: LibraryWriteJournal,
        witness: HumanReviewSession.Approval
    ): LibraryWriteLocalRecord {
        val session = humanReview()
        // The same witness must go to beginPreparation, to the mayPrepare check handed to
        // journal.prepare, and to finishPreparation.
        session.beginPreparation(witness)
        return try {
            val prepared = journal.prepare(reviewed(), true) {
                session.mayPrepare(witness)
            }
            session.finishPreparation(witness, prepared)
            prepared
        } catch (error: Exception) {
            // Any failure, including one from finishPreparation, invalidates the whole session
            // rather than just this attempt.
            session.invalidate()
            throw error
        }
    }

    fun dispatch(
        journal: LibraryWriteJournal,
        original: LibraryWriteLocalRecord,
        witness: HumanReviewSession.Approval,
        sink: (ByteArray) -> Unit
    ): LibraryWriteDispatch.Outcome {
        val session = humanReview()
        // A rejected beginDispatch is reported as UNKNOWN instead of being thrown, and the session
        // is not invalidated here.
        try {
            session.beginDispatch(witness, original)
        } catch (_: Exception) {
            return LibraryWriteDispatch.Outcome.UNKNOWN
        }
        // A new LibraryWriteDispatch is built for each call; the approval check goes in as a
        // lambda, beside the sink that receives the bytes.
        return LibraryWriteDispatch(barrier).emitOnce(
            ticket,
            reviewed(),
            journal,
            original,
            { session.mayDispatch(witness) },
            sink
        )
    }

    @Synchronized
    fun close() {
        // Both fields are set to null, so a second close does nothing; accepted stays true, so the
        // instance cannot be accepted again.
        humanSession?.invalidate()
        humanSession = null
        review?.close()
        review = null
    }

    @Synchronized
    fun receipt(original: LibraryWriteLocalRecord, envelope: Map<String, Any?>): LibraryWriteReceipt {
        val parsedReview = review ?: throw CreditIssue("library_write_review_required")
        // The record must be the dispatched one for this review and binding, matched field by
        // field.
        creditRequire(
            barrier.current(ticket) && original.dispatched && original.binding == binding &&
                original.requestId == parsedReview.requestId && original.requestHash == parsedReview.requestHash &&
                original.collection == parsedReview.collection && original.action == parsedReview.action,
            "library_write_original_changed"
        )
        val receipt = CreditV3Response.value(frozenMap(envelope), account)
        // The key set must match exactly, so an extra or missing field rejects the receipt.
        creditRequire(
            receipt.keys == setOf(
                "requestId", "scopeId", "requestHash", "collection", "action", "recordId",
                "revision", "createdAt", "status"
            ) && receipt["requestId"] == original.requestId && receipt["scopeId"] == binding.scopeId &&
                receipt["requestHash"] == original.requestHash && receipt["collection"] == original.collection &&
                receipt["action"] == original.action && receipt["status"] == "committed",
            "library_write_receipt_invalid"
        )
        val recordId = receipt["recordId"] as? String ?: throw CreditIssue("library_write_receipt_invalid")
        val revision = receipt["revision"]
        creditRequire(
            recordId.length in 1..160 && (revision is Int || revision is Long),
            "library_write_receipt_invalid"
        )
        val confirmedRevision = (revision as Number).toLong()
        creditRequire(confirmedRevision in 1L until 9007199254740992L, "library_write_receipt_invalid")
        // create must return revision 1; an update sent with expectedRevision 4 must come back as
        // revision 5 on the same recordId.
        if (original.action == "create") {
            // Called only to validate the new id; its return value is not used.
            CreditRedemptionModels.id(recordId)
            creditRequire(confirmedRevision == 1L, "library_write_receipt_invalid")
        } else {
            creditRequire(
                recordId == targetId &&
                    confirmedRevision == (expectedRevision ?: throw CreditIssue("library_write_receipt_invalid")) + 1L,
                "library_write_receipt_invalid"
            )
        }
        val createdAt = receipt["createdAt"] as? String ?: throw CreditIssue("library_write_receipt_invalid")
        // Only the millisecond UTC form passes; Instant.parse then rejects values the pattern lets
        // through, such as a month of 13.
        creditRequire(
            Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z").matches(createdAt),
            "library_write_receipt_invalid"
        )
        try {
            Instant.parse(createdAt)
        } catch (_: Exception) {
            throw CreditIssue("library_write_receipt_invalid")
        }
        // A last identity check before the receipt is returned.
        creditRequire(barrier.current(ticket), "library_write_identity_changed")
        return LibraryWriteReceipt(original.requestId, recordId, confirmedRevision, createdAt)
    }

    companion object {
        fun begin(
            barrier: ConnectionIdentityBarrier,
            snapshot: ConnectionIdentityBarrier.Capture<ConnectionProfile>,
            accountResponse: Map<String, Any?>
        ): BoundLibraryReview {
            val ticket = snapshot.ticket
            val profile = snapshot.value
            // A blank token is handled the same as a changed identity.
            creditRequire(barrier.current(ticket) && profile.token.isNotBlank(), "library_write_identity_changed")
            val account = CreditInstanceModels.account(frozenMap(accountResponse))
            creditRequire(account.role in setOf("owner", "operator"), "library_write_forbidden")
            val endpoint = LibraryWriteEndpoint.hash(profile.endpoint)
            // The scope digest covers the canonical encoding of a fixed label and both tenant ids,
            // so it changes whenever either id changes.
            val digest = ServiceToolsModels.sha(
                SceneProtocolCanonical.encode(
                    listOf("kirin-library-write-scope-1", account.tenantId, account.tenantInstanceId)
                ).toByteArray()
            )
            val binding = LibraryWriteBinding(endpoint, account.tenantId, account.tenantInstanceId, digest)
            binding.validate()
            // Checked again because account parsing and hashing ran after the first check.
            creditRequire(barrier.current(ticket), "library_write_identity_changed")
            return BoundLibraryReview(barrier, ticket, binding, account)
        }
    }
}
