/*
 * Serves an in-memory byte array to Android media playback. After close, reads report end of
 * stream, the size becomes zero and the array is zeroed in place.
 */
package com.dorvinix.live

import android.media.MediaDataSource

internal class AuditionMemoryAudio(private val data: ByteArray) : MediaDataSource() {
  private var closed = false

  @Synchronized override fun getSize() = if (closed) 0L else data.size.toLong()

  @Synchronized override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
    if (closed || position < 0 || position >= data.size) return -1
    // Reads are short at the tail: reading at position 90 of 100 bytes returns at most 10.
    val count = minOf(size, data.size - position.toInt())
    System.arraycopy(this.data, position.toInt(), buffer, offset, count)
    return count
  }

  @Synchronized override fun close() {
    if (!closed) {
      closed = true
      data.fill(0)
    }
  }
}
