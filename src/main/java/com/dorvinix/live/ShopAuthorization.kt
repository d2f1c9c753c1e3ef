/*
 * Snapshot of shop authorization state; the pending-attempt fields default to nothing pending.
 */
package com.dorvinix.live

data class ShopAuthorization(
    val configured: Boolean,
    val status: String,
    val subject: ShopSubject?,
    val expiresAt: Long?,
    val verifiedAt: Long?,
    val pendingAttemptId: String? = null,
    val otherAttemptPending: Boolean = false
)
