/*
 * Holds an approval secret of 64 lowercase hex characters, bound to one endpoint hash, account,
 * request id and code hash. fromResponse rejects any other value. claim succeeds once, while the
 * grant is open and every bound field matches. withHeader lends the secret only until close zeroes
 * it. All three operations synchronize on the instance.
 */
package com.dorvinix.live

import java.io.Closeable

internal class CreditApprovalGrant private constructor(
    private val value: CharArray,
    private val endpointHash: String,
    private val account: CreditInstanceAccount,
    private val requestId: String,
    codeHash: String,
) : Closeable {
    /**
     * Stored as characters so close can overwrite them.
     */
    private val hash = codeHash.toCharArray()
    private var claimed = false
    private var closed = false

    @Synchronized
    internal fun claim(
        endpointHash: String,
        account: CreditInstanceAccount,
        requestId: String,
        codeHash: String,
    ): Boolean {
        // A mismatch, an earlier claim or a closed grant returns false rather than throwing.
        if (closed || claimed || this.endpointHash != endpointHash || this.account != account ||
            this.requestId != requestId || !CreditRedemptionModels.sameHash(String(hash), codeHash)
        ) return false
        claimed = true
        return true
    }

    @Synchronized
    fun <T> withHeader(action: (String) -> T): T {
        creditRequire(!closed, "credit_approval_expired")
        return action(String(value))
    }

    override fun toString(): String = "CreditApprovalGrant([redacted])"

    @Synchronized
    override fun close() {
        closed = true
        value.fill('\u0000')
        hash.fill('\u0000')
    }

    companion object {
        internal fun fromResponse(
            value: Any?,
            endpointHash: String,
            account: CreditInstanceAccount,
            requestId: String,
            codeHash: String,
        ): CreditApprovalGrant {
            val secret = value as? String
            creditRequire(secret != null && Regex("[a-f0-9]{64}").matches(secret), "credit_approval_invalid")
            return CreditApprovalGrant((value as String).toCharArray(), endpointHash, account, requestId, codeHash)
        }
    }
}
