/*
 * Value record of one product in a plan and session, with its revision, eligibility and next
 * eligible time.
 */
package com.dorvinix.live

data class PopupPreview(
    val planId: String,
    val planRevision: Long,
    val sessionId: String,
    val contentRevision: Long,
    val platform: String,
    val productId: String,
    val revision: Long,
    val eligible: Boolean,
    val nextEligibleAt: Long
)
