/*
 * Snapshot of the live playback state that tickets are checked against.
 */
package com.dorvinix.live

data class FillerPlaybackContext(
    val scope: FillerPlaybackScope,
    val status: String,
    val cue: FillerCue?,
    val cloudOutput: Boolean,
)
