/*
 * Reads an error response body while polling a cancellation callback. It gives up on bodies over
 * 16 KiB and returns text only when the bytes are valid UTF-8.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object AudioErrorBody {
  const val MAX_BYTES = 16 * 1024

  private fun check(cancelled: () -> Boolean) {
    if (cancelled()) throw InterruptedIOException("本次语音请求已取消。")
  }

  fun read(input: InputStream?, cancelled: () -> Boolean): String? {
    // A null stream yields null, but cancellation is still honoured first.
    if (input == null) {
      check(cancelled)
      return null
    }
    return input.use { stream ->
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(4 * 1024)
      var overLimit = false
      while (true) {
        check(cancelled)
        // Reads at most one byte past the limit so an oversized body can be detected.
        val count = stream.read(buffer, 0, minOf(buffer.size, MAX_BYTES + 1 - output.size()))
        check(cancelled)
        if (count < 0) break
        // A zero-byte read falls back to a single-byte read, so the loop keeps progressing instead
        // of spinning.
        if (count == 0) {
          val byte = stream.read()
          check(cancelled)
          if (byte < 0) break
          output.write(byte)
        } else {
          output.write(buffer, 0, count)
        }
        if (output.size() > MAX_BYTES) {
          overLimit = true
          break
        }
      }
      // A 16,385-byte body trips the limit and yields null rather than a truncated string.
      if (overLimit) return@use null
      check(cancelled)
      try {
        Charsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(output.toByteArray()))
          .toString()
      } catch (e: CharacterCodingException) {
        // Malformed bytes give null instead of replacement characters.
        null
      }
    }
  }
}
