/*
 * Immutable record of one credit instance request's tenant, endpoint, origin and code-hash
 * identifiers. The receipt, redemption version and verified hash default to null, and cancelled
 * defaults to false.
 */
package com.dorvinix.live

data class CreditInstanceRecord(
    val requestId: String,
    val tenantId: String,
    val tenantInstanceId: String,
    val endpointHash: String,
    val originNamespace: String,
    val originEpoch: String,
    val originCredentialId: String,
    val codeHash: String,
    val receipt: CreditInstanceReceipt? = null,
    val redemptionVersion: Int? = null,
    val cancelled: Boolean = false,
    val verifiedCodeHash: String? = null,
)
