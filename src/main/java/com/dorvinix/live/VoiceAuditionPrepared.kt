/*
 * Immutable bundle of request id, scope, hash, grant, voice id and text.
 */
package com.dorvinix.live

data class VoiceAuditionPrepared(
    val requestId: String,
    val scope: String,
    val hash: String,
    val grant: String,
    val voiceId: String,
    val text: String,
)
