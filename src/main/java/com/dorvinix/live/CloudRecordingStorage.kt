/*
 * Tracks recording files in a scratch directory and a draft directory under a shared byte cap.
 * Before `reserve` creates a scratch file, the bytes already on disk plus the outstanding
 * reservations plus the new estimate must fit under LIMIT. Calls go in the order `reserve`,
 * `open`, writes, `close`, then `remove`; `remove` returns the reservation. The lock and the
 * `reserved` counter live in the companion, so every instance shares them. `cleanupOrphans`
 * empties scratch only when no reservation is outstanding.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.UUID

class CloudRecordingStorage(
    private val scratchRoot: File,
    private val draftRoot: File,
    private val scratchContainer: File? = null,
) {
    class Entry(val path: File, val reservation: Long) {
        internal var handle: Handle? = null
        /**
         * Stays true while the last close attempt threw; the handle is then kept, so `remove`
         * keeps refusing.
         */
        internal var closeFailed = false
        internal var released = false
    }

    interface Handle: Closeable { fun write(bytes: ByteArray, position: Long); fun sync() }

    private fun directory(file: File) {
        check(!Files.isSymbolicLink(file.toPath()))
        check(file.isDirectory || file.mkdirs())
        // Both roots are compared against canonical paths captured at construction, so a root that
        // now resolves elsewhere fails here.
        check(file.canonicalFile == if (file == scratchRoot) scratchIdentity else draftIdentity)
    }

    private fun regular(file: File, parent: File): Long {
        if (Files.isSymbolicLink(file.toPath()) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) ||
            file.canonicalFile.parentFile != parent.canonicalFile
        ) throw IllegalStateException("unknown_managed_entry")
        return file.length()
    }

    /**
     * Any draft child that is not a namespace directory, or any file that lacks a UUID name with a
     * `.part` or `.wav` extension, throws instead of being skipped; sums use addExact, so overflow
     * throws too.
     */
    fun managedBytes(): Long = synchronized(lock) {
        directory(scratchRoot); directory(draftRoot)
        val drafts = draftRoot.listFiles()?.fold(0L) { total, dir ->
            if (!VoiceClonePolicy.namespace(dir.name) || Files.isSymbolicLink(dir.toPath()) || !dir.isDirectory ||
                dir.canonicalFile.parentFile != draftRoot.canonicalFile
            ) throw IllegalStateException("unknown_managed_entry")
            Math.addExact(total, dir.listFiles()?.fold(0L) { files, file ->
                if (!VoiceClonePolicy.uuid(file.name.substringBeforeLast('.')) || file.extension !in setOf("part", "wav"))
                    throw IllegalStateException("unknown_managed_entry")
                Math.addExact(files, regular(file, dir))
            } ?: throw IllegalStateException("cannot_list"))
        } ?: throw IllegalStateException("cannot_list")
        Math.addExact(drafts, CloneScratchBudget.count(scratchRoot, scratchContainer))
    }

    fun reserve(rate: Int): Entry = synchronized(lock) {
        require(rate in setOf(16_000, 24_000))
        val current = managedBytes()
        // A listing failure maps to 1 and so also throws; a new file is reserved only when scratch
        // is empty.
        if ((scratchRoot.listFiles()?.size ?: 1) != 0) throw IllegalStateException("cleanup_required")
        // Worst case: 300 seconds of 16-bit mono PCM plus the 44-byte WAV header.
        val estimate = rate * 300L * 2 + 44L
        if (Math.addExact(Math.addExact(current, reserved), estimate) > LIMIT) throw IllegalStateException("storage_full")
        val file = File(scratchRoot, "${UUID.randomUUID()}.part.wav")
        check(file.canonicalFile.parentFile == scratchRoot.canonicalFile)
        // The reservation is counted only after the file is created, so a failed create leaves
        // `reserved` unchanged.
        check(file.createNewFile())
        reserved += estimate
        Entry(file, estimate)
    }

    fun open(entry: Entry): Handle {
        check(!entry.released && !Files.isSymbolicLink(entry.path.toPath()))
        val file = RandomAccessFile(entry.path, "rw")
        return object: Handle {
            override fun write(bytes: ByteArray, position: Long) { file.seek(position); file.write(bytes) }
            override fun sync() = file.fd.sync()
            override fun close() = file.close()
        }.also { entry.handle = it }
    }

    /**
     * `handle` is cleared only on a successful close; `remove` checks it.
     */
    fun close(entry: Entry) { val handle = entry.handle ?: return; try { handle.close(); entry.handle = null; entry.closeFailed = false } catch (e: Exception) { entry.closeFailed = true; throw e } }

    fun remove(entry: Entry) = synchronized(lock) {
        check(entry.handle == null) { "writer_not_closed" }
        check(entry.path.canonicalFile.parentFile == scratchRoot.canonicalFile && !Files.isSymbolicLink(entry.path.toPath()))
        Files.deleteIfExists(entry.path.toPath())
        // `released` makes the subtraction happen once, even if `remove` is called again.
        if (!entry.released) { entry.released = true; reserved -= entry.reservation }
    }

    fun cleanupOrphans(ticket: VoiceCloneImportTicket) {
        ticket.commit {
            synchronized(lock) {
                check(reserved == 0L) { "active_recording" }
                managedBytes()
                // `ticket.check()` runs before each deletion, so the ticket can stop the loop
                // between files.
                scratchRoot.listFiles()?.forEach { ticket.check(); Files.delete(it.toPath()) } ?: throw IllegalStateException("cannot_list")
            }
        }
    }

    private val scratchIdentity = scratchRoot.canonicalFile
    private val draftIdentity = draftRoot.canonicalFile
    /**
     * This runs after the identity fields above are set, because Kotlin initializes in declaration
     * order.
     */
    init { directory(scratchRoot); directory(draftRoot) }

    companion object {
        private val lock = Any()
        private var reserved = 0L
        const val LIMIT = 40_000_000L
        /**
         * Builds a 44-byte mono 16-bit PCM header; at rate 16000 with 16000 frames, the data size
         * is 32000 and the RIFF size is 32036.
         */
        fun wavHeader(rate: Int, frames: Int): ByteArray {
            require(rate in setOf(16_000, 24_000) && frames >= 0 && frames <= rate * 300)
            return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(frames * 2 + 36); put("WAVEfmt ".toByteArray()); putInt(16)
                putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16); put("data".toByteArray()); putInt(frames * 2)
            }.array()
        }
        fun inspectFile(file: File, ticket: VoiceCloneImportTicket): VoiceCloneSample {
            ticket.check(); check(!Files.isSymbolicLink(file.toPath()))
            val size = file.length()
            val stream = FileInputStream(file)
            ticket.register(stream)
            // The size is read before inspection and checked again after, so a file that changes
            // during the read fails.
            return try { VoiceClonePolicy.inspect(stream, size) { ticket.check() } }
            finally { ticket.closeResource(stream) }.also { ticket.check(); check(file.length() == size) }
        }
    }
}
