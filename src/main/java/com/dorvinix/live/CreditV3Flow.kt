/*
 * Runs a version-3 credit redemption against a remote service and keeps a local per-instance
 * journal in step with it. Each public operation starts with access(), which fetches the account
 * identity and redemption status, and for owners also opens and reads the journal. review records
 * an attempt with begin before asking for approval, submit redeems with that approval and settles
 * the record, terminate cancels it, inspect and removeCompleted check and remove settled records,
 * and restoreLocal finalizes a pending journal. Every request goes through call, which runs
 * checkCurrent before and after it, and verify re-fetches the identity to catch an account change
 * between steps.
 */
package com.dorvinix.live

import java.util.UUID

internal class CreditV3Flow(
  private val endpointHash: String,
  private val namespace: String,
  private val connection: String,
  private val epoch: Long,
  private val journalFor: (CreditInstanceAccount) -> CreditInstanceJournal,
  private val checkCurrent: () -> Unit,
  private val request: (
    String,
    String,
    ByteArray?,
    CreditV3Identity?,
    String?,
  ) -> Map<String, Any?>,
) {
  /**
   * Passed to journal methods as the currency callback: checkCurrent throws when the flow is
   * stale, so this only ever returns true.
   */
  private fun current(): Boolean {
    checkCurrent()
    return true
  }

  /**
   * Because currency is checked after the request too, a response that arrives once the flow has
   * gone stale is thrown away rather than returned.
   */
  private fun call(
    path: String,
    method: String = "GET",
    body: ByteArray? = null,
    identity: CreditV3Identity? = null,
    grant: String? = null,
  ): Map<String, Any?> {
    try {
      checkCurrent()
      val response = request(path, method, body, identity, grant)
      checkCurrent()
      return response
    } finally {
      // The request body is wiped whether or not the request succeeded.
      body?.fill(0)
    }
  }

  private fun identity(): CreditV3Identity = CreditV3Wire.identity(call("/v1/account"))

  /**
   * Compares the freshly fetched identity by data-class equality, so a change in either the
   * account or the authorization fails with credit_identity_changed.
   */
  private fun verify(identity: CreditV3Identity) {
    creditRequire(identity() == identity, "credit_identity_changed")
  }

  fun access(): CreditV3Access {
    val identity = identity()
    val status = CreditV3Wire.status(call("/v1/credits/redemption-status", identity = identity), identity)
    verify(identity)
    // A non-owner passes only when redemption is unavailable; for example, a role of "member" with
    // canRedeem true fails here.
    creditRequire(
      !status.canRedeem || identity.account.role == "owner",
      "credit_owner_or_configuration_required",
    )
    // Non-owners get no journal and an empty snapshot with both gate flags false, so the owner
    // check in same always rejects them.
    if (identity.account.role != "owner") {
      return CreditV3Access(
        identity = identity,
        status = status,
        ownerStorage = null,
        snapshot = CreditInstanceSnapshot(
          records = emptyList(),
          needsFinalize = false,
          gate = CreditInstanceLocalGate(
            legacyPresent = false,
            foreignInstancePresent = false,
          ),
        ),
      )
    }
    // The journal must match the endpoint and tenant instance of the account just fetched.
    val journal = journalFor(identity.account)
    creditRequire(
      journal.endpointHash == endpointHash &&
        journal.tenantId == identity.account.tenantId &&
        journal.tenantInstanceId == identity.account.tenantInstanceId,
      "credit_identity_changed",
    )
    val snapshot = journal.read()
    checkCurrent()
    // Verifying after the read keeps the snapshot from being paired with an account that changed
    // during the read.
    verify(identity)
    return CreditV3Access(identity, status, journal, snapshot)
  }

  /**
   * Guards every action on an existing record: owner role, matching endpoint and tenant instance,
   * an unchanged journal entry and, when a code is given, a fingerprint equal to the stored hash.
   */
  private fun same(
    access: CreditV3Access,
    record: CreditInstanceRecord,
    code: CreditCode? = null,
  ) {
    checkCurrent()
    creditRequire(
      access.account.role == "owner" &&
        record.endpointHash == endpointHash &&
        record.tenantId == access.account.tenantId &&
        record.tenantInstanceId == access.account.tenantInstanceId,
      "credit_identity_changed",
    )
    // The record must be the only one with its request id and unchanged in the journal.
    val current = !access.snapshot.needsFinalize && access.snapshot.records.singleOrNull {
      it.requestId == record.requestId
    } == record
    creditRequire(current, "credit_original_record_changed")
    if (code != null) {
      creditRequire(
        CreditRedemptionModels.sameHash(
          access.journal.fingerprint(code),
          record.codeHash,
        ),
        "credit_original_code_required",
      )
    }
  }

  fun review(code: CreditCode): CreditV3Review {
    val access = access()
    creditRequire(access.status.canRedeem, "credit_owner_or_configuration_required")
    creditRequire(!access.snapshot.gate.legacyPresent, "credit_legacy_records_blocked")
    creditRequire(
      !access.snapshot.gate.foreignInstancePresent,
      "credit_other_instance_records_blocked",
    )
    creditRequire(!access.snapshot.needsFinalize, "credit_journal_finalize_required")
    // The journal holds at most 32 records; with 32 already present, review fails with
    // credit_journal_full.
    creditRequire(access.snapshot.records.size < 32, "credit_journal_full")
    val fingerprint = access.journal.fingerprint(code)
    // Each code fingerprint may appear only once, so reviewing the same code twice is refused.
    creditRequire(
      access.snapshot.records.none { CreditRedemptionModels.sameHash(it.codeHash, fingerprint) },
      "credit_original_record_exists",
    )
    val record =
      CreditInstanceRecord(
        requestId = UUID.randomUUID().toString(),
        tenantId = access.account.tenantId,
        tenantInstanceId = access.account.tenantInstanceId,
        endpointHash = endpointHash,
        originNamespace = namespace,
        originEpoch = connection,
        originCredentialId = access.account.credentialId,
        codeHash = fingerprint,
        redemptionVersion = 3,
      )
    // The record is written before the approval request, so a failure after the request still
    // leaves a journal entry to settle or cancel.
    access.journal.begin(record, ::current)
    checkCurrent()
    val hash = CreditApprovalV2.hash(code)
    val response = call(
      "/v1/credits/redemption-approval",
      method = "POST",
      body = CreditV3Wire.body(record.requestId, hash),
      identity = access.identity,
    )
    verify(access.identity)
    val pending = CreditV3Response.approval(response, access.account, record, hash)
    return CreditV3Review(
      record = record,
      identity = access.identity,
      connection = connection,
      epoch = epoch,
      grant = pending,
    )
  }

  /**
   * The review is closed in finally whether redemption succeeds or throws, so each review can be
   * submitted only once.
   */
  fun submit(review: CreditV3Review, code: CreditCode): CreditInstanceRecord {
    try {
      checkCurrent()
      // A review created under another connection or epoch is rejected as cancelled.
      creditRequire(
        review.connection == connection && review.epoch == epoch,
        "credit_cancelled",
      )
      val access = access()
      creditRequire(
        access.identity == review.identity && access.status.canRedeem,
        "credit_identity_changed",
      )
      same(access, review.record, code)
      val hash = CreditApprovalV2.hash(code)
      // dispatch hands the pending approval to the lambda as the grant for the redeem request.
      val response = review.dispatch(hash) { approval ->
        call(
          "/v1/credits/redeem",
          method = "POST",
          body = code.requestBody(review.record.requestId),
          identity = access.identity,
          grant = approval,
        )
      }
      val outcome = CreditV3Wire.outcome(response, access.identity, review.record)
      // A redeem must end with a receipt; a cancelled outcome here counts as an invalid response.
      creditRequire(!outcome.cancelled, "credit_response_invalid")
      verify(access.identity)
      return access.journal.settleV3(review.record, hash, outcome, ::current)
    } finally {
      review.close()
    }
  }

  /**
   * Cancels an unsettled v3 record, one with no receipt and not cancelled, on the server and
   * settles the local record with the result.
   */
  fun terminate(original: CreditInstanceRecord, code: CreditCode): CreditInstanceRecord {
    val access = access()
    same(access, original, code)
    creditRequire(
      original.redemptionVersion == 3 &&
        original.receipt == null &&
        !original.cancelled,
      "credit_original_record_changed",
    )
    val hash = CreditApprovalV2.hash(code)
    // While redemption is still allowed, an approval is requested again for the same request id
    // and hash and closed at once before the cancel is sent.
    if (access.status.canRedeem) {
      val approval = call(
        "/v1/credits/redemption-approval",
        method = "POST",
        body = CreditV3Wire.body(original.requestId, hash),
        identity = access.identity,
      )
      CreditV3Response.approval(approval, access.account, original, hash).close()
      verify(access.identity)
    }
    val cancelled = call(
      "/v1/credits/redemption-cancel",
      method = "POST",
      body = CreditV3Wire.body(original.requestId, hash),
      identity = access.identity,
    )
    val outcome = CreditV3Wire.outcome(cancelled, access.identity, original)
    verify(access.identity)
    return access.journal.settleV3(original, hash, outcome, ::current)
  }

  fun inspect(original: CreditInstanceRecord): CreditV3Outcome {
    val access = access()
    same(access, original)
    // Only v3 records that carry a verifiedCodeHash can be queried; any other record fails with
    // credit_original_query_only.
    creditRequire(
      original.redemptionVersion == 3 &&
        original.verifiedCodeHash != null,
      "credit_original_query_only",
    )
    val outcome = CreditV3Wire.outcome(
      raw = call("/v1/credits/operations/${original.requestId}", identity = access.identity),
      identity = access.identity,
      original = original,
    )
    verify(access.identity)
    // The server's state must equal what the journal recorded, in both the receipt and the
    // cancelled flag.
    creditRequire(
      outcome.receipt == original.receipt && outcome.cancelled == original.cancelled,
      "credit_response_invalid",
    )
    return outcome
  }

  /**
   * Removal happens only after inspect confirms the server agrees with the record; access is then
   * re-read so same checks the current journal, and the access returned afterwards reflects the
   * removal.
   */
  fun removeCompleted(original: CreditInstanceRecord): CreditV3Access {
    inspect(original)
    val access = access()
    same(access, original)
    access.journal.removeSettledV3(original, ::current)
    return access()
  }

  /**
   * Owner-only recovery that closes and finalizes the local journal without consulting the credit
   * status.
   */
  fun restoreLocal(): CreditV3Access {
    val identity = identity()
    creditRequire(identity.account.role == "owner", "credit_owner_required")
    verify(identity)
    val journal = journalFor(identity.account)
    // If retryClose does not report success, this fails with credit_journal_close_pending and
    // finalizeLocal is not reached.
    creditRequire(journal.retryClose(::current), "credit_journal_close_pending")
    journal.finalizeLocal(::current)
    return access()
  }
}
