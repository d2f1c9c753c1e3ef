package com.dorvinix.live

/**
 * Hands out request generations; only the most recent generation is accepted.
 */
class FeedbackRequestOrder {
    private var generation: Long = 0

    fun begin(): Long {
        generation += 1
        return generation
    }

    fun accepts(ticket: Long): Boolean = ticket == generation

    /**
     * Makes every ticket already handed out stale without issuing one.
     */
    fun invalidate() {
        generation += 1
    }
}
