/*
 * Allows at most one random UUID lease at a time; acquire returns null while a lease is held.
 */
package com.dorvinix.live

import java.util.UUID

/** 同一时间只允许一个持有者的同步租约门。 */
object SampleAudioGate {
    private var lease: UUID? = null

    @Synchronized
    fun acquire(): UUID? {
        if (lease != null) return null
        return UUID.randomUUID().also { lease = it }
    }

    @Synchronized
    fun release(ticket: UUID?) {
        // A stale or null ticket leaves the current lease in place.
        if (ticket != null && ticket == lease) lease = null
    }

    @Synchronized
    fun isHeld(): Boolean = lease != null
}
