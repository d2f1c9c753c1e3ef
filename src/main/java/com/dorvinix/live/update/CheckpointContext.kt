/*
 * Hands out tickets tied to the selected policy and checks them under one lock. A ticket is
 * current only while its owner, epoch and policy match, it is uncancelled and the context is open;
 * begin claims it at most once.
 */
package com.dorvinix.live.update

/**
 * Issues checkpoint tickets for the selected policy. Selecting, cancelling or closing makes older
 * tickets stale; each ticket begins one operation.
 */
class CheckpointContext(policies: Map<String, ReleaseDeployment>) {
    private val policies = policies.toMap()
    /**
     * Identity token: cancel ignores tickets from other contexts, and assertCurrent rejects them.
     */
    private val owner = Any()
    private var selected: String? = null
    private var epoch = 0L
    private var closed = false

    @Synchronized
    fun select(name: String) {
        if (closed) checkpointBad("checkpoint_closed")
        if (name !in policies) checkpointBad("unknown_update_policy")
        selected = name
        // Selecting again, even the same name, makes every earlier ticket stale.
        epoch++
    }

    @Synchronized
    fun capture(): CheckpointTicket {
        if (closed) checkpointBad("checkpoint_closed")
        val name = selected ?: checkpointBad("update_not_configured")
        return CheckpointTicket(owner, epoch, name, policies.getValue(name))
    }

    @Synchronized
    fun cancel(ticket: CheckpointTicket) {
        if (ticket.owner === owner) ticket.cancelled.set(true)
    }

    @Synchronized
    fun close() {
        closed = true
        epoch++
    }

    @Synchronized
    fun assertCurrent(ticket: CheckpointTicket) {
        if (closed || ticket.owner !== owner || ticket.epoch != epoch ||
            ticket.policyName != selected || ticket.cancelled.get()
        ) checkpointBad("update_cancelled")
    }

    @Synchronized
    fun begin(ticket: CheckpointTicket) {
        assertCurrent(ticket)
        if (!ticket.claimed.compareAndSet(false, true)) checkpointBad("checkpoint_ticket_used")
    }

    @Synchronized
    fun <T> deliver(ticket: CheckpointTicket, value: () -> T): T {
        assertCurrent(ticket)
        // The callback runs inside the lock, so select, cancel and close wait until it returns.
        return value()
    }
}
