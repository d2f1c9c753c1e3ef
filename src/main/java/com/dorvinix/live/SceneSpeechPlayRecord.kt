/*
 * One playback attempt: its audio hash, its profile and whether it completed.
 */
package com.dorvinix.live

data class SceneSpeechPlayRecord(
    val attemptId: String,
    val audioHash: String,
    val profile: String,
    val completed: Boolean = false,
)
