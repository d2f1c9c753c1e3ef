/*
 * Captures an explicitly reviewed skip of the current cue as an immutable token, then guards both
 * sides of the skip request with it. capture validates a snapshot and freezes its session, cue id,
 * binding and control epoch. acceptsBeforeIo re-checks a fresh snapshot just before the request is
 * sent, body builds the request payload, and acceptsResponse checks that the reply advanced the
 * control epoch by one and left the cue. Optional completed-playback evidence must still match the
 * scene both at capture and before IO.
 */
package com.dorvinix.live

/**
 * The private constructor means instances come only from capture, which validates the scene first.
 */
internal data class BundleReviewedSkip private constructor(
    val context: BundlePlaybackContext,
    val cueId: String,
    val binding: BundleBinding,
    val controlEpoch: Long,
    val completedEvidence: BundlePlaybackTicket?
) {
    /**
     * Context is compared by equality but evidence by identity, so an equal but distinct ticket
     * fails; any exception from validate yields false.
     */
    fun acceptsBeforeIo(
        now: BundlePlaybackContext,
        scene: BundleSnapshot,
        completed: BundlePlaybackTicket? = null
    ): Boolean =
        context == now && !now.suspended &&
            completedEvidence === completed &&
            matchesCompletedEvidence(completedEvidence, now, scene) &&
            runCatching {
                scene.validate()
                scene.status in setOf("running", "paused") &&
                    scene.sessionId == context.sessionId && scene.current?.id == cueId &&
                    scene.binding == binding && scene.controlEpoch != null &&
                    scene.controlEpoch == controlEpoch
            }.getOrDefault(false)

    fun body(): Map<String, Any> = mapOf(
        "action" to "skip",
        "expectedCueId" to cueId,
        "bundleBindingEpoch" to binding.bindingEpoch,
        "bundleControlEpoch" to controlEpoch
    )

    /**
     * Captured epoch 7 accepts only a reply at epoch 8 whose current cue is null or has another
     * id; status is not checked here.
     */
    fun acceptsResponse(now: BundlePlaybackContext, response: BundleSnapshot): Boolean {
        if (context != now) return false
        // The response must advance the control epoch by one and have moved past the skipped cue.
        return runCatching {
            response.validate()
            response.sessionId == context.sessionId &&
                response.binding == binding && response.controlEpoch != null &&
                response.controlEpoch == controlEpoch + 1L && response.current?.id != cueId
        }.getOrDefault(false)
    }

    companion object {
        internal fun matchesCompletedEvidence(
            completed: BundlePlaybackTicket?,
            context: BundlePlaybackContext,
            scene: BundleSnapshot
        ): Boolean {
            if (completed == null) return true
            // Evidence holds only while cloud output is on and the current script cue still plays
            // the same asset from the same binding and revision.
            return completed.sameConnection(context) &&
                context.cloudOutput && !context.suspended &&
                runCatching {
                    scene.validate()
                    val current = scene.current
                    scene.sessionId == completed.context.sessionId &&
                        scene.contentRevision == completed.metadata.binding.contentRevision &&
                        scene.binding == completed.metadata.binding && current != null &&
                        current.kind == "script" && !current.hasOtherAudioSource &&
                        completed.sameAsset(current)
                }.getOrDefault(false)
        }

        fun capture(
            context: BundlePlaybackContext,
            scene: BundleSnapshot,
            explicitlyReviewed: Boolean,
            completed: BundlePlaybackTicket? = null
        ): BundleReviewedSkip {
            scene.validate()
            // A failed require throws IllegalArgumentException; a missing cue, binding or epoch
            // throws IllegalStateException.
            require(explicitlyReviewed && !context.suspended &&
                context.sessionId == scene.sessionId &&
                scene.status in setOf("running", "paused"))
            require(matchesCompletedEvidence(completed, context, scene)) {
                "completed_asset_changed"
            }
            val id = checkNotNull(scene.current) { "no_current_cue" }.id
            return BundleReviewedSkip(
                context,
                id,
                checkNotNull(scene.binding) { "not_bound" },
                checkNotNull(scene.controlEpoch) { "no_control_epoch" },
                completed
            )
        }
    }
}
