/*
 * Keeps voice sample files in one namespace folder under a shared root. Samples arrive either as a
 * stream written to "<uuid>.part" and renamed to "<uuid>.wav", or as a finished recording moved in
 * from a pending recording folder. Instances on the same canonical folder share one Shared object,
 * which holds the running import id and the pin counts and also serves as their lock. A global
 * diskLock and a reservations map hold the bytes of every namespace under a root below MAX_DISK.
 * Pins block discard and cleanup, and every path is rejected if it is a symbolic link or if its
 * canonical parent is not the expected folder.
 */
package com.dorvinix.live

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class VoiceCloneFiles(
    private val root: File,
    val namespace: String,
    private val recordingRoot: File? = null,
    private val recordingContainer: File? = null,
) {
    /**
     * Per-folder mutable state that is also the monitor for it: importing holds the id of the one
     * import in flight, and pins counts the open pins for each draft id.
     */
    private class Shared {
        var importing: String? = null
        val pins: MutableMap<String, Int> = LinkedHashMap()
    }

    /**
     * The latest review issued by reviewUnused; clearReviewedUnused accepts only this exact
     * object, so a newer review voids older ones.
     */
    private var cleanupReview: VoiceCloneCleanupReview? = null
    /**
     * Identity token stamped into reviews, so a review from another instance fails the reference
     * comparison.
     */
    private val cleanupOwner = Any()
    /**
     * Canonical root captured at construction; checkCleanupDirectory compares against it to notice
     * that root now resolves somewhere else.
     */
    private val originalRoot = root.canonicalFile
    private val directory = File(root, namespace)
    private val state: Shared

    /**
     * Rejects a bad namespace, refuses links, creates both folders if they are missing, and
     * requires the namespace folder to resolve as a direct child of root.
     */
    init {
        require(VoiceClonePolicy.namespace(namespace))
        listOf(root, directory).forEach { item ->
            if (Files.isSymbolicLink(item.toPath())) throw VoiceCloneException("draft_unavailable")
            if (!item.isDirectory && !item.mkdirs()) error("无法建立待上传文件目录。")
        }
        if (directory.canonicalFile.parentFile != root.canonicalFile) {
            throw VoiceCloneException("draft_unavailable")
        }
        // Keyed by canonical path, so instances built from different but equivalent root paths
        // share one lock and one state.
        state = shared.computeIfAbsent(directory.canonicalPath) { Shared() }
    }

    /**
     * Resolves "<id>.<extension>" inside the namespace folder after the policy uuid check; it
     * fails on a link or on a path that resolves outside the folder, but does not require the file
     * to exist.
     */
    private fun file(id: String, extension: String = "wav"): File {
        if (!VoiceClonePolicy.uuid(id)) throw VoiceCloneException("draft_unavailable")
        val resolved = File(directory, "$id.$extension")
        if (Files.isSymbolicLink(resolved.toPath()) ||
            resolved.canonicalFile.parentFile != directory.canonicalFile
        ) {
            throw VoiceCloneException("draft_unavailable")
        }
        return resolved
    }

    /**
     * Any entry that is not a plain, non-link "<uuid>.wav" or "<uuid>.part" fails the whole
     * listing, so a stray file blocks byte counting and cleanup instead of being skipped.
     */
    private fun managedFiles(): List<File> {
        if (Files.isSymbolicLink(directory.toPath()) ||
            directory.canonicalFile.parentFile != root.canonicalFile
        ) throw VoiceCloneException("draft_unavailable")
        val files = directory.listFiles()?.toList() ?: throw VoiceCloneException("draft_unavailable")
        files.forEach { file ->
            if (!VoiceClonePolicy.uuid(file.name.substringBeforeLast('.')) ||
                file.extension !in listOf("wav", "part") ||
                !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                file.canonicalFile.parentFile != directory.canonicalFile
            ) throw VoiceCloneException("draft_unavailable")
        }
        return files
    }

    fun managedBytes(): Long = synchronized(state) {
        // addExact throws ArithmeticException on overflow instead of wrapping.
        managedFiles().fold(0L) { total, file -> Math.addExact(total, file.length()) }
    }

    /**
     * Sums every namespace folder under root, not only this one, with the same entry rules, and
     * adds the pending recording bytes when a recording root exists; callers hold diskLock.
     */
    private fun allManagedBytes(): Long {
        val namespaces = root.listFiles() ?: throw VoiceCloneException("draft_unavailable")
        val profiles = namespaces.fold(0L) { total, folder ->
            if (!VoiceClonePolicy.namespace(folder.name) ||
                Files.isSymbolicLink(folder.toPath()) ||
                !folder.isDirectory ||
                folder.canonicalFile.parentFile != root.canonicalFile
            ) throw VoiceCloneException("draft_unavailable")
            folder.listFiles()?.fold(total) { namespaceTotal, file ->
                if (!VoiceClonePolicy.uuid(file.name.substringBeforeLast('.')) ||
                    file.extension !in setOf("wav", "part") ||
                    !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                    Files.isSymbolicLink(file.toPath()) ||
                    file.canonicalFile.parentFile != folder.canonicalFile
                ) throw VoiceCloneException("draft_unavailable")
                Math.addExact(namespaceTotal, file.length())
            } ?: throw VoiceCloneException("draft_unavailable")
        }
        val pendingRoot = recordingRoot ?: return profiles
        if (!pendingRoot.exists()) return profiles
        return Math.addExact(profiles, CloneScratchBudget.count(pendingRoot, recordingContainer))
    }

    /**
     * Moves a finished "<uuid>.part.wav" from the pending root into this namespace as a new draft,
     * but only if the ticket's namespace matches and the file inspects equal to expected.
     */
    fun adoptRecording(
        ticket: VoiceCloneImportTicket,
        source: File,
        expected: VoiceCloneSample,
    ): VoiceCloneDraft {
        val pendingRoot = recordingRoot
            ?: throw VoiceCloneException("draft_unavailable")
        ticket.check()
        if (ticket.namespace != namespace ||
            source.canonicalFile.parentFile != pendingRoot.canonicalFile ||
            Files.isSymbolicLink(source.toPath()) ||
            !source.name.endsWith(".part.wav") ||
            !VoiceClonePolicy.uuid(source.name.removeSuffix(".part.wav"))
        ) throw VoiceCloneException("draft_unavailable")
        if (CloudRecordingStorage.inspectFile(source, ticket) != expected) {
            throw VoiceCloneException("draft_unavailable")
        }
        // A fresh id is drawn; the uuid in the source name is not reused.
        val id = UUID.randomUUID().toString()
        val destination = file(id)
        // Locks are taken as state then diskLock, the same nesting prepareDraft uses; the move
        // fails as import_busy while an import runs here or the total is already over MAX_DISK.
        return ticket.commit {
            synchronized(state) {
                synchronized(diskLock) {
                    if (state.importing != null ||
                        allManagedBytes() > MAX_DISK
                    ) throw VoiceCloneException("import_busy")
                    Files.move(
                        source.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                    VoiceCloneDraft(id, namespace, expected)
                }
            }
        }
    }

    /**
     * The outer finally runs ticket.finish even when prepareDraft throws before its own try block,
     * for example on a namespace mismatch or on storage_full.
     */
    fun prepare(
        ticket: VoiceCloneImportTicket,
        open: (VoiceCloneImportTicket) -> InputStream,
    ): VoiceCloneDraft {
        try {
            return prepareDraft(ticket, open)
        } finally {
            ticket.finish()
        }
    }

    private fun prepareDraft(
        ticket: VoiceCloneImportTicket,
        open: (VoiceCloneImportTicket) -> InputStream,
    ): VoiceCloneDraft {
        ticket.check()
        if (ticket.namespace != namespace) throw VoiceCloneException("identity_changed")
        val id = UUID.randomUUID().toString()
        val partial = file(id, "part")
        val output = file(id)
        // Reservation keys begin with the canonical root, and the filter adds a trailing "/", so a
        // root "/data/a" does not count reservations made under "/data/ab".
        val reservationId = "${root.canonicalPath}/$namespace/$id"
        synchronized(state) {
            if (state.importing != null) throw VoiceCloneException("import_busy")
            synchronized(diskLock) {
                // Space already promised to other imports under the same root counts against the budget.
                val reserved = reservations
                    .filterKeys { it.startsWith("${root.canonicalPath}/") }
                    .values
                    .sum()
                // Example: with 30,000,000 bytes on disk and one other reservation, this import
                // fits only if 30,000,000 + 2 × MAX_SAMPLE_BYTES ≤ 40,000,000.
                if (allManagedBytes() + reserved + VoiceClonePolicy.MAX_SAMPLE_BYTES >
                    MAX_DISK
                ) throw VoiceCloneException("storage_full")
                reservations[reservationId] = VoiceClonePolicy.MAX_SAMPLE_BYTES
            }
            // The import slot is claimed only after the reservation succeeds, so a storage_full
            // failure leaves state unchanged.
            state.importing = id
        }
        // On settling, the slot is cleared only if it still holds this id, and the reservation is
        // dropped; the two locks are taken one after the other, not nested.
        ticket.onSettled {
            synchronized(state) {
                if (state.importing == id) state.importing = null
            }
            synchronized(diskLock) {
                reservations.remove(reservationId)
            }
        }
        // moved records whether partial became output, so the finally deletes partial only when it
        // still holds the data.
        var moved = false
        try {
            ticket.check()
            val stream = open(ticket)
            ticket.register(stream)
            try {
                FileOutputStream(partial).use { write ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        ticket.check()
                        // Reads are capped at one byte past the limit. With total =
                        // MAX_SAMPLE_BYTES − 10, wanted is at most 11, so an oversized stream
                        // shows up with no extra reading.
                        val wanted = minOf(
                            buffer.size.toLong(),
                            VoiceClonePolicy.MAX_SAMPLE_BYTES + 1 - total,
                        ).toInt()
                        val read = stream.read(buffer, 0, wanted)
                        ticket.check()
                        if (read < 0) break
                        // A zero-length read does not mean end of stream; a single-byte read
                        // decides it, so a stream that keeps returning 0 cannot spin the loop
                        // forever.
                        if (read == 0) {
                            val next = stream.read()
                            ticket.check()
                            if (next < 0) break
                            total += 1
                            if (total > VoiceClonePolicy.MAX_SAMPLE_BYTES) {
                                throw VoiceCloneException("invalid_sample")
                            }
                            write.write(next)
                            continue
                        }
                        total += read
                        if (total > VoiceClonePolicy.MAX_SAMPLE_BYTES) {
                            throw VoiceCloneException("invalid_sample")
                        }
                        write.write(buffer, 0, read)
                    }
                    // flush and fd.sync push the bytes to storage before they are inspected and
                    // renamed.
                    write.flush()
                    write.fd.sync()
                }
            } finally {
                // The stream was registered with the ticket and is closed through it on every
                // path.
                ticket.closeResource(stream)
            }
            // Inspection of the written file gives the sample stored in the draft; ticket::check
            // lets it stop partway.
            val sample = VoiceClonePolicy.inspect(partial, ticket::check)
            return ticket.commit {
                synchronized(state) {
                    // If the slot was cleared or taken by another import meanwhile, the result is
                    // dropped as cancelled and the finally deletes partial.
                    if (state.importing != id) throw VoiceCloneException("cancelled")
                    Files.move(
                        partial.toPath(),
                        output.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                    moved = true
                    VoiceCloneDraft(id, namespace, sample)
                }
            }
        } finally {
            if (!moved) partial.delete()
            ticket.finish()
        }
    }

    /**
     * Checks that the file exists with the recorded length and counts a pin, then inspects the
     * content outside the lock; the pin blocks discard and cleanup until the returned object is
     * closed.
     */
    fun pin(
        draft: VoiceCloneDraft,
        check: () -> Unit = {},
    ): VoiceClonePinnedDraft {
        return pinInternal(draft, check, null)
    }

    /**
     * Same as pin, but the file is inspected through CloudRecordingStorage with this ticket.
     */
    fun pinForPreparation(
        draft: VoiceCloneDraft,
        ticket: VoiceCloneImportTicket,
    ): VoiceClonePinnedDraft {
        return pinInternal(draft, ticket::check, ticket)
    }

    private fun pinInternal(
        draft: VoiceCloneDraft,
        check: () -> Unit,
        ticket: VoiceCloneImportTicket?,
    ): VoiceClonePinnedDraft {
        val file = synchronized(state) {
            if (draft.namespace != namespace) throw VoiceCloneException("identity_changed")
            file(draft.id).also {
                if (!it.isFile || it.length() != draft.sample.byteLength) {
                    throw VoiceCloneException("draft_unavailable")
                }
                state.pins[draft.id] = (state.pins[draft.id] ?: 0) + 1
            }
        }
        // The release callback decrements the count and removes the entry at zero; a missing entry
        // counts as 1, so the count never goes below zero.
        val pinned = VoiceClonePinnedDraft(draft, file) {
            synchronized(state) {
                val remaining = (state.pins[draft.id] ?: 1) - 1
                if (remaining <= 0) state.pins.remove(draft.id) else state.pins[draft.id] = remaining
            }
        }
        try {
            val inspected = if (ticket != null) {
                CloudRecordingStorage.inspectFile(file, ticket)
            } else {
                VoiceClonePolicy.inspect(file, check)
            }
            if (inspected != draft.sample) throw VoiceCloneException("draft_unavailable")
            return pinned
        } catch (throwable: Throwable) {
            pinned.close()
            throw throwable
        }
    }

    /**
     * Refused while the draft is pinned or still importing; a file that is already gone counts as
     * success.
     */
    fun discard(draft: VoiceCloneDraft) = synchronized(state) {
        if (draft.namespace != namespace) throw VoiceCloneException("identity_changed")
        if ((state.pins[draft.id] ?: 0) > 0 || state.importing == draft.id) {
            throw VoiceCloneException("import_busy")
        }
        val item = file(draft.id)
        if (item.exists() && !item.delete()) throw VoiceCloneException("draft_unavailable")
    }

    /**
     * Catches root or the namespace folder being replaced by a link or resolving somewhere other
     * than at construction.
     */
    private fun checkCleanupDirectory() {
        if (Files.isSymbolicLink(root.toPath()) || Files.isSymbolicLink(directory.toPath()) ||
            root.canonicalFile != originalRoot || directory.canonicalFile != File(originalRoot, namespace)
        ) {
            throw VoiceCloneException("draft_unavailable")
        }
    }

    /**
     * The stamp records name, size, modification time and the file key when the filesystem gives
     * one; stamps that compare equal mean the file is unchanged since review, and files over
     * MAX_SAMPLE_BYTES are refused.
     */
    private fun cleanupStamp(path: File): VoiceCloneCleanupStamp {
        checkCleanupDirectory()
        if (path.canonicalFile.parentFile != directory.canonicalFile) {
            throw VoiceCloneException("draft_unavailable")
        }
        val attributes = Files.readAttributes(
            path.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
        )
        if (!attributes.isRegularFile || attributes.isSymbolicLink ||
            attributes.size() > VoiceClonePolicy.MAX_SAMPLE_BYTES
        ) {
            throw VoiceCloneException("draft_unavailable")
        }
        return VoiceCloneCleanupStamp(
            name = path.name,
            bytes = attributes.size(),
            modified = attributes.lastModifiedTime().toString(),
            key = attributes.fileKey()?.toString(),
        )
    }

    /**
     * Lists the files that are not kept, sorted by name so two snapshots compare as lists; more
     * than 512 managed files is rejected outright.
     */
    private fun cleanupSnapshot(keep: Set<String>): List<VoiceCloneCleanupStamp> {
        checkCleanupDirectory()
        if (!keep.all(VoiceClonePolicy::uuid)) throw VoiceCloneException("draft_unavailable")
        val files = managedFiles()
        if (files.size > 512) {
            throw VoiceCloneException("draft_unavailable")
        }
        return files
            .filterNot { keep.contains(it.name.substringBeforeLast('.')) }
            .sortedBy { it.name }
            .map(::cleanupStamp)
    }

    /**
     * Records which files a later clear would delete and makes this review the only one that clear
     * accepts.
     */
    internal fun reviewUnused(keep: Set<String>): VoiceCloneCleanupReview = synchronized(state) {
        if (state.importing != null || state.pins.isNotEmpty()) {
            throw VoiceCloneException("import_busy")
        }
        VoiceCloneCleanupReview(
            owner = cleanupOwner,
            entries = cleanupSnapshot(keep),
            keep = keep.toSet(),
        ).also { cleanupReview = it }
    }

    /**
     * Inside ticket.commit it checks identity, that the review is still current, that nothing is
     * importing or pinned, and that the snapshot is unchanged; each file is then re-stamped and
     * deleted, and the bytes freed are returned, e.g. 1,000 + 2,500 = 3,500.
     */
    internal fun clearReviewedUnused(
        review: VoiceCloneCleanupReview,
        ticket: VoiceCloneImportTicket,
        current: () -> Boolean,
    ): Long = ticket.commit {
        synchronized(state) {
            if (ticket.namespace != namespace || !current()) {
                throw VoiceCloneException("identity_changed")
            }
            if (review.owner !== cleanupOwner || cleanupReview !== review) {
                throw VoiceCloneException("draft_unavailable")
            }
            if (state.importing != null || state.pins.isNotEmpty()) {
                throw VoiceCloneException("import_busy")
            }
            if (cleanupSnapshot(review.keep) != review.entries) {
                throw VoiceCloneException("draft_unavailable")
            }
            // The review is cleared before any deletion, so it can be used at most once, even if a
            // deletion fails midway.
            cleanupReview = null
            var released = 0L
            review.entries.forEach { stamp ->
                if (!current()) throw VoiceCloneException("identity_changed")
                if (cleanupStamp(File(directory, stamp.name)) != stamp) {
                    throw VoiceCloneException("draft_unavailable")
                }
                Files.delete(File(directory, stamp.name).toPath())
                released += stamp.bytes
            }
            released
        }
    }

    /**
     * Deletes at once every managed .wav or .part whose id is not in keepIds, with no review step;
     * it stops at the first delete that fails.
     */
    fun cleanupOrphans(keepIds: Set<String>) = synchronized(state) {
        if (state.importing != null || state.pins.isNotEmpty()) {
            throw VoiceCloneException("import_busy")
        }
        if (!keepIds.all(VoiceClonePolicy::uuid)) throw VoiceCloneException("draft_unavailable")
        managedFiles().forEach { source ->
            if (source.name.substringBeforeLast('.') !in keepIds && !source.delete()) {
                throw VoiceCloneException("draft_unavailable")
            }
        }
    }

    companion object {
        private const val MAX_DISK = 40_000_000L
        /**
         * Entries are added per canonical folder and never removed.
         */
        private val shared = ConcurrentHashMap<String, Shared>()
        /**
         * One lock for all instances and roots; it guards reservations and every budget check.
         */
        private val diskLock = Any()
        /**
         * A plain LinkedHashMap, so it is read and written only while holding diskLock.
         */
        private val reservations: MutableMap<String, Long> = LinkedHashMap()
    }
}
