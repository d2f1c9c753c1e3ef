/*
 * Captures the playing cue of a running, cloud-output, unsuspended session as an immutable ticket,
 * and later checks whether that ticket still fits the current connection and scene. Both accepts
 * and mayRetryOriginalAck rebuild or compare against a fresh snapshot, and verifyAudio checks the
 * downloaded bytes against the captured metadata.
 */
package com.dorvinix.live

data class BundlePlaybackTicket private constructor(
    val context: BundlePlaybackContext,
    val cueId: String,
    val text: String,
    val voiceId: String,
    val path: String,
    val metadata: BundleMetadata,
) {
    companion object {
        fun capture(context: BundlePlaybackContext, scene: BundleSnapshot):
            BundlePlaybackTicket {
            scene.validate()
            require(context.sessionId == scene.sessionId &&
                context.cloudOutput && !context.suspended &&
                scene.status == "running")
            // A missing cue or cue field throws IllegalStateException, while a failed require
            // throws IllegalArgumentException; accepts and mayRetryOriginalAck turn either into
            // false.
            val c = scene.current ?: throw IllegalStateException("no_current_cue")
            require(c.status == "playing")
            val metadata = c.metadata ?: throw IllegalStateException("not_bundle_audio")
            val voiceId = c.voiceId ?: throw IllegalStateException("missing_voice")
            val audioPath = c.audioPath ?: throw IllegalStateException("missing_path")
            require(BundleChecks.path(audioPath, metadata.assetId))
            return BundlePlaybackTicket(context, c.id, c.text,
                voiceId,
                audioPath,
                metadata)
        }
    }

    /**
     * Needs the same context, intentEpoch included, and a fresh capture that equals this ticket in
     * every field.
     */
    fun accepts(now: BundlePlaybackContext, scene: BundleSnapshot, cancelled: Boolean = false) =
        !cancelled && context == now &&
            runCatching { capture(now, scene) == this }.getOrDefault(false)

    fun verifyAudio(bytes: ByteArray) {
        require(bytes.size == metadata.byteLength &&
            bytes.size <= BundleReadBudget.AUDIO && BundleChecks.sha(bytes) == metadata.sha256)
        // After the length and digest checks, the data must start with an ID3 tag or an MPEG frame
        // sync, so FF FB passes and FF 1B fails.
        require(bytes.size >= 3 && ((bytes[0] == 'I'.code.toByte() &&
            bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()) ||
            (bytes[0] == 0xFF.toByte() && (bytes[1].toInt() and 0xE0) == 0xE0)))
    }

    /**
     * Uses the epochs captured with the ticket, not those of any later scene.
     */
    fun originalAck() = BundleCompletionBody(cueId, "cloud_player_completion",
        metadata.binding.bindingEpoch, metadata.controlEpoch)

    internal fun sameConnection(now: BundlePlaybackContext) =
        context.namespace == now.namespace &&
            context.connectionEpoch == now.connectionEpoch &&
            context.serviceInstance == now.serviceInstance &&
            context.sessionId == now.sessionId

    /**
     * Compares everything but controlEpoch, and a cue without metadata never matches.
     */
    internal fun sameAsset(c: BundleCue): Boolean {
        val m = c.metadata ?: return false
        return cueId == c.id && text == c.text && voiceId == c.voiceId &&
            path == c.audioPath && metadata.copy(controlEpoch = m.controlEpoch) == m
    }

    /**
     * Looser than accepts, because intentEpoch may differ and the cue need not be playing.
     * Metadata must still match in full, controlEpoch included.
     */
    fun mayRetryOriginalAck(now: BundlePlaybackContext, scene: BundleSnapshot) =
        sameConnection(now) && now.cloudOutput && !now.suspended &&
            scene.status == "running" && runCatching {
                scene.validate()
                val current = scene.current ?: return@runCatching false
                sameAsset(current) && metadata == current.metadata
            }.getOrDefault(false)
}
