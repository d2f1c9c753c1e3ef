/*
 * Bundles a release summary, payload hash and proposed checkpoint with the raw envelope bytes,
 * created through issue.
 */
package com.dorvinix.live.update

/** Verified release; keeps its own copy of the original envelope bytes. */
class VerifiedRelease private constructor(
    val summary: AndroidReleaseSummary,
    val payloadHash: String,
    val proposedCheckpoint: ReleaseCheckpoint,
    envelope: ByteArray,
) {
    /**
     * Copied on entry, and copied again on each read in envelopeBytes, so no caller shares this
     * array.
     */
    private val originalEnvelope = envelope.copyOf()
    internal fun envelopeBytes(): ByteArray = originalEnvelope.copyOf()

    companion object {
        fun issue(
            summary: AndroidReleaseSummary,
            payloadHash: String,
            checkpoint: ReleaseCheckpoint,
            raw: ByteArray,
        ): VerifiedRelease = VerifiedRelease(summary, payloadHash, checkpoint, raw)
    }
}
