/*
 * Drives redeeming a credit code against a remote service while keeping a local journal of each
 * request. The constructor fixes the endpoint hash, namespace and two epochs that every journal
 * record and intent is checked against. The checkCurrent callback is run around nearly every step
 * so a stale flow stops early. The expected order is review to build an intent, then submit to
 * record the request in the journal and POST it. Afterwards, recover queries the server by request
 * ID, and restoreLocal and removeCompleted tidy the journal for owners.
 */
package com.dorvinix.live

import java.util.UUID

internal class CreditInstanceFlow(
    private val endpointHash: String,
    private val namespace: String,
    private val connectionEpoch: String,
    private val intentEpoch: Long,
    private val journalFor: (CreditInstanceAccount) -> CreditInstanceJournal,
    private val checkCurrent: () -> Unit,
    private val request: (String, String, ByteArray?, CreditInstanceAccount?) -> Map<String, Any?>
) {

    /**
     * Returns true only when checkCurrent returns normally, and never returns false. It is passed
     * as ::current to journal methods so they can recheck staleness during their own steps.
     */
    fun current(): Boolean {
        checkCurrent()
        return true
    }

    /**
     * Runs checkCurrent both before and after the GET, so a response that arrives after the flow
     * went stale is never used.
     */
    private fun read(
        path: String,
        account: CreditInstanceAccount? = null
    ): Map<String, Any?> {
        checkCurrent()
        return request(path, "GET", null, account).also { checkCurrent() }
    }

    /**
     * The capabilities result is not returned; only the account from /v1/account is.
     */
    private fun identity(): CreditInstanceAccount {
        CreditInstanceModels.capabilities(read("/v1/capabilities"))
        return CreditInstanceModels.account(read("/v1/account"))
    }

    /**
     * Compares all five account fields, including role, so any change of credential or role
     * between steps fails with credit_identity_changed.
     */
    private fun verify(account: CreditInstanceAccount) {
        creditRequire(
            CreditInstanceModels.account(read("/v1/account")) == account,
            "credit_identity_changed"
        )
    }

    /**
     * Rejects a journal whose endpoint hash, tenant or tenant instance differs from this flow and
     * account.
     */
    private fun journal(account: CreditInstanceAccount): CreditInstanceJournal {
        checkCurrent()
        val value = journalFor(account)
        creditRequire(
            value.endpointHash == endpointHash && value.tenantId == account.tenantId &&
                value.tenantInstanceId == account.tenantInstanceId,
            "credit_identity_changed"
        )
        return value
    }

    /**
     * Reads the identity, then the status for it, then verifies the identity again so the status
     * is known to belong to an unchanged account, and only then reads the journal.
     */
    fun access(): CreditInstanceAccess {
        val account = identity()
        val status = CreditInstanceModels.status(read("/v1/credits/redemption-status", account), account)
        verify(account)
        val value = journal(account)
        val snapshot = value.read()
        checkCurrent()
        return CreditInstanceAccess(account, status, value, snapshot)
    }

    /**
     * Any legacy record, any record from another instance, or a pending finalize blocks all work;
     * restoreLocal is the path that finalizes.
     */
    private fun localGate(snapshot: CreditInstanceSnapshot) {
        creditRequire(!snapshot.gate.legacyPresent, "credit_legacy_records_blocked")
        creditRequire(
            !snapshot.gate.foreignInstancePresent,
            "credit_other_instance_records_blocked"
        )
        creditRequire(!snapshot.needsFinalize, "credit_journal_finalize_required")
    }

    /**
     * Only validates and builds an intent; nothing is written to the journal or sent to the redeem
     * endpoint here.
     */
    fun review(code: CreditCode): CreditInstanceIntent {
        val access = access()
        creditRequire(access.status.canRedeem, "credit_owner_or_configuration_required")
        localGate(access.snapshot)
        val hash = access.journal.fingerprint(code)
        checkCurrent()
        // singleOrNull yields null when no record matches and also when several do.
        val existing = access.snapshot.records.singleOrNull {
            CreditRedemptionModels.sameHash(it.codeHash, hash)
        }
        creditRequire(existing?.receipt == null, "credit_already_confirmed")
        // Example: with 31 records a new code is accepted, while with 32 only a code already in
        // the journal passes.
        creditRequire(
            existing != null || access.snapshot.records.size < 32,
            "credit_journal_full"
        )
        // The random request ID goes into the POST body and later names the server operation that
        // recover queries.
        val record = existing ?: CreditInstanceRecord(
            requestId = UUID.randomUUID().toString(),
            tenantId = access.account.tenantId,
            tenantInstanceId = access.account.tenantInstanceId,
            endpointHash = endpointHash,
            originNamespace = namespace,
            originEpoch = connectionEpoch,
            originCredentialId = access.account.credentialId,
            codeHash = hash
        )
        // An intent marked existing is refused by submit and has to be followed up through
        // recover.
        return CreditInstanceIntent(
            record = record,
            account = access.account,
            connectionEpoch = connectionEpoch,
            intentEpoch = intentEpoch,
            existing = existing != null
        )
    }

    fun submit(intent: CreditInstanceIntent, code: CreditCode): CreditInstanceReceipt {
        checkCurrent()
        creditRequire(!intent.existing, "credit_original_query_only")
        // An intent built before a reconnect or a newer intent carries other epochs and is
        // rejected as cancelled.
        creditRequire(
            intent.connectionEpoch == connectionEpoch && intent.intentEpoch == intentEpoch,
            "credit_cancelled"
        )
        // Access is read again because identity, status or journal may have changed since review.
        val access = access()
        creditRequire(
            access.status.canRedeem && access.account == intent.account,
            "credit_identity_changed"
        )
        localGate(access.snapshot)
        val record = intent.record
        creditRequire(record.redemptionVersion == null, "credit_v3_verified_post_required")
        creditRequire(
            record.endpointHash == endpointHash &&
                record.tenantId == access.account.tenantId &&
                record.tenantInstanceId == access.account.tenantInstanceId &&
                record.originNamespace == namespace && record.originEpoch == connectionEpoch,
            "credit_original_record_changed"
        )
        // The code given here must fingerprint to the hash stored when the intent was built.
        creditRequire(
            CreditRedemptionModels.sameHash(access.journal.fingerprint(code), record.codeHash),
            "credit_original_code_required"
        )
        // The record is journaled before the POST, so if the response is lost, its request ID
        // stays available for recover.
        access.journal.begin(record, ::current)
        checkCurrent()
        val body = code.requestBody(record.requestId)
        val receipt: CreditInstanceReceipt
        try {
            checkCurrent()
            val value = request(
                "/v1/credits/redeem",
                "POST",
                body,
                access.account
            )
            checkCurrent()
            receipt = CreditInstanceModels.receipt(value, access.account, record.requestId)
            // The receipt is confirmed in the journal only after it parses against this account
            // and request ID and the identity is still unchanged.
            verify(access.account)
            access.journal.confirm(record, receipt, ::current)
            checkCurrent()
        } finally {
            // Wipe the request body holding the code
            body.fill(0)
        }
        return receipt
    }

    /**
     * Looks up an already journaled request on the server by its ID instead of posting again.
     */
    fun recover(original: CreditInstanceRecord): CreditInstanceReceipt {
        creditRequire(
            original.redemptionVersion == null,
            "credit_v3_verified_post_required"
        )
        val account = identity()
        creditRequire(
            account.tenantId == original.tenantId &&
                account.tenantInstanceId == original.tenantInstanceId &&
                original.endpointHash == endpointHash,
            "credit_identity_changed"
        )
        val value = journal(account)
        val snapshot = value.read()
        // The journal must hold exactly one record with this request ID, and it must equal the
        // passed original.
        creditRequire(
            !snapshot.needsFinalize &&
                snapshot.records.singleOrNull { it.requestId == original.requestId } ==
                original,
            "credit_original_record_changed"
        )
        val receipt = CreditInstanceModels.receipt(
            read("/v1/credits/operations/${original.requestId}", account),
            account,
            original.requestId
        )
        verify(account)
        // An unconfirmed record gets the server receipt saved only for an owner. For a confirmed
        // record, the server receipt must equal the stored one.
        if (original.receipt == null) {
            if (account.role == "owner") value.confirm(original, receipt, ::current)
        } else {
            creditRequire(receipt == original.receipt, "credit_response_invalid")
        }
        checkCurrent()
        return receipt
    }

    /**
     * Owner only: closes any pending journal work, finalizes it, then returns freshly read access.
     */
    fun restoreLocal(): CreditInstanceAccess {
        val account = identity()
        creditRequire(account.role == "owner", "credit_owner_required")
        verify(account)
        val value = journal(account)
        creditRequire(value.retryClose(::current), "credit_journal_close_pending")
        value.finalizeLocal(::current)
        return access()
    }

    /**
     * Accepts only confirmed records and runs recover first, so the server receipt matches before
     * anything is removed. The identity is then read again and checked before removal.
     */
    fun removeCompleted(original: CreditInstanceRecord): CreditInstanceAccess {
        creditRequire(original.receipt != null, "credit_original_query_only")
        creditRequire(identity().role == "owner", "credit_owner_required")
        recover(original)
        val account = identity()
        creditRequire(
            account.tenantId == original.tenantId &&
                account.tenantInstanceId == original.tenantInstanceId,
            "credit_identity_changed"
        )
        creditRequire(account.role == "owner", "credit_owner_required")
        verify(account)
        journal(account).removeCompleted(original, ::current)
        return access()
    }
}
