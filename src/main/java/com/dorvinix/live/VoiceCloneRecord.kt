/*
 * Immutable snapshot of one voice-clone request, its phase and optional linked ids.
 */
package com.dorvinix.live

data class VoiceCloneRecord(
    val requestId: String,
    val kind: String,
    val payloadHash: String,
    val phase: String,
    val createdAt: Long,
    val uploadId: String? = null,
    val resourceId: String? = null
)
