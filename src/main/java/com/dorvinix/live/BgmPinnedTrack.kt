/*
 * Pairs a track with its file, and release runs the release action at most once, even across
 * threads.
 */
package com.dorvinix.live

import java.io.File

class BgmPinnedTrack internal constructor(
    val track: BgmTrack,
    val file: File,
    private val releaseAction: () -> Unit,
) {
    @Volatile
    private var released = false

    @Synchronized
    fun release() {
        if (!released) {
            released = true
            releaseAction()
        }
    }
}
