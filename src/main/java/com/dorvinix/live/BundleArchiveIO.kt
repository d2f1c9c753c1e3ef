/*
 * Writes a byte array through a stream the caller opens and reads it back, or only reads, under a
 * gate ticket. The ticket is checked around every open, chunk, flush and close, so a cancel ends
 * the transfer at the next step. Each public call runs inside operation, whose finish releases the
 * gate unless a close failure has left cleanup pending.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

class BundleArchiveIO(
    private val gate: BundleArchiveFileGate = BundleArchiveFileGate.shared,
) {
    fun exportAndRead(
        ticket: BundleArchiveFileGate.Ticket,
        bytes: ByteArray,
        openWrite: () -> OutputStream,
        openRead: () -> InputStream,
    ): ByteArray = operation(ticket) {
        require(bytes.size <= BundleArchivePolicy.MAX_BYTES)
        gate.check(ticket)
        val stream = openWrite()
        try {
            gate.check(ticket)
            var offset = 0
            while (offset < bytes.size) {
                gate.check(ticket)
                // Writes in chunks of at most 8192 bytes, for example 20000 bytes as 8192, 8192
                // and 3616.
                val count = minOf(8192, bytes.size - offset)
                stream.write(bytes, offset, count)
                offset += count
            }
            gate.check(ticket)
            stream.flush()
            gate.check(ticket)
        } finally {
            gate.close(ticket, stream)
        }
        gate.check(ticket)
        read(ticket, openRead)
    }

    fun readBack(ticket: BundleArchiveFileGate.Ticket, openRead: () -> InputStream): ByteArray =
        operation(ticket) { read(ticket, openRead) }

    private fun read(
        ticket: BundleArchiveFileGate.Ticket,
        open: () -> InputStream,
    ): ByteArray {
        gate.check(ticket)
        val stream = open()
        try {
            gate.check(ticket)
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                gate.check(ticket)
                // Asks for no more than one byte past MAX_BYTES in total, so an oversized source
                // trips the require below without reading much further; with 65536 bytes already
                // buffered the request is 1 byte.
                val count = stream.read(buffer, 0, minOf(8192, BundleArchivePolicy.MAX_BYTES + 1 - output.size()))
                gate.check(ticket)
                if (count < 0) break
                // A zero-length read falls back to a single-byte read to detect end of stream.
                if (count == 0) {
                    val value = stream.read()
                    gate.check(ticket)
                    if (value < 0) break
                    output.write(value)
                } else {
                    output.write(buffer, 0, count)
                }
                require(output.size() <= BundleArchivePolicy.MAX_BYTES) {
                    "导出文件超出读取上限。"
                }
            }
            gate.check(ticket)
            return output.toByteArray()
        } finally {
            gate.close(ticket, stream)
        }
    }

    /**
     * finish runs even when work throws, so a failed transfer still gives up ownership unless
     * cleanup is pending.
     */
    private inline fun <T> operation(
        ticket: BundleArchiveFileGate.Ticket,
        work: () -> T,
    ): T = try {
        work()
    } finally {
        gate.finish(ticket)
    }
}
