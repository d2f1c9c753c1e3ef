/*
 * Validated speech metadata: the original request, profile hash, status and optional audio.
 */
package com.dorvinix.live

data class SceneSpeechMetadata(
    val original: SceneSpeechOriginal,
    val profile: String,
    val status: String,
    val audio: SceneSpeechAudio?
)
