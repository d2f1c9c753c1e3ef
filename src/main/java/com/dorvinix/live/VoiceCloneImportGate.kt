/*
 * Allows at most one active import ticket per gate, tied to the bound namespace and connection
 * epoch. A deadline cancels each ticket it starts unless it finishes first. Work registers
 * Closeables under the ticket, and cancel or finish hands them to one background close thread. The
 * ticket is released only after finish has been called, every counted close has completed and none
 * has failed; then the queued onSettled actions run. Each bind, begin and effective cancel bumps
 * the generation, so older tickets stop being accepted.
 */
package com.dorvinix.live

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Serializes mutually exclusive clone entry points and cancels all local resources together. */
class VoiceCloneImportGate(private val timeoutMs: Long = 60_000L) {
    init {
        // `begin` uses this limit. `beginRecording` uses a fixed 330 s instead.
        require(timeoutMs in 1..60_000)
    }
    /**
     * Tickets are compared to this by reference, so a ticket issued by another gate instance is
     * never accepted.
     */
    private val owner = Any()
    private var active: VoiceCloneImportTicket? = null
    private var namespace = ""
    private var connectionEpoch = 0L
    /**
     * A ticket is valid only while it holds the current value. One bump from bind, begin or cancel
     * invalidates every outstanding ticket.
     */
    private var generation = 0L
    private var cancelled = false
    private var workerFinished = false
    /**
     * Counts closes queued while their ticket was active. Release waits for zero.
     */
    private var pendingCloses = 0
    private val closers = linkedSetOf<Closeable>()
    private val failedCloses = linkedSetOf<Closeable>()
    private var deadline: ScheduledFuture<*>? = null
    private val settled = mutableListOf<() -> Unit>()

    /**
     * Cancels the active ticket first, then changes the epoch and generation so non-active tickets
     * also become stale.
     */
    @Synchronized fun bind(value: String, epoch: Long) {
        require(VoiceClonePolicy.namespace(value) && epoch >= 0)
        // A service switch invalidates any in-flight file/upload work immediately.
        cancel(active)
        namespace = value
        connectionEpoch = epoch
        generation += 1
    }

    @Synchronized fun begin(): VoiceCloneImportTicket = beginWithDeadline(timeoutMs)

    @Synchronized fun beginRecording(): VoiceCloneImportTicket =
        beginWithDeadline(330_000L)

    @Synchronized private fun beginWithDeadline(deadlineMs: Long): VoiceCloneImportTicket {
        // A cancelled ticket stays active until its closes settle, so beginning during that
        // cleanup throws `import_busy`.
        if (active != null) throw VoiceCloneException("import_busy")
        if (namespace.isBlank()) throw VoiceCloneException("identity_changed")
        generation += 1
        val ticket = VoiceCloneImportTicket(
            owner, namespace, connectionEpoch, generation, this
        )
        active = ticket
        cancelled = false
        workerFinished = false
        pendingCloses = 0
        settled.clear()
        failedCloses.clear()
        // The deadline runs `cancel(ticket)` on the timer thread. If finish has already released
        // the ticket, that call only marks it if it is still current.
        deadline = timers.schedule(
            { cancel(ticket) },
            deadlineMs,
            TimeUnit.MILLISECONDS
        )
        return ticket
    }

    @Synchronized fun accepts(ticket: VoiceCloneImportTicket) =
        active === ticket && !cancelled && ticket.owner === owner &&
            ticket.namespace == namespace && ticket.connectionEpoch == connectionEpoch &&
            ticket.generation == generation

    /**
     * Unlike `accepts`, this does not require the ticket to be active. `cancel` uses it for
     * tickets that have already been released.
     */
    @Synchronized fun isCurrent(ticket: VoiceCloneImportTicket) =
        !ticket.cancelled && ticket.owner === owner && ticket.namespace == namespace &&
            ticket.connectionEpoch == connectionEpoch &&
            ticket.generation == generation

    @Synchronized internal fun check(ticket: VoiceCloneImportTicket) {
        if (!accepts(ticket)) throw VoiceCloneException("cancelled")
    }

    @Synchronized internal fun register(ticket: VoiceCloneImportTicket, close: Closeable) {
        // A refused resource is still closed in the background before the exception is raised.
        if (!accepts(ticket)) {
            closeLater(ticket, close)
            throw VoiceCloneException("cancelled")
        }
        // Each ticket may hold at most four resources, so a fifth register throws
        // IllegalStateException.
        kotlin.check(closers.size < 4)
        closers.add(close)
    }

    @Synchronized internal fun unregister(ticket: VoiceCloneImportTicket, close: Closeable) {
        if (active === ticket) closers.remove(close)
    }

