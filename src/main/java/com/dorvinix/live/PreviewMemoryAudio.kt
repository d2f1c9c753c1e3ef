/*
 * Serves an in-memory audio byte array to Android media playback through `MediaDataSource`. Every
 * method synchronizes on the instance, so closing and zeroing the data cannot overlap a read.
 */
package com.dorvinix.live

import android.media.MediaDataSource

internal class PreviewMemoryAudio(
    private val data: ByteArray,
) : MediaDataSource() {
    private var closed = false

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (closed || position < 0 || position >= data.size) return -1
        val start = position.toInt()
        // The last chunk is shortened, so reading 4096 bytes at position 9000 of 10000 copies
        // 1000.
        val count = minOf(size, data.size - start)
        System.arraycopy(data, start, buffer, offset, count)
        return count
    }

    @Synchronized
    override fun getSize(): Long {
        if (closed) return 0
        return data.size.toLong()
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Wipe the in-memory audio once the source is released.
        data.fill(0)
    }
}
