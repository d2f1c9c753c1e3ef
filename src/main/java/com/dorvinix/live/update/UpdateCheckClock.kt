package com.dorvinix.live.update

/**
 * Wall time in seconds, held against the monotonic clock (milliseconds) read at construction: the
 * result never falls below the start time plus the elapsed time, and a wall clock more than 300
 * seconds behind that is refused.
 */
class UpdateCheckClock(
    private val wall: () -> Long,
    private val mono: () -> Long,
) {
    private val startWall = wall()
    private val startMono = mono()

    fun now(): Long {
        val elapsed = mono() - startMono
        if (elapsed < 0) bad("clock_moved_backwards")
        val floor = startWall + elapsed / 1000
        val current = wall()
        if (current < floor - 300) bad("clock_moved_backwards")
        return maxOf(current, floor)
    }
}
