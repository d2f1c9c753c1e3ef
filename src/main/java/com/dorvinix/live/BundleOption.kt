/*
 * Holds one audio option for a bundle and rejects any instance whose fields fail the BundleChecks
 * predicates.
 */
package com.dorvinix.live

data class BundleOption(
    val voiceId: String,
    val rate: Double,
    val assetId: String,
    val textHash: String,
    val byteLength: Int,
    val sha256: String,
    val audioPath: String
) {
    init {
        // Audio byteLength must be between 1 and MAX_AUDIO_BYTES inclusive, so zero-length audio
        // is rejected.
        require(BundleChecks.voice(voiceId) && BundleChecks.rate(rate) && BundleChecks.id(assetId) &&
            BundleChecks.digest(textHash) && BundleChecks.digest(sha256) && byteLength in 1..BundleChecks.MAX_AUDIO_BYTES &&
            BundleChecks.path(audioPath, assetId))
    }
}
