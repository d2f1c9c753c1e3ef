/*
 * Gates background-music playback for one scope. Status updates and suspensions move a barrier and
 * a runnable flag, and every disruptive step bumps a generation counter. As a result, tickets
 * issued before a suspend, resume or clear stop matching. Track tickets are issued only while
 * runnable. An explicit resume must be confirmed through acceptResume, and it may be rechecked
 * while its receipt is unresolved.
 */
package com.dorvinix.live

import java.util.UUID

internal class BgmPolicy {
    var scope: BgmScope? = null; private set
    var enabled = false; private set
    var barrier: String? = null; private set
    var runnable = false; private set
    var generation = 0L; private set
    var currentTrack: BgmTrackTicket? = null; private set
    private var knownRunning = false
    private var resume: BgmResumeTicket? = null
    private var receiptContinuation: BgmResumeTicket? = null
    private var playerGeneration = 0L

    /**
     * Throws unless audio mode is on and status is ready, paused or running. A new scope wipes old
     * state first. A non-running status sets a "paused" barrier only if no barrier exists yet.
     */
    fun enable(next: BgmScope, status: String, audioMode: Boolean) {
        require(status in listOf("ready", "paused", "running") && audioMode)
        if (scope != next) {
            clear()
            scope = next
        }
        enabled = true
        knownRunning = status == "running"
        if (status != "running" && barrier == null) barrier = "paused"
        runnable = knownRunning && barrier == null
    }

    fun observe(next: BgmScope, status: String, audioMode: Boolean) {
        // Leaving the scope, losing audio mode or stopping resets everything, including enabled.
        if (scope != next || !audioMode || status == "stopped") { clear(); return }
        // Running does not lift a barrier. Ready or paused suspends as "paused", and any other
        // status suspends as "unknown".
        if (status == "running") {
            knownRunning = true
            runnable = enabled && barrier == null
        } else suspend(if (status in listOf("ready", "paused")) "paused" else "unknown")
    }

    fun suspend(reason: String) {
        // Because accepts and acceptResume compare generation, this voids every outstanding
        // ticket.
        generation += 1
        currentTrack = null
        runnable = false
        knownRunning = false
        resume = null
        receiptContinuation = null
        barrier = reason
    }

    fun beginExplicitResume(): BgmResumeTicket? {
        val scopeCopy = scope ?: return null
        generation += 1
        currentTrack = null
        runnable = false
        receiptContinuation = null
        resume = BgmResumeTicket(scopeCopy, generation, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        return resume
    }

    fun acceptResume(
        ticket: BgmResumeTicket?,
        next: BgmScope,
        status: String,
        receiptResolved: Boolean,
    ): Boolean {
        // Only the pending ticket for the current scope and generation passes, and it is consumed.
        // Running with an unresolved receipt parks it for beginReceiptRecheck, while any other
        // status simply drops it.
        if (ticket == null || resume != ticket || ticket.generation != generation || scope != next || ticket.scope != next) return false
        resume = null
        if (status == "running" && !receiptResolved) receiptContinuation = ticket
        if (status == "running" && receiptResolved) {
            receiptContinuation = null
            // A confirmed resume is the only path here that clears the barrier.
            barrier = null
            knownRunning = true
            runnable = enabled
            return true
        }
        return false
    }

    fun beginReceiptRecheck(consumed: BgmResumeTicket?): BgmResumeTicket? {
        // The same generation and intentId are reissued with a fresh requestId.
        if (consumed == null || receiptContinuation != consumed || scope != consumed.scope || generation != consumed.generation) return null
        receiptContinuation = null
        resume = consumed.copy(requestId = UUID.randomUUID().toString())
        return resume
    }

    fun allocate(libraryRevision: Long, trackId: String, sha256: String): BgmTrackTicket? {
        val scopeCopy = scope ?: return null
        // Nothing is issued while suspended, disabled or behind a barrier. Only then does a
        // non-positive revision throw.
        if (!runnable || !enabled || barrier != null) return null
        require(libraryRevision > 0)
        // Incrementing playerGeneration keeps each ticket unique even for the same track.
        currentTrack = BgmTrackTicket(scopeCopy, generation, ++playerGeneration, libraryRevision, trackId, sha256, UUID.randomUUID().toString())
        return currentTrack
    }

    fun accepts(ticket: BgmTrackTicket): Boolean =
        enabled && runnable && barrier == null && currentTrack == ticket && ticket.scope == scope && ticket.controlGeneration == generation

    /**
     * Generation stays unchanged, so a pending resume remains valid.
     */
    fun invalidateTrack() {
        playerGeneration += 1
        currentTrack = null
    }

    fun clear() {
        generation += 1
        playerGeneration += 1
        currentTrack = null
        resume = null
        receiptContinuation = null
        enabled = false
        runnable = false
        knownRunning = false
        barrier = null
        scope = null
    }
}
