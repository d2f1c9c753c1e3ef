/*
 * Any status outside the four known values causes invalidation, then stopping output, then
 * cancelling requests; the result reports whether that happened.
 */
package com.dorvinix.live

object PlaybackResponseSafety {
    private val known = setOf("ready", "running", "paused", "stopped")
    fun stopIfUnrecognized(
        status: String,
        invalidate: () -> Unit, cancelRequests: () -> Unit, stopOutput: () -> Unit
    ): Boolean {
        if (status in known) return false
        invalidate()
        // The finally block still cancels requests if stopOutput throws.
        try {
            stopOutput()
        } finally {
            cancelRequests()
        }
        return true
    }
}
