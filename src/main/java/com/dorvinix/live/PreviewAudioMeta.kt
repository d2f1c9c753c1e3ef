/*
 * Metadata tying preview audio bytes to a request and candidate.
 */
package com.dorvinix.live

data class PreviewAudioMeta(
    val requestId: String,
    val candidate: PreviewCandidate,
    val audioHash: String,
    val byteLength: Int,
)
