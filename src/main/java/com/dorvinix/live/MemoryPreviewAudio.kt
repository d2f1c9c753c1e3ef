/*
 * Feeds an in-memory audio byte array to Android media playback as a MediaDataSource, serving data
 * only while the supplied current check returns true. Every method is synchronized on the
 * instance, so close cannot wipe the bytes while a read is copying them.
 */
package com.dorvinix.live

import android.media.MediaDataSource
import kotlin.math.min

class MemoryPreviewAudio(
    private val bytes: ByteArray, private val current: () -> Boolean
) : MediaDataSource() {
    private var closed = false

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Returning -1 ends the stream, so a closed source, a stale one and an out-of-range
        // position all look like the end of the data.
        if (closed || !current() || position < 0L || position >= bytes.size) return -1
        // Copies only what remains: with 100 bytes, position 90 and size 32, it returns 10.
        val available = min(size, bytes.size - position.toInt())
        System.arraycopy(
            bytes,
            position.toInt(),
            buffer,
            offset,
            available
        )
        return available
    }

    @Synchronized
    override fun getSize(): Long = if (closed) 0L else bytes.size.toLong()
    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            // Wipe the in-memory audio once the source is released.
            bytes.fill(0)
        }
    }
}
