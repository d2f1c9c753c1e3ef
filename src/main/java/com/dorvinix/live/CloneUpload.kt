package com.dorvinix.live

/**
 * One upload slot on the service. id and sample are null only for a cancelled request the service
 * never opened a slot for.
 */
data class CloneUpload(
    val id: String?,
    val requestId: String,
    val state: String,
    val revision: Long,
    val expiresAt: Long,
    val sample: VoiceCloneSample?
)
