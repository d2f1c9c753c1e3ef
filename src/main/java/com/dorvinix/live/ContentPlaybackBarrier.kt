/*
 * Playback gate in which each hold issues a new generation, and only the latest ticket can release
 * it or be accepted once released.
 */
package com.dorvinix.live

internal class ContentPlaybackBarrier {
    var generation = 0L
        private set
    var held = false
        private set

    fun hold(): Long {
        held = true
        generation += 1
        return generation
    }

    fun release(ticket: Long) {
        if (ticket == generation) held = false
    }

    fun accepts(ticket: Long): Boolean = !held && ticket == generation
}
