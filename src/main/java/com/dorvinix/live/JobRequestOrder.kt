package com.dorvinix.live

/** Generation counter; only the ticket from the latest begin() stays current until invalidated. */
class JobRequestOrder {
    private var generation = 0L

    fun begin(): Long {
        generation += 1
        return generation
    }

    fun isCurrent(ticket: Long): Boolean = ticket == generation

    /**
     * Advances past the latest ticket, so no outstanding ticket stays current.
     */
    fun invalidate() {
        generation += 1
    }
}
