/*
 * Immutable record that one cue's media playback finished within a session and epoch.
 */
package com.dorvinix.live

data class CompletedAudioReceipt(
    val sessionId: String,
    val cueId: String,
    val playbackEpoch: Long,
    val source: String = "media_player",
)
