/*
 * Describes an offer for a clone resource at a specific revision, with expiry and fee notice.
 */
package com.dorvinix.live

data class CloneOffer(
    val id: String,
    val resourceId: String,
    val resourceRevision: Long,
    val expiresAt: Long,
    val model: String,
    val text: String,
    val feeNotice: String,
    val feeNoticeVersion: String
)