    /**
     * Closes the resource on the caller's thread, outside the lock. A failure is recorded in
     * `failedCloses`, which blocks release, and is then reported as `cleanup_pending`.
     */
    internal fun closeResource(ticket: VoiceCloneImportTicket, source: Closeable) {
        try {
            source.close()
            synchronized(this) {
                if (active === ticket) {
                    closers.remove(source)
                    failedCloses.remove(source)
                }
            }
        } catch (_: Exception) {
            synchronized(this) {
                if (active === ticket) {
                    closers.remove(source)
                    failedCloses.add(source)
                }
            }
            throw VoiceCloneException("cleanup_pending")
        }
    }

    /** Runs while the gate's lock is held so a concurrent cancel cannot interleave with the commit. */
    @Synchronized internal fun <T> commit(ticket: VoiceCloneImportTicket, block: () -> T): T {
        // The block should stay short, because cancel, finish and close callbacks on other threads
        // wait for it.
        check(ticket); return block()
    }

    @Synchronized fun cancel(ticket: VoiceCloneImportTicket?) {
        if (ticket == null) {
            return
        } else if (active !== ticket) {
            // A ticket that is no longer active but still current is marked cancelled.
            if (isCurrent(ticket)) {
                ticket.cancelled = true
                generation += 1
            }
            return
        }
        // The ticket remains active here; only finish plus settled closes release it.
        cancelled = true
        ticket.cancelled = true
        generation += 1
        // `cancel(false)` does not interrupt a deadline task that is already running.
        deadline?.cancel(false)
        deadline = null
        closers.toList().also { closers.clear() }.forEach { closeLater(ticket, it) }
    }

    /**
     * Actual release waits for worker and resource-close completion.
     */
    @Synchronized fun finish(ticket: VoiceCloneImportTicket) {
        if (active !== ticket) return
        deadline?.cancel(false)
        deadline = null
        workerFinished = true
        closers.toList().also { closers.clear() }.forEach { closeLater(ticket, it) }
        releaseIfSettled()
    }

    @Synchronized internal fun onSettled(
        ticket: VoiceCloneImportTicket,
        action: () -> Unit
    ) {
        // For a ticket that is not active, the action runs at once, inside the lock.
        if (active === ticket) settled.add(action) else action()
    }

    private fun closeLater(ticket: VoiceCloneImportTicket, source: Closeable) {
        // `counted` is captured now. Closes for non-active tickets are fire-and-forget and never
        // touch the counters.
        val counted = active === ticket
        if (counted) pendingCloses += 1
        cleanup.execute {
            val ok = runCatching { source.close() }.isSuccess
            synchronized(this) {
                // A close result that arrives after its ticket was released is ignored.
                if (counted && active === ticket) {
                    if (ok) failedCloses.remove(source) else failedCloses.add(source)
                    pendingCloses -= 1
                    releaseIfSettled()
                }
            }
        }
    }

    private fun releaseIfSettled() {
        // For example, after finish with two closes queued, release happens when the second close
        // succeeds and `failedCloses` is empty.
        if (active == null || !workerFinished || pendingCloses != 0 || failedCloses.isNotEmpty()) return
        active = null
        closers.clear()
        cancelled = false
        // Actions run under the lock on whichever thread triggered release: the finish caller or
        // the close thread.
        settled.toList().also { settled.clear() }.forEach { it() }
    }

    @Synchronized fun cleanupPending() = failedCloses.isNotEmpty()
    @Synchronized fun retryCleanup() {
        val ticket = active ?: return
        // Retries only when no close is in flight, so a resource is not queued twice. Resources
        // implementing `VoiceCloneCleanupRetry` get `allowCleanupRetry` first.
        if (pendingCloses != 0) return
        failedCloses.toList().forEach { if (it is VoiceCloneCleanupRetry) it.allowCleanupRetry(); closeLater(ticket, it) }
    }
    @Synchronized fun busy() = active != null
    companion object {
        /**
         * The process-wide gate is created lazily with the default 60 s timeout.
         */
        private val processGate by lazy { VoiceCloneImportGate() }
        /**
         * A single daemon thread runs closes one at a time in queue order and does not keep the
         * JVM alive.
         */
        private val cleanup = Executors.newSingleThreadExecutor {
            Thread(it, "kirin-clone-import-close").apply { isDaemon = true }
        }
        private val timers = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "kirin-clone-import-deadline").apply { isDaemon = true }
        }

        /** Returns the process-wide gate. */
        fun shared(): VoiceCloneImportGate = processGate
    }
}
