/*
 * Identifiers, hashes and text of one candidate cue for preview.
 */
package com.dorvinix.live

data class PreviewCandidate(
    val claimId: String,
    val sessionId: String,
    val cueId: String,
    val sourceHash: String,
    val textHash: String,
    val text: String,
)
