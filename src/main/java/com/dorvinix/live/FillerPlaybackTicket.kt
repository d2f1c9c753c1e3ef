/*
 * Bundles a filler cue with its playback scope and an internal generation number.
 */
package com.dorvinix.live

class FillerPlaybackTicket(
    val cue: FillerCue,
    val scope: FillerPlaybackScope,
    internal val generation: Long,
)
