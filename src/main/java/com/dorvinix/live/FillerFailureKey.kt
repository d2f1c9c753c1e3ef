/*
 * Identifies one filler failure report; as a data class, all eight fields, reason included, decide
 * equality.
 */
package com.dorvinix.live

internal data class FillerFailureKey(
    val connectionEpoch: Long,
    val namespace: String,
    val sessionId: String,
    val cueId: String,
    val attemptId: String,
    val assetId: String,
    val speechProfileId: String,
    val reason: String
)
