/*
 * Redeems a credit code on a remote service while keeping a per-tenant local journal of each
 * redemption request. access loads the account, the redemption status and the journal snapshot.
 * review turns a code into an intent, reusing the journal record with the same code hash or
 * building a new one. submit rechecks all of this, writes a new record to the journal before
 * posting, then confirms the receipt. recover fetches a journaled request's outcome by its id.
 * restoreLocal finalizes the journal before reloading access. The injected checkCurrent runs
 * between every network and journal step.
 */
package com.dorvinix.live

import java.util.UUID

internal class CreditRedemptionFlow(
    private val endpointHash: String,
    private val namespace: String,
    private val connectionEpoch: String,
    private val journalFor: (String) -> CreditRedemptionJournal,
    private val checkCurrent: () -> Unit,
    private val request: (
        path: String,
        method: String,
        body: ByteArray?,
    ) -> Map<String, Any?>,
) {
    /**
     * checkCurrent runs both before and after the GET, so the response is returned only if the
     * second check also completes.
     */
    private fun read(path: String): Map<String, Any?> {
        checkCurrent()
        val response = request(path, "GET", null)
        checkCurrent()
        return response
    }

    private fun identity(): CreditAccount =
        CreditRedemptionModels.account(read("/v1/account"))

    fun access(): CreditAccess {
        val account = identity()
        val status = CreditRedemptionModels.status(
            read("/v1/credits/redemption-status"),
            account,
        )
        checkCurrent()
        val journal = journalFor(account.tenantId)
        val snapshot = journal.read()
        checkCurrent()
        return CreditAccess(account, status, journal, snapshot)
    }

    /**
     * Fails unless the status allows redeeming and the journal needs no finalize, and rejects a
     * code whose journal record already holds a receipt.
     */
    fun review(code: CreditCode): CreditIntent {
        val access = access()
        creditRequire(access.status.canRedeem, "credit_owner_or_configuration_required")
        creditRequire(!access.snapshot.needsFinalize, "credit_journal_finalize_required")
        val hash = access.journal.fingerprint(code)
        checkCurrent()
        // singleOrNull gives null when no record or more than one record shares the hash, so
        // duplicates are handled the same as no match.
        val existing = access.snapshot.records.singleOrNull {
            CreditRedemptionModels.sameHash(it.codeHash, hash)
        }
        creditRequire(existing?.receipt == null, "credit_already_confirmed")
        // A new record needs a free slot: with 31 records it is admitted and with 32 it fails,
        // while reusing an existing record skips this limit.
        creditRequire(
            existing != null || access.snapshot.records.size < 32,
            "credit_journal_full",
        )
        // A fresh requestId is drawn only for a new record; a reused record keeps its id, so the
        // same requestId goes into the request body again.
        val record = existing ?: CreditRedemptionRecord(
            requestId = UUID.randomUUID().toString(),
            tenantId = access.account.tenantId,
            endpointHash = endpointHash,
            originNamespace = namespace,
            originEpoch = connectionEpoch,
            originCredentialId = access.account.credentialId,
            codeHash = hash,
        )
        // The flag tells submit whether to check the record against the journal or to begin it
        // there.
        return CreditIntent(record, access.account, existing != null)
    }

    /**
     * Reloads access instead of trusting the intent, so the account, tenant, endpoint, journal
     * state and code fingerprint must all still match what review produced.
     */
    fun submit(intent: CreditIntent, code: CreditCode): CreditRedemptionReceipt {
        val access = access()
        checkCurrent()
        creditRequire(
            access.status.canRedeem && access.account == intent.account,
            "credit_identity_changed",
        )
        creditRequire(
            intent.record.tenantId == access.account.tenantId &&
                intent.record.endpointHash == endpointHash &&
                !access.snapshot.needsFinalize,
            "credit_original_record_changed",
        )
        creditRequire(
            CreditRedemptionModels.sameHash(
                access.journal.fingerprint(code),
                intent.record.codeHash,
            ),
            "credit_original_code_required",
        )
        // An existing record must still be in the journal unchanged and without a receipt; a new
        // record is written with begin before the POST is sent.
        if (intent.existing) {
            val current = access.snapshot.records.singleOrNull {
                it.requestId == intent.record.requestId
            }
            creditRequire(
                current == intent.record && intent.record.receipt == null,
                "credit_original_record_changed",
            )
        } else {
            checkCurrent()
            access.journal.begin(intent.record)
        }
        checkCurrent()
        val body = code.requestBody(intent.record.requestId)
        // If the POST, receipt parsing or any check throws, confirm is never reached and the begun
        // record stays in the journal without a receipt.
        try {
            checkCurrent()
            val response = request("/v1/credits/redeem", "POST", body)
            checkCurrent()
            val receipt = CreditRedemptionModels.receipt(
                response,
                intent.record.tenantId,
                intent.record.requestId,
            )
            checkCurrent()
            access.journal.confirm(intent.record, receipt)
            checkCurrent()
            return receipt
        } finally {
            // Wipe the request body, which carries the code.
            body.fill(0)
        }
    }

    /**
     * Needs the given record to equal its journal copy and the journal to need no finalize, then
     * reads the server's result for that requestId.
     */
    fun recover(original: CreditRedemptionRecord): CreditRedemptionReceipt {
        val account = identity()
        creditRequire(
            account.tenantId == original.tenantId &&
                original.endpointHash == endpointHash,
            "credit_identity_changed",
        )
        val journal = journalFor(account.tenantId)
        val snapshot = journal.read()
        // current is false when needsFinalize is set, when no record or several records carry the
        // id, or when the stored record is not equal to original.
        val current = !snapshot.needsFinalize && snapshot.records.singleOrNull {
            it.requestId == original.requestId
        } == original
        creditRequire(current, "credit_original_record_changed")
        val receipt = CreditRedemptionModels.receipt(
            read("/v1/credits/operations/${original.requestId}"),
            account.tenantId,
            original.requestId,
        )
        checkCurrent()
        // A record without a receipt gets the fetched receipt confirmed; a record that already has
        // one must equal the fetched receipt, or the response counts as invalid.
        if (original.receipt == null) journal.confirm(original, receipt)
        else creditRequire(original.receipt == receipt, "credit_response_invalid")
        checkCurrent()
        return receipt
    }

    /**
     * retryClose must return true before finalizeLocal runs, and a full access call then reloads
     * the status and the new snapshot.
     */
    fun restoreLocal(): CreditAccess {
        val account = identity()
        val journal = journalFor(account.tenantId)
        checkCurrent()
        creditRequire(journal.retryClose(), "credit_journal_close_pending")
        journal.finalizeLocal()
        checkCurrent()
        return access()
    }
}
