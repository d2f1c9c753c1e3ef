/*
 * Models a server snapshot of a playback session and checks its consistency before other code
 * relies on it. validate throws on the first broken rule. A binding must match the content
 * revision and is present exactly when a positive control epoch is. A current cue either carries
 * no asset fields at all or carries a full, consistent set.
 */
package com.dorvinix.live

data class BundleSnapshot(
    val sessionId: String,
    val status: String,
    val contentRevision: Long,
    val binding: BundleBinding?,
    val controlEpoch: Long?,
    val current: BundleCue?
) {
    fun validate() {
        require(
            BundleChecks.id(sessionId) &&
                status in setOf("ready", "running", "paused", "stopped") &&
                BundleChecks.positive(contentRevision)
        )
        // When bound, the binding revision must equal the snapshot's and the epoch must be set and
        // positive; when unbound, the epoch must be null.
        binding?.let {
            require(
                it.contentRevision == contentRevision && controlEpoch != null &&
                    BundleChecks.positive(controlEpoch)
            )
        } ?: require(controlEpoch == null)
        val item = current ?: return
        require(BundleChecks.id(item.id))
        if (
            item.metadata == null && item.options == null &&
            item.segmentIndex == null
        ) {
            // A cue without asset fields may not be a script cue while the snapshot is bound.
            require(binding == null || item.kind != "script")
            return
        }
        val itemBinding = checkNotNull(binding) { "bundle_binding_missing" }
        val metadata = checkNotNull(item.metadata) { "bundle_current_asset_missing" }
        val options = checkNotNull(item.options) { "bundle_options_missing" }
        // There must be one to four options with distinct voices and assets, each hashed from this
        // cue's text.
        if (
            item.kind != "script" || item.hasOtherAudioSource ||
            metadata.binding != itemBinding || metadata.controlEpoch != controlEpoch ||
            metadata.segmentIndex != item.segmentIndex ||
            options.size !in 1..4 ||
                options.map { it.voiceId }.toSet().size != options.size ||
                options.map { it.assetId }.toSet().size != options.size ||
                options.any { it.textHash != BundleChecks.sha(item.text.toByteArray()) }
        ) {
            throw IllegalArgumentException("Failed requirement.")
        }
        // The current cue's asset must be one of the offered options.
        require(
            options.any {
                it.assetId == metadata.assetId &&
                    it.byteLength == metadata.byteLength &&
                    it.sha256 == metadata.sha256 &&
                    it.rate == metadata.rate &&
                    it.voiceId == item.voiceId &&
                    it.audioPath == item.audioPath
            }
        )
    }
}
