/*
 * Lets in-flight speech requests be cancelled together. A caller captures a ticket stamped with
 * the current generation, registers a cancel callback before starting work, and closes the
 * returned handle when done; cancelAll bumps the generation, so every earlier ticket stops being
 * current. One lock guards all shared state.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.InterruptedIOException

class SpeechRequestGate {
    private val lock = Any()
    private var generation = 0L
    private val active = linkedMapOf<SpeechRequestTicket, () -> Unit>()
    fun capture(): SpeechRequestTicket = synchronized(lock) { SpeechRequestTicket(this, generation) }
    private fun current(ticket: SpeechRequestTicket): Boolean =
        ticket.owner === this && ticket.generation == generation && !ticket.finished
    fun isCurrent(ticket: SpeechRequestTicket): Boolean = synchronized(lock) { current(ticket) }

    // Unlike isCurrent, ignores whether the ticket has already finished.
    internal fun generationMatches(ticket: SpeechRequestTicket): Boolean =
        synchronized(lock) { ticket.owner === this && ticket.generation == generation }

    fun requireCurrent(ticket: SpeechRequestTicket) {
        if (!isCurrent(ticket)) throw InterruptedIOException("本次语音请求已取消，未交付音频。")
    }

    @Throws(InterruptedIOException::class)
    fun register(ticket: SpeechRequestTicket, cancel: () -> Unit): Closeable {
        val registered = synchronized(lock) {
            // A ticket registers at most once, and a stale or finished ticket is refused.
            if (!current(ticket) || ticket.registered) {
                false
            } else {
                ticket.registered = true
                active[ticket] = cancel
                true
            }
        }
        if (!registered) {
            // On refusal the cancel callback still runs, and any exception it throws is swallowed.
            runCatching(cancel)
            throw InterruptedIOException("本次语音请求已取消，未启动传输。")
        }
        return Closeable {
            synchronized(lock) {
                active.remove(ticket)
                ticket.finished = true
            }
        }
    }

    fun cancelAll() {
        val cancellers = synchronized(lock) {
            generation += 1
            active.values.toList().also { active.clear() }
        }
        // Callbacks run after the lock is released, so slow cancellation does not hold up other
        // gate calls.
        cancellers.forEach { runCatching(it) }
    }
}
