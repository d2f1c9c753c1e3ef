/*
 * Reports a stall when committed frames stop rising for five seconds, or when the clock or frame
 * count goes backwards.
 */
package com.dorvinix.live

class CloudRecordingProgressPolicy(private var observedAt: Long, private var highFrames: Int = 0) {
    @Synchronized fun stalled(now: Long, committedFrames: Int): Boolean {
        if (now < observedAt || committedFrames < highFrames) return true
        if (committedFrames > highFrames) { highFrames = committedFrames; observedAt = now; return false }
        // No new frames for five seconds (in nanoseconds)
        return now - observedAt >= 5_000_000_000L
    }
}
