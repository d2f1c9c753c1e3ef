/*
 * Runs at most one update check at a time against a persistent release checkpoint and an HTTP
 * transport. A lock-guarded session of namespace, connection epoch, foreground flag and epoch
 * counter decides which tickets are still valid. Call bind before capture, which issues a ticket
 * that snapshots the session and the store and transport state. Each ticket is spent once by
 * check, recover or retryClose, which recheck it between every external step. suspend, cancel and
 * close mark tickets stale, so in-flight work aborts at its next recheck.
 */
package com.dorvinix.live.update

import android.os.SystemClock
import java.nio.file.Path

class NativeUpdateCheck private constructor(
    private val policy: ReleaseDeployment,
    private val store: PersistentReleaseCheckpoint,
    private val http: UpdateEnvelopeTransport,
    private val clock: UpdateCheckClock,
    private val stillCurrent: () -> Boolean,
) {
    /**
     * Identity token for this instance; a ticket from another instance fails the reference check.
     */
    private val owner = Any()
    private val lock = Any()
    private var namespace = ""
    private var connectionEpoch = ""
    /**
     * Bumped by every suspend, so tickets captured before a suspend no longer match.
     */
    private var epoch = 0L
    private var foreground = false
    private var closed = false
    /**
     * active holds the one running ticket and is cleared by finish; lastIssued stays set, so
     * accepts can still validate a finished ticket.
     */
    private var active: UpdateCheckTicket? = null
    private var lastIssued: UpdateCheckTicket? = null

    fun bind(namespace: String, connectionEpoch: String) {
        require(namespace.isNotBlank() && connectionEpoch.isNotBlank())
        // Suspending first invalidates any ticket from the previous binding before the session
        // fields change.
        suspend()
        synchronized(lock) {
            if (closed) checkpointBad("update_cancelled")
            this.namespace = namespace
            this.connectionEpoch = connectionEpoch
            foreground = true
        }
    }

    fun suspend() {
        synchronized(lock) {
            foreground = false
            epoch++
            active?.let {
                it.cancelled.set(true)
                store.cancel(it.checkpoint)
            }
            Unit
        }
        // Runs after the lock is released.
        http.cancel()
    }

    fun close() {
        // Cancels any active ticket before closing; afterwards bind and capture both abort.
        suspend()
        synchronized(lock) { closed = true }
        store.close()
    }

    /**
     * Also reports transport-wide busy state, not only this instance's slot.
     */
    fun busy(): Boolean = synchronized(lock) { active != null } || UpdateEnvelopeTransport.busy()

    fun capture(): UpdateCheckTicket = capture(false)

    fun captureCleanup(): UpdateCheckTicket = capture(true)

    private fun capture(cleanup: Boolean): UpdateCheckTicket = synchronized(lock) {
        if (closed || !foreground || !stillCurrent()) checkpointBad("update_cancelled")
        // && binds tighter than ||. A capture fails when a ticket is active, or when the transport
        // is busy, unless this is a cleanup capture and cleanup is pending. Example: cleanup=true,
        // busy, cleanupPending true, active null gives a ticket.
        if (active != null || UpdateEnvelopeTransport.busy() &&
            (!cleanup || !UpdateEnvelopeTransport.cleanupPending())
        ) {
            checkpointBad("update_transport_busy")
        }
        val ticket = UpdateCheckTicket(
            owner,
            epoch,
            namespace,
            connectionEpoch,
            store.capture(),
            http.capture(),
        )
        active = ticket
        lastIssued = ticket
        ticket
    }

    private fun requireCurrent(t: UpdateCheckTicket) = synchronized(lock) {
        // active !== t also rejects a ticket that finish has already released.
        if (closed || !foreground || t.owner !== owner || t.epoch != epoch ||
            t.namespace != namespace || t.connectionEpoch != connectionEpoch ||
            t.cancelled.get() || active !== t || !stillCurrent()
        ) checkpointBad("update_cancelled")
    }

    fun current(t: UpdateCheckTicket): Boolean = runCatching { requireCurrent(t) }.isSuccess

    fun accepts(t: UpdateCheckTicket): Boolean = synchronized(lock) {
        // Unlike requireCurrent, this checks lastIssued rather than active. A result from a
        // finished check stays acceptable until the next capture, suspend or cancel.
        !closed && foreground && lastIssued === t && t.owner === owner && t.epoch == epoch &&
            t.namespace == namespace && t.connectionEpoch == connectionEpoch &&
            !t.cancelled.get() && stillCurrent()
    }

    fun displayCurrent(t: UpdateCheckTicket, value: VerifiedUpdateDisplay): Boolean =
        accepts(t) && runCatching {
            // A failing clock counts as not current instead of propagating.
            clock.now() < value.expiresAt
        }.getOrDefault(false)

    private fun begin(t: UpdateCheckTicket) {
        requireCurrent(t)
        // compareAndSet lets each ticket run exactly one operation; a second call aborts even
        // while the ticket is still current.
        if (!t.used.compareAndSet(false, true)) checkpointBad("update_ticket_used")
    }

    private fun finish(t: UpdateCheckTicket) = synchronized(lock) {
        if (active === t) active = null
    }

    fun check(t: UpdateCheckTicket): VerifiedUpdateDisplay {
        try {
            begin(t)
            // Reads fresh checkpoint state before the fetch; each requireCurrent after a blocking
            // step aborts if the ticket was suspended or cancelled meanwhile.
            store.read(store.capture())
            requireCurrent(t)
            val envelope = http.read(policy.channel, t.http)
            requireCurrent(t)
            val fetched = store.verifyAndCommit(t.checkpoint, envelope)
            requireCurrent(t)
            // Aborts when the store does not own the commit that verifyAndCommit produced.
            if (!store.ownsCurrentIntent(fetched)) checkpointBad("update_cancelled")
            val checkpoint = store.read(store.capture())
            requireCurrent(t)
            // Verifies against the checkpoint re-read after the commit, not the one captured in
            // the ticket.
            val verified = ReleaseVerifier.configured(policy, clock::now) { checkpoint }
                .verify(envelope)
            requireCurrent(t)
            val summary = verified.summary
            val now = clock.now()
            // Equality fails too: expiresAt 1000 with now 1000 is rejected.
            if (summary.expiresAt <= now) bad("expired_or_future_release")
            // Checking and building under one lock hold means no suspend can slip in between.
            return synchronized(lock) {
                requireCurrent(t)
                VerifiedUpdateDisplay(
                    summary.version,
                    summary.build,
                    summary.sequence,
                    summary.notes,
                    summary.expiresAt,
                    now,
                )
            }
        } finally {
            // Frees the slot on success or failure, but only if this ticket still holds it.
            finish(t)
        }
    }

    fun recover(t: UpdateCheckTicket): CheckpointRecovery {
        try {
            begin(t)
            return store.recover(t.checkpoint).also { requireCurrent(t) }
        } finally {
            finish(t)
        }
    }

    fun retryClose(t: UpdateCheckTicket): Boolean {
        try {
            begin(t)
            // Retries transport-wide cleanup before retrying the store close.
            UpdateEnvelopeTransport.retryCleanup()
            return store.retryClose(t.checkpoint).also { requireCurrent(t) }
        } finally {
            finish(t)
        }
    }

    fun cancel(t: UpdateCheckTicket) {
        val stop = synchronized(lock) {
            // Foreign tickets are ignored; a ticket of this instance is marked cancelled even when
            // it is not active.
            if (t.owner !== owner) return@synchronized false
            t.cancelled.set(true)
            store.cancel(t.checkpoint)
            active === t
        }
        // The transport is cancelled only for the active ticket, outside the lock.
        if (stop) http.cancel()
    }

    companion object {
        fun fromShipped(
            root: Path,
            endpoint: String,
            token: String,
            debug: Boolean,
            stillCurrent: () -> Boolean,
        ): NativeUpdateCheck? {
            // Returns null when no shipped policy exists; the wall clock is given in seconds, the
            // monotonic clock in milliseconds.
            val policy = ShippedUpdateDeployment.policy() ?: return null
            return configured(
                root,
                policy,
                UpdateEnvelopeTransport(endpoint, token, debug),
                { System.currentTimeMillis() / 1000 },
                { SystemClock.elapsedRealtime() },
                stillCurrent,
            )
        }

        internal fun configured(
            root: Path,
            policy: ReleaseDeployment,
            http: UpdateEnvelopeTransport,
            wall: () -> Long,
            mono: () -> Long,
            stillCurrent: () -> Boolean = { true },
            faults: DiskFaults = NoDiskFaults,
            identity: CheckpointIdentity = AndroidCheckpointIdentity,
        ): NativeUpdateCheck {
            val clock = UpdateCheckClock(wall, mono)
            val store = PersistentReleaseCheckpoint.configured(
                root,
                mapOf("selected" to policy),
                clock::now,
                faults,
                identity,
            )
            // The single policy is registered under "selected" and selected at once, so the store
            // always works in that scope.
            store.select("selected")
            return NativeUpdateCheck(policy, store, http, clock, stillCurrent)
        }
    }
}
