/*
 * Carries a finished playback attempt's identifiers together with the original speech request.
 */
package com.dorvinix.live

data class SceneSpeechCompletion(
    val original: SceneSpeechOriginal,
    val attemptId: String,
    val audioHash: String,
    val profile: String
)
