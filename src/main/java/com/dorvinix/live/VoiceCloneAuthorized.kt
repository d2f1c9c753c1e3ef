/*
 * Carries a value together with its voice id and optional revision.
 */
package com.dorvinix.live

data class VoiceCloneAuthorized<out T>(
    val value: T,
    val voiceId: String,
    val revision: Long?
)
