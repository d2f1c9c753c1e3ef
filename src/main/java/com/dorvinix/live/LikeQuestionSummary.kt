/*
 * Holds one per-session question summary, which LikeQuestionPolicy.readSummary builds after
 * checking that the counters add up.
 */
package com.dorvinix.live

internal data class LikeQuestionSummary(
    val options: LikeQuestionOptions,
    val maxPerSession: Int,
    val reservedAttempts: Int,
    val inFlight: Int,
    val generated: Int,
    val fallback: Int,
    val cancelled: Int,
    val remainingPerSession: Int,
    val lastReason: String?,
)
