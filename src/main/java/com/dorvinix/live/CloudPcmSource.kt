/*
 * Describes a PCM input with sample rate and channels, started, read into short buffers, then
 * closed.
 */
package com.dorvinix.live

import java.io.Closeable

internal interface CloudPcmSource : Closeable {
    val sampleRate: Int
    val channels: Int
    fun start()
    fun read(samples: ShortArray): Int
}
