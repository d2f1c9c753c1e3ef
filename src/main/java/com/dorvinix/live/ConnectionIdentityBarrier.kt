/*
 * Ties work to one connection identity through a generation counter guarded by a single lock.
 * Callers take a Ticket, or capture a value together with one. change bumps the generation so
 * older tickets stop matching. emit and deliver run their action only while the ticket is still
 * current, rejecting through creditRequire or returning false otherwise. The emitting flag rejects
 * nested emits and a change made from inside one.
 */
package com.dorvinix.live

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ConnectionIdentityBarrier {
    class Ticket internal constructor(
        internal val owner: ConnectionIdentityBarrier,
        internal val generation: Long,
    )

    class Capture<T> internal constructor(
        internal val ticket: Ticket,
        internal val value: T,
    )

    private val lock = ReentrantLock()
    @Volatile
    private var generation = 0L
    private var emitting = false

    fun ticket(): Ticket = lock.withLock { Ticket(this, generation) }

    fun <T> capture(action: () -> T): Capture<T> = lock.withLock {
        Capture(Ticket(this, generation), action())
    }

    fun current(ticket: Ticket): Boolean = ticket.owner === this && ticket.generation == generation

    fun <T> change(action: () -> T): T {
        // tryLock rather than lock, so a change while another thread holds the lock is rejected
        // instead of waiting.
        creditRequire(lock.tryLock(), "connection_identity_write_in_progress")
        return try {
            creditRequire(!emitting, "connection_identity_write_in_progress")
            creditRequire(generation < Long.MAX_VALUE, "connection_identity_exhausted")
            generation += 1
            action()
        } finally {
            lock.unlock()
        }
    }

    fun <T> emit(ticket: Ticket, action: () -> T): T = lock.withLock {
        creditRequire(
            ticket.owner === this && ticket.generation == generation && !emitting,
            "library_write_identity_changed",
        )
        emitting = true
        try {
            action()
        } finally {
            emitting = false
        }
    }

    fun deliver(ticket: Ticket, action: () -> Unit): Boolean = lock.withLock {
        if (ticket.owner !== this || ticket.generation != generation || emitting) {
            false
        } else {
            emitting = true
            try {
                action()
            } finally {
                emitting = false
            }
            true
        }
    }
}
