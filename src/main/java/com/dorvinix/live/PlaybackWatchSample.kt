/*
 * Holds one native playback reading: position in milliseconds and whether playing.
 */
package com.dorvinix.live

internal data class PlaybackWatchSample(val positionMs: Long, val isPlaying: Boolean)
