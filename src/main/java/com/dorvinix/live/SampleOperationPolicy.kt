/*
 * Lets only the latest ticket begun for the bound owner be accepted.
 */
package com.dorvinix.live

import java.util.UUID

class SampleOperationPolicy {
    companion object {
        fun mayStart(sessionId: String, playbackAlive: Boolean): Boolean =
            sessionId.isBlank() && !playbackAlive
    }
    data class Ticket(val owner: String, val id: UUID = UUID.randomUUID())
    private var owner: String = ""
    private var current: Ticket? = null

    fun bind(value: String) {
        owner = value
        invalidate()
    }

    /**
     * Replaces any earlier ticket, and the random id makes older tickets unequal.
     */
    fun begin(): Ticket = Ticket(owner).also { current = it }

    fun invalidate() {
        current = null
    }

    /**
     * Rebinding to a different owner rejects tickets issued for the old one.
     */
    fun accepts(ticket: Ticket): Boolean =
        ticket == current && ticket.owner == owner
}
