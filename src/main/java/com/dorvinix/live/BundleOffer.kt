/*
 * Immutable value holding an offer's identifiers, plan hash, expiry and request limit.
 */
package com.dorvinix.live

data class BundleOffer(
    val offerId: String,
    val planHash: String,
    val expiresAt: Long,
    val maxSynthesisRequests: Int,
)
