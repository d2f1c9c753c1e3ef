/*
 * Tracks one filler playback from ticket to reported outcome. begin raises the generation and
 * makes the new ticket the only active one. mayPlay and mediaCompleted accept that ticket only
 * while the context still matches it, and mediaCompleted stores the outcome. beginAttempt hands
 * that outcome out once for sending, and reconcile either rearms it or drops it. accepted and
 * invalidate clear all state, so an older ticket fails the generation check.
 */
package com.dorvinix.live

class FillerPlaybackPolicy {
    private var generation = 0L
    private var active: FillerPlaybackTicket? = null
    var outcome: FillerOutcome? = null
        private set
    private var attempted = false

    fun begin(cue: FillerCue, scope: FillerPlaybackScope): FillerPlaybackTicket {
        FillerPolicy.validate(cue)
        invalidate()
        return FillerPlaybackTicket(cue, scope, generation).also { active = it }
    }

    private fun matches(
        ticket: FillerPlaybackTicket,
        current: FillerPlaybackContext,
    ) = ticket.generation == generation && ticket.scope == current.scope &&
        current.status == "running" && current.cue == ticket.cue

    fun mayPlay(ticket: FillerPlaybackTicket, current: FillerPlaybackContext) =
        active === ticket && outcome == null && current.cloudOutput && matches(ticket, current)

    fun mediaCompleted(
        ticket: FillerPlaybackTicket,
        current: FillerPlaybackContext,
    ): FillerOutcome? {
        // After a completion, outcome is set and active is cleared, so a second call for the same
        // ticket returns null.
        if (!mayPlay(ticket, current)) return null
        return FillerOutcome(ticket, null, null).also {
            outcome = it
            active = null
            attempted = false
        }
    }

    fun failureAfterOutputStopped(
        cue: FillerCue,
        current: FillerPlaybackContext,
        reason: String,
        requestId: String,
    ): FillerOutcome {
        // Runs the same requestId and reason checks as the failure body, so bad input throws
        // before any state changes.
        FillerModels.failure(cue, requestId, reason)
        require(
            current.status == "running" && current.cue == cue &&
                !(reason == "output_mode_text" && current.cloudOutput)
        ) { "当前短语或输出方式已改变。" }
        // begin drops any earlier ticket and outcome; the new ticket is then kept only inside the
        // failure outcome, not as active.
        val ticket = begin(cue, current.scope)
        return FillerOutcome(ticket, reason, requestId).also { outcome = it; active = null; attempted = false }
    }

    /**
     * A completion stays current only while cloud output is on, and an output_mode_text failure
     * only while it is off.
     */
    fun isCurrent(value: FillerOutcome, current: FillerPlaybackContext) =
        outcome === value && matches(value.ticket, current) &&
            if (value.completed) current.cloudOutput
            else value.failureReason != "output_mode_text" || !current.cloudOutput

    fun beginAttempt(current: FillerPlaybackContext): FillerOutcome? {
        val value = outcome ?: return null
        // attempted blocks a second send of the same outcome until reconcile or invalidate resets
        // it.
        if (attempted || !isCurrent(value, current)) return null
        attempted = true
        return value
    }

    fun reconcile(value: FillerOutcome, current: FillerPlaybackContext): Boolean =
        if (isCurrent(value, current)) {
            attempted = false
            true
        } else {
            if (outcome === value) invalidate()
            false
        }

    fun accepted(value: FillerOutcome) {
        if (outcome === value) invalidate()
    }

    fun invalidate() {
        generation += 1
        active = null
        outcome = null
        attempted = false
    }
}
