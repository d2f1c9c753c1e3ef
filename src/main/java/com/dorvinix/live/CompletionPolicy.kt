/*
 * Holds at most one pending completion receipt and decides whether the current cue should play,
 * wait, or have its completion acknowledged. mediaFinished stores the receipt. next drops the
 * receipt when the session or cue no longer matches, then answers. beginAttempt hands the receipt
 * out once per control epoch. accepted clears it only when that same receipt is confirmed.
 */
package com.dorvinix.live

class CompletionPolicy {
    enum class Next { PLAY, WAIT, ACKNOWLEDGE }

    var receipt: CompletedAudioReceipt? = null
        private set

    private var attemptedEpoch: Long? = null

    fun mediaFinished(sessionId: String, cueId: String, playbackEpoch: Long) {
        require(sessionId.isNotBlank() && cueId.isNotBlank())
        receipt = CompletedAudioReceipt(sessionId, cueId, playbackEpoch)
        attemptedEpoch = null
    }

    fun next(
        sessionId: String,
        currentCueId: String?,
        status: String,
        controlEpoch: Long,
    ): Next {
        receipt?.let { pending ->
            if (pending.sessionId != sessionId || pending.cueId != currentCueId) clear()
        }
        if (status != "running" || currentCueId.isNullOrBlank()) return Next.WAIT
        if (receipt == null) return Next.PLAY
        // If this epoch was already attempted, an acknowledgement is in flight, so the answer is
        // wait rather than a duplicate send.
        return if (attemptedEpoch == controlEpoch) Next.WAIT else Next.ACKNOWLEDGE
    }

    fun beginAttempt(controlEpoch: Long): CompletedAudioReceipt? {
        val pending = receipt ?: return null
        if (attemptedEpoch == controlEpoch) return null
        attemptedEpoch = controlEpoch
        return pending
    }

    fun recoveryControl(status: String): String? = when (status) {
        "paused" -> "resume"
        else -> null
    }

    fun accepted(value: CompletedAudioReceipt) {
        if (receipt == value) clear()
    }

    fun clear() {
        receipt = null
        attemptedEpoch = null
    }
}
