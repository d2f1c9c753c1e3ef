/*
 * Records a request's status, with optional claim and cue ids.
 */
package com.dorvinix.live

data class NextOutcome(
    val requestId: String,
    val sessionId: String,
    val status: String,
    val claimId: String?,
    val cueId: String?,
)
