/*
 * Watches one playback at a time by posting timed tasks through the injected callbacks and passing
 * each result to PlaybackWatchdogPolicy. begin starts a watch, prepared and started report
 * lifecycle events, and each posted task asks the policy for a decision that process turns into a
 * suspend, a recheck or another poll. Only the task held in queued may run, and every step first
 * checks that the ticket is still current and approved by accepts.
 */
package com.dorvinix.live

internal class PlaybackWatchdogMonitor(
    private val now: () -> Long,
    private val post: (Runnable, Long) -> Unit,
    private val remove: (Runnable) -> Unit,
    private val accepts: (PlaybackWatchTicket) -> Boolean,
    private val read: () -> PlaybackWatchSample?,
    private val suspend: (PlaybackWatchTicket, String) -> Unit
) {
    val policy = PlaybackWatchdogPolicy()
    private var queued: Runnable? = null

    val ticket: PlaybackWatchTicket? get() = policy.ticket

    fun begin(binding: PlaybackWatchBinding, phase: String): PlaybackWatchTicket {
        // Cancelling first removes any queued task and invalidates the previous watch, so two
        // watches never poll together.
        cancel(); val ticket = policy.begin(binding, phase, now())
        if (phase == "preparing") schedule(ticket)
        return ticket
    }

    fun prepared(value: PlaybackWatchTicket): Boolean {
        if (!acceptsCurrent(value)) return false
        // The pending preparing poll is dropped before readiness is judged; process may queue a
        // new one.
        queued?.let(remove); queued = null
        val decision = policy.prepared(value, now()); process(value, decision)
        return decision.kind == "ready"
    }

    fun started(value: PlaybackWatchTicket): Boolean {
        if (!acceptsCurrent(value)) return false
        val decision = policy.started(value, now(), nativeSample()?.positionMs)
        process(value, decision); return decision.kind == "observed"
    }

    fun completed(value: PlaybackWatchTicket?) {
        // The queued poll is removed only after the policy has cleared its ticket.
        value?.let(policy::nativeCompleted); if (policy.ticket == null) { queued?.let(remove); queued = null }
    }

    fun cancel() { queued?.let(remove); queued = null; policy.invalidate() }
    private fun acceptsCurrent(value: PlaybackWatchTicket) = policy.ticket === value && accepts(value)
    /**
     * A read that throws counts as having no sample.
     */
    private fun nativeSample() = runCatching { read() }.getOrNull()

    // Regular ticks run every 500 ms; confirmation of a proposal is rechecked after 50 ms.
    private fun schedule(value: PlaybackWatchTicket, proposal: PlaybackWatchProposal? = null) {
        queued?.let(remove)
        val task = object : Runnable {
            override fun run() {
                // A task that was replaced or removed after posting returns without acting.
                if (queued !== this) return
                queued = null
                // A ticket that is still current but now rejected by accepts ends the whole watch.
                if (!acceptsCurrent(value)) { if (policy.ticket === value) cancel(); return }
                val at = now()
                // A pending proposal is confirmed; otherwise the preparing phase ticks without a
                // sample and other phases sample native playback.
                val decision = proposal?.let { policy.confirm(it, at, nativeSample()) } ?: if (policy.phase == "preparing") policy.preparingTick(value, at) else policy.sample(value, at, nativeSample())
                process(value, decision)
            }
        }
        queued = task; post(task, if (proposal == null) PlaybackWatchdogPolicy.POLL_MS else PlaybackWatchdogPolicy.RECHECK_DELAY_MS)
    }

    private fun process(value: PlaybackWatchTicket, decision: PlaybackWatchDecision) {
        if (!acceptsCurrent(value)) return
        // Suspend cancels before reporting; the continuing kinds poll again only while preparing
        // or playing, and any other kind stops polling.
        when (decision.kind) {
            "suspend" -> { cancel(); suspend(value, decision.reason!!) }
            "recheck" -> schedule(value, decision.proposal!!)
            "rebaseline", "observed", "await_completion" -> if (policy.phase in listOf("preparing", "playing")) schedule(value)
        }
    }
}
