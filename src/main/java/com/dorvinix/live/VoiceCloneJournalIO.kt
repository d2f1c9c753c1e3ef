/*
 * Overridable file operations for the voice-clone journal: stream reads, a writer that only
 * creates new files and can force them to disk, a sync-only handle on an existing file, atomic
 * replacement and deletion. Each writer wraps a FileChannel the caller must close.
 */
package com.dorvinix.live

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

open class VoiceCloneJournalIO {
    open fun openRead(file: File): InputStream = Files.newInputStream(file.toPath())

    @Throws(IOException::class)
    open fun openWrite(file: File): VoiceJournalWriter {
        // CREATE_NEW throws if the file already exists, so an existing journal is never
        // overwritten through this path.
        val channel = FileChannel.open(
            file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE
        )
        return object : VoiceJournalWriter {
            @Throws(IOException::class)
            override fun write(bytes: ByteArray) {
                val buffer = ByteBuffer.wrap(bytes)
                // A channel write may take only part of the buffer, so it loops until every byte
                // is written.
                while (buffer.hasRemaining()) channel.write(buffer)
            }

            override fun sync() {
                // force(true) flushes file metadata as well as content.
                channel.force(true)
            }

            @Throws(IOException::class)
            override fun close() {
                channel.close()
            }
        }
    }

    open fun openSync(file: File): VoiceJournalWriter {
        val channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)
        return object : VoiceJournalWriter {
            override fun write(bytes: ByteArray): Unit = throw UnsupportedOperationException("sync only")
            override fun sync() {
                channel.force(true)
            }

            @Throws(IOException::class)
            override fun close() {
                channel.close()
            }
        }
    }

    open fun replace(source: File, target: File) {
        // ATOMIC_MOVE shows readers either the old or the new target, never a partial file, and
        // throws if the file system cannot move atomically.
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    open fun delete(file: File) {
        Files.deleteIfExists(file.toPath())
    }
}
