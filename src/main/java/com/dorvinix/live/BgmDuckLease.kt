/*
 * Identifies one ducking claim on a policy, and equality compares all five fields.
 */
package com.dorvinix.live

internal data class BgmDuckLease(
    val ownerId: String,
    val generation: Long,
    val cueId: String,
    val attemptId: String,
    val playerInstanceId: String
)
