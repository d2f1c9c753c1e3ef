/*
 * A stored redemption request with hashed endpoint and code, origin details, and an optional
 * receipt.
 */
package com.dorvinix.live

internal data class CreditRedemptionRecord(val requestId: String, val tenantId: String, val endpointHash: String, val originNamespace: String, val originEpoch: String, val originCredentialId: String, val codeHash: String, val receipt: CreditRedemptionReceipt? = null)
