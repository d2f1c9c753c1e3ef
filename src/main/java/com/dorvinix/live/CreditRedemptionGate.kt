/*
 * A ticket captured while the gate is visible stays current only until the next transition, which
 * bumps epoch and cancels every registered lease. register keeps a cancel callback only for a
 * current ticket; otherwise it runs the callback at once and throws. The returned Closeable
 * removes that lease.
 */
package com.dorvinix.live

import java.io.Closeable
import java.util.UUID

class CreditRedemptionGate {
    class Ticket(
        val owner: Any,
        val epoch: Long,
        val connectionEpoch: String,
    )

    private var visible = false
    private var epoch = 0L
    private var connectionEpoch = UUID.randomUUID().toString()
    private val leases = linkedMapOf<Any, () -> Unit>()

    /**
     * A null nextVisible keeps visibility as it is, but still bumps epoch and cancels the leases.
     */
    private fun transition(nextVisible: Boolean?) {
        val cancel = synchronized(this) {
            epoch += 1
            nextVisible?.let { visible = it }
            leases.values.toList().also { leases.clear() }
        }
        // Cancel outstanding leases outside the lock, ignoring failures.
        cancel.forEach { runCatching(it) }
    }

    fun foreground() = transition(true)
    fun invalidate() = transition(false)
    fun cancelWork() = transition(null)

    @Synchronized
    fun capture(): Ticket {
        creditRequire(visible, "credit_cancelled")
        return Ticket(this, epoch, connectionEpoch)
    }

    @Synchronized
    fun current(t: Ticket): Boolean =
        visible &&
            t.owner === this &&
            t.epoch == epoch &&
            t.connectionEpoch == connectionEpoch

    fun register(t: Ticket, cancel: () -> Unit): Closeable {
        val owner = Any()
        val accepted = synchronized(this) {
            // current synchronizes on the same monitor, and that lock is reentrant.
            if (!current(t)) {
                false
            } else {
                leases[owner] = cancel
                true
            }
        }
        if (!accepted) {
            runCatching(cancel)
            throw CreditIssue("credit_cancelled")
        }
        return Closeable {
            synchronized(this) {
                leases.remove(owner)
            }
        }
    }
}
