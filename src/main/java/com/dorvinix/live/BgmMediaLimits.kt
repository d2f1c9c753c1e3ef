/*
 * Checks audio format parameters and caps compressed sample sizes at 1 MiB, rejecting bad input
 * with BgmException("unsupported_audio").
 */
package com.dorvinix.live

internal object BgmMediaLimits {
    const val MAX_COMPRESSED_SAMPLE = 1024 * 1024

    fun inputLimit(sampleRate: Int, channels: Int, declaredBytes: Int?): Int {
        if (sampleRate !in 8_000..192_000 || channels !in 1..8) throw BgmException("unsupported_audio")
        if (declaredBytes != null && declaredBytes !in 1..MAX_COMPRESSED_SAMPLE) throw BgmException("unsupported_audio")
        // For example, 44,100 Hz stereo with no declared size gives 1,048,576, while a declared
        // size of 0 throws.
        return declaredBytes ?: MAX_COMPRESSED_SAMPLE
    }

    fun requireSample(size: Long, limit: Int) {
        if (limit !in 1..MAX_COMPRESSED_SAMPLE || size !in 1L..limit.toLong()) throw BgmException("unsupported_audio")
    }
}
