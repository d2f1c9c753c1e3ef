/*
 * Immutable record of a hash, a grant, a voice id and a creation time string.
 */
package com.dorvinix.live

data class VoiceAuditionArchiveReview(
    val hash: String,
    val grant: String,
    val voiceId: String,
    val createdAt: String,
)
