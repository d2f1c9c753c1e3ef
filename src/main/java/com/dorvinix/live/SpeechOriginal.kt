/*
 * Holds the identifiers and hashes of one speech request, checks their format, and tests whether a
 * preview candidate matches it.
 */
package com.dorvinix.live

data class SpeechOriginal(val requestId: String, val claimId: String, val sessionId: String, val cueId: String, val sourceHash: String, val textHash: String) {
    fun validate() {
        listOf(requestId, claimId, sessionId, cueId).forEach(RehearsalPreviewModels::id)
        // Each hash must be exactly 64 lowercase hex characters, or require throws
        // IllegalArgumentException.
        listOf(sourceHash, textHash).forEach { require(it.matches(Regex("[a-f0-9]{64}"))) }
    }
    /**
     * requestId is not compared; only the claim, session, cue and both hashes must be equal.
     */
    fun matches(candidate: PreviewCandidate): Boolean =
        claimId == candidate.claimId && sessionId == candidate.sessionId && cueId == candidate.cueId &&
            sourceHash == candidate.sourceHash && textHash == candidate.textHash
    override fun toString(): String = "SpeechOriginal([redacted])"
}
