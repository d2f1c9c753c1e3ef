/*
 * Binds a claimed grant to a gate ticket and one endpoint hash, owner account, request id and
 * code, and allows one dispatch. create validates these and claims the grant, closing the grant if
 * any step throws. consume checks the ticket before and after comparing the record and the code
 * hash, then passes the grant's secret to dispatch. Its finally block closes the intent and the
 * grant, so any call, successful or failed, spends the intent.
 */
package com.dorvinix.live

import java.io.Closeable

internal class CreditApprovalIntentV2 private constructor(
    private val gate: CreditRedemptionGate,
    private val ticket: CreditRedemptionGate.Ticket,
    private val endpointHash: String,
    private val account: CreditInstanceAccount,
    private val requestId: String,
    codeHash: String,
    private val grant: CreditApprovalGrant,
) : Closeable {
    private val hash = codeHash.toCharArray()
    private var consumed = false

    @Synchronized
    fun <T> consume(
        endpointHash: String,
        account: CreditInstanceAccount,
        requestId: String,
        code: CreditCode,
        dispatch: (String) -> T,
    ): T {
        creditRequire(!consumed, "credit_approval_expired")
        // This is set before the checks, so after a failed check a second call fails with
        // credit_approval_expired.
        consumed = true
        try {
            creditRequire(gate.current(ticket), "credit_cancelled")
            creditRequire(
                this.endpointHash == endpointHash && this.account == account && this.requestId == requestId,
                "credit_original_record_changed",
            )
            creditRequire(
                CreditRedemptionModels.sameHash(String(hash), CreditApprovalV2.hash(code)),
                "credit_original_code_required",
            )
            // The ticket is checked a second time just before the secret is released.
            creditRequire(gate.current(ticket), "credit_cancelled")
            return grant.withHeader(dispatch)
        } finally {
            close()
        }
    }

    override fun toString(): String = "CreditApprovalIntentV2([redacted])"

    @Synchronized
    override fun close() {
        consumed = true
        hash.fill('\u0000')
        grant.close()
    }

    companion object {
        fun create(
            gate: CreditRedemptionGate,
            ticket: CreditRedemptionGate.Ticket,
            endpointHash: String,
            account: CreditInstanceAccount,
            requestId: String,
            code: CreditCode,
            grant: CreditApprovalGrant,
        ): CreditApprovalIntentV2 {
            try {
                creditRequire(gate.current(ticket), "credit_cancelled")
                // These two calls only validate their arguments. Invalid input throws into the
                // catch below, which closes the grant.
                CreditRedemptionModels.hash(endpointHash)
                CreditRedemptionModels.id(requestId)
                creditRequire(account.role == "owner", "credit_owner_required")
                // The grant is claimed with the hash of the code, and consume later compares
                // against the same hash.
                val hash = CreditApprovalV2.hash(code)
                creditRequire(
                    grant.claim(endpointHash, account, requestId, hash),
                    "credit_approval_invalid",
                )
                return CreditApprovalIntentV2(
                    gate, ticket, endpointHash, account, requestId, hash, grant,
                )
            } catch (err: Exception) {
                grant.close()
                throw err
            }
        }
    }
}
