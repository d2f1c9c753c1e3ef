/*
 * Describes one audition voice by its id, display name and locale string.
 */
package com.dorvinix.live

data class VoiceAuditionVoice(
    val id: String,
    val name: String,
    val locale: String,
)
