/*
 * Value record of a popup schedule for one session and platform: its products, order and interval,
 * status, and the next index, eligible time and last request.
 */
package com.dorvinix.live

data class PopupPlan(
    val id: String,
    val revision: Long,
    val sessionId: String,
    val contentRevision: Long,
    val platform: String,
    val products: List<PopupProduct>,
    val order: String,
    val intervalSeconds: Int,
    val confirmed: Boolean,
    val status: String,
    val reason: String?,
    val generation: String,
    val nextIndex: Int,
    val nextEligibleAt: Long,
    val lastRequestId: String,
    val lastRequestHash: String
)
