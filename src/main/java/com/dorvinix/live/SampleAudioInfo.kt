/*
 * seconds is frames over sampleRate, e.g. 48000 frames at 24000 gives 2.0.
 */
package com.dorvinix.live

data class SampleAudioInfo(val sampleRate: Int, val frames: Int, val byteCount: Int) {
    val seconds: Double get() = frames.toDouble() / sampleRate
}
