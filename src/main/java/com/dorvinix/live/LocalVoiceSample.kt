package com.dorvinix.live

/**
 * One saved local voice sample as VoiceSampleFiles decodes it: source is "recording" or
 * "fileImport", and info describes the WAV it holds.
 */
data class LocalVoiceSample(
    val id: String,
    val name: String,
    val source: String,
    val createdAt: Long,
    val info: SampleAudioInfo,
)
