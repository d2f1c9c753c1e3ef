/*
 * Immutable value pairing a status string with a voice id.
 */
package com.dorvinix.live

data class VoiceAuditionDetails(
    val status: String,
    val voiceId: String,
)
