/*
 * Ties audio reads to an epoch: snapshot returns a ticket, and stop starts a new epoch and hands
 * back the bound resource. current, bind and clearIfStale each compare a ticket with the epoch
 * under one lock.
 */
package com.dorvinix.live

import java.util.UUID

class ReplyPreviewAudioReadGate<T : Any> {
    private val lock = Any()
    private var epoch = UUID.randomUUID()
    private var resource: T? = null

    fun snapshot(): UUID = synchronized(lock) { epoch }

    fun current(ticket: UUID): Boolean = synchronized(lock) { ticket == epoch }

    fun bind(ticket: UUID, value: T): Boolean = synchronized(lock) {
        // Only one resource can be bound at a time, and only with a current ticket.
        if (ticket != epoch || resource != null) return false
        resource = value
        true
    }

    fun unbind(value: T) = synchronized(lock) {
        if (resource === value) resource = null
    }

    fun stop(): T? = synchronized(lock) {
        epoch = UUID.randomUUID()
        resource.also { resource = null }
    }

    /** Clears [bytes] and returns true when [ticket] is no longer the current epoch. */
    fun clearIfStale(ticket: UUID, bytes: ByteArray): Boolean = synchronized(lock) {
        if (ticket == epoch) {
            false
        } else {
            bytes.fill(0)
            true
        }
    }
}
