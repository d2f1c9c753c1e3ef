/*
 * Holds a background music track's duration in milliseconds and its format label.
 */
package com.dorvinix.live

data class BgmAudioInfo(val durationMs: Long, val format: String)
