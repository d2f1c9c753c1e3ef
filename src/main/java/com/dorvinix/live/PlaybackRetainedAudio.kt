/*
 * Starts retained audio when it is already prepared, otherwise only arms preparation; exactly one
 * callback runs.
 */
package com.dorvinix.live

object PlaybackRetainedAudio {
    fun resume(prepared: Boolean, start: () -> Unit, armPreparation: () -> Unit) {
        if (prepared) start() else armPreparation()
    }
}
