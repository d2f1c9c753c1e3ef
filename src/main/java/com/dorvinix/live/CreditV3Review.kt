/*
 * Holds one redemption record, identity and approval grant for a review; close releases the grant
 * and toString hides every field.
 */
package com.dorvinix.live

import java.io.Closeable

class CreditV3Review internal constructor(
    val record: CreditInstanceRecord,
    val identity: CreditV3Identity,
    val connection: String,
    val epoch: Long,
    private val grant: CreditApprovalGrant,
) : Closeable {
    /**
     * Hands work to grant.withHeader only after the grant is claimed for this record's endpoint,
     * account, request and the given hash.
     */
    internal fun <T> dispatch(hash: String, work: (String) -> T): T {
        creditRequire(grant.claim(record.endpointHash, identity.account, record.requestId, hash),
            "credit_original_query_only")
        return grant.withHeader(work)
    }

    override fun close() { grant.close() }
    override fun toString(): String = "CreditV3Review([redacted])"
}
