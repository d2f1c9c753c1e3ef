/*
 * Runs a credit-code redemption for one expected owner account. prepare writes a new pending
 * record to the journal and reopen accepts one already there; approve, cancel or the evidence
 * methods then act on the returned CreditV3Prepared. Each step re-checks identity and re-reads the
 * record through sameOriginal, before and after every caller-supplied send, so a changed account,
 * scope or record stops the flow. The held code hash is always compared with a fresh hash of the
 * code.
 */
package com.dorvinix.live

import java.io.IOException
import java.util.UUID

internal class CreditV3Preparation(
    private val legacy: CreditInstanceJournal,
    private val journal: CreditInstanceJournal,
    private val expected: CreditInstanceAccount,
    private val namespace: String,
    private val connectionEpoch: String,
    private val current: () -> Boolean,
    private val identity: () -> CreditInstanceAccount?
) {
    private fun check() {
        // Passes only while current() is true, identity() equals expected and expected has role
        // owner; it is re-run between steps because identity may change.
        creditRequire(current() && identity() == expected && expected.role == "owner", "credit_identity_changed")
    }

    private fun storage() {
        // The journal must not share storage with legacy, yet must have the same scope and the
        // expected tenant and instance ids.
        creditRequire(
            !journal.sharesStorageWith(legacy) &&
                journal.scope == legacy.scope &&
                journal.tenantId == expected.tenantId &&
                journal.tenantInstanceId == expected.tenantInstanceId,
            "credit_journal_scope"
        )
        val old = legacy.read()
        // Legacy must be idle: no pending finalize, no blocking gate, no records.
        creditRequire(!old.needsFinalize && !old.gate.blocksNew && old.records.isEmpty(), "credit_legacy_records_blocked")
    }

    private fun sameOriginal(record: CreditInstanceRecord, code: CreditCode) {
        check()
        storage()
        val snapshot = journal.read()
        // This local current shadows the constructor lambda; it holds only if exactly one record
        // has this requestId, it equals the given record and it has no receipt.
        val current = !snapshot.needsFinalize &&
            !snapshot.gate.blocksNew &&
            snapshot.records.count { it.requestId == record.requestId } == 1 &&
            snapshot.records.last { it.requestId == record.requestId } == record &&
            record.receipt == null
        creditRequire(current, "credit_original_record_changed")
        // The code must fingerprint to the record's stored hash, so another code cannot act on
        // this record.
        creditRequire(CreditRedemptionModels.sameHash(journal.fingerprint(code), record.codeHash), "credit_original_code_required")
        check()
    }

    fun prepare(code: CreditCode): CreditV3Prepared {
        check(); storage()
        val snapshot = journal.read()
        // With 31 records a 32nd can still be begun; at 32, prepare fails with
        // credit_journal_finalize_required.
        creditRequire(!snapshot.needsFinalize && !snapshot.gate.blocksNew && snapshot.records.size < 32, "credit_journal_finalize_required")
        val fingerprint = journal.fingerprint(code)
        // A code whose fingerprint is already on any record is refused.
        creditRequire(snapshot.records.all { !CreditRedemptionModels.sameHash(it.codeHash, fingerprint) }, "credit_original_record_exists")
        val record = CreditInstanceRecord(
            UUID.randomUUID().toString(), expected.tenantId, expected.tenantInstanceId, journal.endpointHash,
            namespace, connectionEpoch, expected.credentialId, fingerprint
        )
        // After begin, the record is read back to confirm it exists once and unchanged.
        journal.begin(record, current); sameOriginal(record, code)
        return CreditV3Prepared(record, expected, CreditApprovalV2.hash(code))
    }

    fun reopen(original: CreditInstanceRecord, code: CreditCode): CreditV3Prepared {
        sameOriginal(original, code)
        return CreditV3Prepared(original, expected, CreditApprovalV2.hash(code))
    }

    fun approve(
        intent: CreditV3Prepared,
        code: CreditCode,
        confirmed: Boolean,
        send: (String, String) -> Map<String, Any?>
    ): CreditApprovalGrant {
        creditRequire(confirmed && intent.account == expected, "credit_confirmation_required")
        sameOriginal(intent.record, code)
        return intent.withHash { hash ->
            creditRequire(CreditRedemptionModels.sameHash(hash, CreditApprovalV2.hash(code)), "credit_original_code_required")
            // Identity is checked just before and after send, and the record re-read, so a
            // response counts only if nothing changed during the call.
            check(); val response = send(intent.record.requestId, hash)
            check(); sameOriginal(intent.record, code)
            CreditV3Response.approval(response, expected, intent.record, hash)
        }
    }

    fun cancel(
        intent: CreditV3Prepared,
        code: CreditCode,
        confirmed: Boolean,
        send: (String, String) -> Map<String, Any?>
    ): CreditV3ProvisionalOutcome {
        creditRequire(confirmed && intent.account == expected, "credit_confirmation_required")
        sameOriginal(intent.record, code)
        return intent.withHash { hash ->
            creditRequire(CreditRedemptionModels.sameHash(hash, CreditApprovalV2.hash(code)), "credit_original_code_required")
            check(); val response = send(intent.record.requestId, hash)
            check(); sameOriginal(intent.record, code)
            val value = CreditV3Response.value(response, expected)
            when (value["kind"]) {
                "redeem_cancel" -> {
                    // A redeem_cancel reply must hold exactly these three keys matching this
                    // request and tenant; a redeem reply yields a receipt instead.
                    creditRequire(value.keys == setOf("requestId", "kind", "tenantId") &&
                        value["requestId"] == intent.record.requestId &&
                        value["tenantId"] == expected.tenantId, "credit_response_invalid")
                    CreditV3ProvisionalOutcome.Cancelled(intent.record.requestId)
                }
                "redeem" -> CreditV3ProvisionalOutcome.Redeemed(
                    CreditInstanceModels.receipt(response, expected, intent.record.requestId)
                )
                else -> throw CreditIssue("credit_response_invalid")
            }
        }
    }

    @Throws(IOException::class)
    fun cancelAndRecordProvisional(
        intent: CreditV3Prepared,
        code: CreditCode,
        confirmed: Boolean,
        evidence: CreditV3EvidenceJournal,
        send: (String, String) -> Map<String, Any?>
    ): CreditV3ProvisionalEvidence {
        creditRequire(
            evidence.isSeparateFrom(journal) && evidence.isSeparateFrom(legacy),
            "credit_journal_scope"
        )
        val outcome = cancel(intent, code, confirmed, send)
        // Only a Cancelled outcome for this request is recorded; Redeemed fails with
        // credit_redemption_receipt_requires_review.
        creditRequire(
            outcome is CreditV3ProvisionalOutcome.Cancelled &&
                outcome.requestId == intent.record.requestId,
            "credit_redemption_receipt_requires_review"
        )
        sameOriginal(intent.record, code)
        return intent.withHash { hash ->
            creditRequire(CreditRedemptionModels.sameHash(hash, CreditApprovalV2.hash(code)), "credit_original_code_required")
            evidence.commit(intent.record, hash) { check(); true }.also { sameOriginal(intent.record, code) }
        }
    }

    @Throws(CreditIssue::class, IOException::class)
    fun recoverProvisionalCancellation(
        original: CreditInstanceRecord,
        code: CreditCode,
        evidence: CreditV3EvidenceJournal
    ): CreditV3ProvisionalEvidence {
        creditRequire(
            evidence.isSeparateFrom(journal) && evidence.isSeparateFrom(legacy),
            "credit_journal_scope"
        )
        sameOriginal(original, code)
        // Hashes the code afresh instead of using a CreditV3Prepared, so no open intent is needed.
        return evidence.recover(original, CreditApprovalV2.hash(code)) { check(); true }
            .also { sameOriginal(original, code) }
    }
}
