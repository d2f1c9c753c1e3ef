/*
 * Holds at most one completed playback ticket, so the same cue is not replayed in the same
 * namespace and session. recovery compares a fresh snapshot with that ticket. The ticket is
 * cleared only by an accepted retry of the original ack, an accepted reviewed skip or a confirmed
 * fresh history read, and each of these needs the same connection.
 */
package com.dorvinix.live

internal class BundleCompletionBarrier {
    @Volatile
    var completed: BundlePlaybackTicket? = null
        private set

    fun clear() { completed = null }

    fun nativeCompleted(ticket: BundlePlaybackTicket) {
        // Recording the same ticket again is accepted. Recording a different ticket while one is
        // held throws IllegalArgumentException.
        require(completed == null || completed == ticket)
        completed = ticket
    }

    fun blocksReplay(now: BundlePlaybackContext, cueId: String): Boolean {
        val old = completed
        return old != null &&
            old.context.namespace == now.namespace &&
            old.context.sessionId == now.sessionId &&
            old.cueId == cueId
    }

    fun recovery(now: BundlePlaybackContext, scene: BundleSnapshot): Recovery {
        val old = completed ?: return Recovery.NONE
        // A snapshot that fails validation is reported as CONFLICT and is not thrown.
        if (!old.sameConnection(now) || runCatching { scene.validate() }.isFailure) return Recovery.CONFLICT
        val current = scene.current ?: return Recovery.CONFLICT
        if (!old.sameAsset(current) || scene.binding != old.metadata.binding) return Recovery.CONFLICT
        if (old.mayRetryOriginalAck(now, scene)) return Recovery.RETRY_ORIGINAL_ACK
        // REVIEW_SKIP needs a running or paused scene whose control epoch is missing or differs
        // from the ticket's. For example, with a stored epoch of 4, a scene at 5 qualifies and a
        // scene at 4 gives CONFLICT.
        return if (scene.status in setOf("running", "paused") &&
            (scene.controlEpoch == null || scene.controlEpoch != old.metadata.controlEpoch)
        ) Recovery.REVIEW_SKIP else Recovery.CONFLICT
    }

    fun ackAttempt(now: BundlePlaybackContext, scene: BundleSnapshot): BundleAckAttempt {
        // May be called only while recovery reports RETRY_ORIGINAL_ACK. The attempt records the
        // ticket and the context it was requested under.
        require(recovery(now, scene) == Recovery.RETRY_ORIGINAL_ACK)
        return BundleAckAttempt(completed!!, now)
    }

    fun ackAccepted(
        attempt: BundleAckAttempt,
        now: BundlePlaybackContext,
        response: BundleSnapshot,
        history: List<BundleCue>,
    ) {
        response.validate()
        val old = attempt.original
        require(
            completed == old &&
                attempt.requestContext == now &&
                old.sameConnection(now) &&
                response.sessionId == now.sessionId &&
                response.binding == old.metadata.binding &&
                response.controlEpoch == old.metadata.controlEpoch &&
                response.current?.id != old.cueId && completedHistory(old, history),
        )
        // Reached only after the response shows that playback has moved past the cue and the
        // history confirms the cue completed.
        completed = null
    }

    fun reviewedSkipAccepted(skip: BundleReviewedSkip, now: BundlePlaybackContext, response: BundleSnapshot) {
        val old = completed ?: throw IllegalStateException("no_completed_receipt")
        require(
            skip.completedEvidence === old &&
                old.sameConnection(now) &&
                skip.cueId == old.cueId &&
                skip.acceptsResponse(now, response),
        )
        completed = null
    }

    fun confirmHistory(
        now: BundlePlaybackContext,
        scene: BundleSnapshot,
        history: List<BundleCue>,
        explicitFreshRead: Boolean,
    ): Boolean {
        val old = completed ?: return false
        // Without an explicit fresh read, the ticket is kept and false is returned. Any check that
        // fails inside runCatching also gives false.
        if (
            !explicitFreshRead ||
            !old.sameConnection(now) ||
            runCatching {
                scene.validate()
                require(scene.sessionId == old.context.sessionId && scene.contentRevision == old.metadata.binding.contentRevision &&
                    scene.binding == old.metadata.binding && scene.current?.id != old.cueId && completedHistory(old, history))
            }.isFailure
        ) return false
        completed = null
        return true
    }

    /**
     * Because of singleOrNull, no entry or a duplicate entry for the cue fails. The single entry
     * must be a completed script cue with no other audio source and must match the ticket's asset
     * and metadata.
     */
    private fun completedHistory(old: BundlePlaybackTicket, history: List<BundleCue>) =
        history.filter { it.id == old.cueId }.singleOrNull()
            ?.let { it.status == "completed" && it.kind == "script" && !it.hasOtherAudioSource && old.sameAsset(it) && it.metadata == old.metadata }
            ?: false

    internal enum class Recovery { NONE, RETRY_ORIGINAL_ACK, REVIEW_SKIP, CONFLICT }
}
