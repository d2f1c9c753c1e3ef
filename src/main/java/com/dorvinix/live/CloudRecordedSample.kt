package com.dorvinix.live

/**
 * Holds optional WAV bytes, a clone sample and an optional draft; data-class equality compares
 * `wav` by reference.
 */
data class CloudRecordedSample(
    val wav: ByteArray?,
    val sample: VoiceCloneSample,
    val draft: VoiceCloneDraft? = null,
)
