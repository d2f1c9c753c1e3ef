/*
 * Metadata for one audio asset: construction fails with IllegalArgumentException unless every
 * field passes the shared checks.
 */
package com.dorvinix.live

data class BundleMetadata(
    val binding: BundleBinding,
    val controlEpoch: Long,
    val assetId: String,
    val sha256: String,
    val byteLength: Int,
    val segmentIndex: Int,
    val rate: Double
) {
    /**
     * segmentIndex allows 0 through 99.
     */
    init { require(BundleChecks.positive(controlEpoch) && BundleChecks.id(assetId) && BundleChecks.digest(sha256) && byteLength in 1..BundleChecks.MAX_AUDIO_BYTES && segmentIndex in 0..99 && BundleChecks.rate(rate)) }
}
