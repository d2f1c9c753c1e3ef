/*
 * Describes one audio sample's size, hash, rate and frame count.
 */
package com.dorvinix.live

data class VoiceCloneSample(
    val byteLength: Long,
    val sha256: String,
    val sampleRate: Int,
    val frames: Long
) {
    /**
     * For example, 48000 frames at 24000 Hz gives 2000.0 ms.
     */
    val durationMs: Double get() = frames.toDouble() / sampleRate * 1000.0
}
