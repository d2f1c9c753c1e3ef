/*
 * Holds one recorded provisional cancellation; toString prints none of its field values.
 */
package com.dorvinix.live

internal data class CreditV3ProvisionalEvidence(
    val endpointHash: String,
    val tenantId: String,
    val tenantInstanceId: String,
    val requestId: String,
    val cardFingerprint: String,
    val cardDigest: String
) {
    override fun toString(): String = "CreditV3ProvisionalEvidence([redacted])"
}
