/*
 * Tracks one playback at a time through the phases preparing, ready, playing and faulted. Every
 * step must present the ticket returned by the latest begin. `begin` resets all timing and
 * position state. `prepared` and `started` move the phase forward, while timeouts and clock
 * problems move it to "faulted". `sample` records the position and, after a stall, first allows a
 * single completion grace period and then returns a recheck proposal. That proposal must be passed
 * back to `confirm` with a fresh snapshot before the stall becomes a fault.
 */
package com.dorvinix.live

internal class PlaybackWatchdogPolicy {
    var ticket: PlaybackWatchTicket? = null
        private set

    var phase: String = "idle"
        private set

    private var generation = 0L
    private var beganAt = 0L
    private var lastObservedAt = 0L
    private var lastProgressAt = 0L
    /**
     * Highest position accepted as progress. It only moves in steps of at least MIN_PROGRESS_MS:
     * with highWater 1000, a sample at 1040 is not progress, but 1050 is.
     */
    private var highWater = 0L
    /**
     * Only begin resets this, not invalidate, so completion grace is granted at most once per
     * ticket.
     */
    private var graceUsed = false
    private var graceUntil: Long? = null
    private var proposal: PlaybackWatchProposal? = null

    fun begin(binding: PlaybackWatchBinding, phase: String, now: Long): PlaybackWatchTicket {
        require(phase == "preparing" || phase == "ready")
        require(now >= 0L)
        require(
            listOf(
                binding.namespace,
                binding.sessionId,
                binding.cueId,
                binding.playerId,
                binding.descriptorId,
            ).all(String::isNotBlank),
        )
        require(binding.purpose in setOf("speech", "filler", "bundle", "audition", "live_check"))
        check(generation < Long.MAX_VALUE)
        this.phase = phase
        beganAt = now
        lastObservedAt = now
        lastProgressAt = now
        highWater = 0L
        graceUsed = false
        graceUntil = null
        proposal = null
        // Incremented after the reset, so the new ticket carries the new generation and the
        // previous ticket instance stops passing fresh.
        generation += 1
        return PlaybackWatchTicket(binding, generation).also { ticket = it }
    }

    // Only the very ticket instance handed out last counts, and only while not faulted.
    private fun fresh(observed: PlaybackWatchTicket?) = observed === ticket && phase != "faulted"

    private fun faulted(reason: String) = PlaybackWatchDecision("suspend", reason).also { phase = "faulted" }

    private fun monotonic(now: Long) = now >= 0L && now >= lastObservedAt

    fun preparingTick(observed: PlaybackWatchTicket, now: Long): PlaybackWatchDecision {
        if (!fresh(observed) || phase != "preparing") return PlaybackWatchDecision("ignored")
        if (!monotonic(now)) return faulted("clock_discontinuity")
        lastObservedAt = now
        // For example, begin at 1000 and a tick at 11000 gives 10000 >= PREPARE_MS, which faults
        // with prepare_timeout.
        return if (now - beganAt >= PlaybackWatchdogPolicy.PREPARE_MS) {
            faulted("prepare_timeout")
        } else {
            PlaybackWatchDecision("observed")
        }
    }

    fun prepared(observed: PlaybackWatchTicket, now: Long): PlaybackWatchDecision {
        // Reusing preparingTick means the ticket, phase, clock and timeout checks all apply, and
        // only an "observed" result advances to ready.
        val decision = preparingTick(observed, now)
        if (decision.kind != "observed") return decision
        phase = "ready"
        return PlaybackWatchDecision("ready")
    }

    fun started(observed: PlaybackWatchTicket, now: Long, positionMs: Long?): PlaybackWatchDecision {
        if (!fresh(observed) || phase != "ready") return PlaybackWatchDecision("ignored")
        if (!monotonic(now)) return faulted("clock_discontinuity")
        if (positionMs == null || positionMs < 0L) return faulted("position_unavailable")
        phase = "playing"
        lastObservedAt = now
        lastProgressAt = now
        highWater = positionMs
        return PlaybackWatchDecision("observed")
    }

    fun sample(
        observed: PlaybackWatchTicket,
        now: Long,
        sample: PlaybackWatchSample?,
    ): PlaybackWatchDecision {
        if (!fresh(observed) || phase != "playing") return PlaybackWatchDecision("ignored")
        if (!monotonic(now)) return faulted("clock_discontinuity")
        if (sample == null || sample.positionMs < 0L) return faulted("position_unavailable")
        // The gap is measured before lastObservedAt moves, against the previous observation.
        val gap = now - lastObservedAt
        lastObservedAt = now
        // For example, last observed at 1000 and now 4500 gives a gap of 3500 > 3000. The position
        // is re-based and the stall timer restarts instead of counting the gap as a stall.
        if (gap > PlaybackWatchdogPolicy.MAX_OBSERVATION_GAP_MS) {
            highWater = sample.positionMs
            lastProgressAt = now
            proposal = null
            graceUntil = null
            return PlaybackWatchDecision("rebaseline", reason = "observation_gap")
        }
        if (sample.positionMs - highWater >= PlaybackWatchdogPolicy.MIN_PROGRESS_MS) {
            highWater = sample.positionMs
            lastProgressAt = now
            proposal = null
            graceUntil = null
        }
        val noProgress = now - lastProgressAt
        if (noProgress < PlaybackWatchdogPolicy.NO_PROGRESS_MS) return PlaybackWatchDecision("observed")
        // Grace starts only when the player reports it is not playing. For example, at now 20000
        // it returns await_completion until 22000.
        if (!sample.isPlaying && !graceUsed) {
            graceUsed = true
            graceUntil = now + PlaybackWatchdogPolicy.COMPLETION_GRACE_MS
        }
        val grace = graceUntil
        if (grace != null && now < grace) return PlaybackWatchDecision("await_completion")
        return PlaybackWatchDecision(
            kind = "recheck",
            reason = "no_progress",
            proposal = proposal ?: PlaybackWatchProposal(observed).also { proposal = it },
        )
    }

    fun confirm(
        candidate: PlaybackWatchProposal,
        now: Long,
        snapshot: PlaybackWatchSample?,
    ): PlaybackWatchDecision {
        if (!fresh(candidate.ticket) || proposal !== candidate) return PlaybackWatchDecision("ignored")
        // Cleared before re-sampling so a proposal can be confirmed only once. If the fresh
        // snapshot still yields recheck, the stall becomes a no_progress fault.
        proposal = null
        val decision = sample(candidate.ticket, now, snapshot)
        return if (decision.kind == "recheck") faulted("no_progress") else decision
    }

    fun nativeCompleted(observed: PlaybackWatchTicket): Boolean {
        if (!fresh(observed) || phase != "playing") return false
        invalidate()
        return true
    }

    fun cancel(observed: PlaybackWatchTicket): Boolean {
        // Unlike the other steps, this matches the ticket alone, so it also works from the faulted
        // phase.
        if (observed !== ticket) return false
        invalidate()
        return true
    }

    fun invalidate() {
        ticket = null
        phase = "idle"
        proposal = null
        graceUntil = null
    }

    companion object {
        const val PREPARE_MS = 10_000L
        const val NO_PROGRESS_MS = 10_000L
        const val POLL_MS = 500L
        const val RECHECK_DELAY_MS = 50L
        const val COMPLETION_GRACE_MS = 2_000L
        const val MIN_PROGRESS_MS = 50L
        const val MAX_OBSERVATION_GAP_MS = 3_000L
    }
}
