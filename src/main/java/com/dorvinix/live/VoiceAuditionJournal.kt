/*
 * Keeps a directory-backed journal of audition records: each pending record is a canonically
 * encoded file named by its request id, and an optional archive marker file sits beside it. Every
 * public mutation runs inside locked(), which pairs an in-process lock from a shared pool with an
 * OS lock on .audition.lock. Under that lock the code lists and validates the whole directory
 * through all(), runs the caller's verify callback, and rereads to confirm nothing moved. It then
 * writes only new files and syncs the directory. The check callback is consulted before and after
 * each step, and every deviation is raised as a CreditIssue code.
 */
package com.dorvinix.live

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.locks.ReentrantLock

/**
 * Matches a pending record name whose id has the lowercase 8-4-4-4-12 hex shape; the marker
 * pattern below captures the same id shape.
 */
private val VoiceAuditionOriginalName =
    Regex("audition-([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})\\.pending")
private val VoiceAuditionArchiveMarkerName =
    Regex("audition-([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})\\.archived")

/**
 * The check callback is polled repeatedly around reads and writes, and sync is applied to
 * directories after writes so new entries persist.
 */
internal class VoiceAuditionJournal(
    private val root: File,
    private val check: () -> Boolean,
    private val sync: (File) -> Unit = CustomerJournalDirectorySync::force,
) {
    // Fails construction unless root has a parent, neither is a symbolic link, and root already
    // exists or can be created.
    init {
        val parentFile = root.parentFile ?: throw CreditIssue("audition_storage_invalid")
        creditRequire(
            !Files.isSymbolicLink(parentFile.toPath()) &&
                !Files.isSymbolicLink(root.toPath()) &&
                (root.isDirectory || root.mkdirs()),
            "audition_storage_invalid",
        )
    }

    // Confines every touched file to sit directly inside root after canonicalization, and rejects
    // a symbolic link at either root or the file.
    private fun safe(f: File) = creditRequire(
        !Files.isSymbolicLink(root.toPath()) &&
            !Files.isSymbolicLink(f.toPath()) &&
            f.canonicalFile.parentFile == root.canonicalFile,
        "audition_storage_invalid",
    )

    // The sign bit is cleared so the index is never negative; a hash of -5 becomes 2147483643,
    // which gives 59 modulo 64. Different roots can share a slot, and tryLock never waits, so any
    // contention fails at once with audition_busy.
    private fun <T> locked(action: () -> T): T {
        val gate = locks[(root.canonicalPath.hashCode() and Int.MAX_VALUE) % locks.size]
        creditRequire(gate.tryLock(), "audition_busy")
        return try {
            val lockFile = File(root, ".audition.lock")
            safe(lockFile)
            // A nested locked() call on the same thread passes the reentrant gate, but the file
            // lock then overlaps, yields null and fails as busy.
            FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                val lock = try {
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                }
                creditRequire(lock != null, "audition_busy")
                try {
                    action()
                } finally {
                    lock?.release()
                }
            }
        } finally {
            // Reached only after tryLock succeeded, because the busy check sits before this try.
            gate.unlock()
        }
    }

    // Accepts only a regular file of 1 to 4096 bytes with exactly the seven expected keys and
    // version 1. Any exception, including a failed cast, surfaces as audition_storage_invalid, and
    // the buffer is zeroed afterwards.
    private fun read(file: File): VoiceAuditionOriginal {
        safe(file)
        val attributes: BasicFileAttributes =
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        creditRequire(
            attributes.isRegularFile && !attributes.isSymbolicLink && attributes.size() in 1..4096,
            "audition_storage_invalid",
        )
        val bytes = Files.readAllBytes(file.toPath())
        try {
            // A length mismatch means the file changed between the attribute read and the content
            // read.
            creditRequire(bytes.size.toLong() == attributes.size(), "audition_storage_invalid")
            val value = ProductDraftModels.parse(bytes)
            creditRequire(
                value.keys == setOf(
                    "version",
                    "endpointHash",
                    "tenantId",
                    "instanceId",
                    "scopeId",
                    "requestId",
                    "requestHash",
                ) && value["version"] == 1L,
                "audition_storage_invalid",
            )
            val original = VoiceAuditionOriginal(
                value["endpointHash"] as String,
                value["tenantId"] as String,
                value["instanceId"] as String,
                value["scopeId"] as String,
                value["requestId"] as String,
                value["requestHash"] as String,
            )
            original.validate()
            // Ties content to name, so a valid record copied under another id's file name is
            // rejected.
            creditRequire(file.name == "audition-${original.requestId}.pending", "audition_storage_invalid")
            return original
        } catch (_: Exception) {
            throw CreditIssue("audition_storage_invalid")
        } finally {
            bytes.fill(0)
        }
    }

    // Returns every pending record sorted by file name; the fixed order matters because callers
    // compare successive results with list equality.
    fun all(): List<VoiceAuditionOriginal> {
        creditRequire(check(), "audition_identity_changed")
        val entries = root.listFiles() ?: throw CreditIssue("audition_storage_invalid")
        // 12,001 is 11,000 pending files plus 1,000 markers plus the lock file.
        creditRequire(entries.size <= 12_001, "audition_storage_invalid")
        entries.forEach {
            safe(it)
            creditRequire(
                it.name == ".audition.lock" ||
                    VoiceAuditionOriginalName.matches(it.name) ||
                    VoiceAuditionArchiveMarkerName.matches(it.name),
                "audition_storage_invalid",
            )
            creditRequire(
                Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS),
                "audition_storage_invalid",
            )
        }
        val result = entries.filter { VoiceAuditionOriginalName.matches(it.name) }
            .sortedBy { it.name }
            .map(::read)
        val byId = result.associateBy { it.requestId }
        val markers = entries.filter { VoiceAuditionArchiveMarkerName.matches(it.name) }
        // Caps pending at 11,000 and markers at 1,000, requires unique ids, and allows at most
        // 10,000 unarchived records; for example, 10,500 pending with 400 markers fails.
        creditRequire(
            result.size <= 11_000 &&
                result.map { it.requestId }.distinct().size == result.size &&
                markers.size <= 1000 &&
                result.size - markers.size <= 10_000,
            "audition_storage_invalid",
        )
        // Every marker must have a pending record with the same id, and its contents must match
        // that record.
        markers.forEach { marker ->
            val identifier = VoiceAuditionArchiveMarkerName.matchEntire(marker.name)!!
                .groupValues[1]
            val matching = byId[identifier] ?: throw CreditIssue("audition_storage_invalid")
            readMarker(marker, matching)
        }
        creditRequire(check(), "audition_storage_invalid")
        return result
    }

    // The marker must decode to exactly version, requestId, scopeId and requestHash equal to the
    // original's values, with no extra keys.
    private fun readMarker(f: File, o: VoiceAuditionOriginal) {
        safe(f)
        val attributes = Files.readAttributes(
            f.toPath(),
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
        creditRequire(
            attributes.isRegularFile && !attributes.isSymbolicLink && attributes.size() in 1..4096,
            "audition_storage_invalid",
        )
        val bytes = Files.readAllBytes(f.toPath())
        try {
            creditRequire(bytes.size.toLong() == attributes.size(), "audition_storage_invalid")
            creditRequire(
                ProductDraftModels.parse(bytes) == mapOf(
                    "version" to 1L,
                    "requestId" to o.requestId,
                    "scopeId" to o.scopeId,
                    "requestHash" to o.requestHash,
                ),
                "audition_storage_invalid",
            )
        } finally {
            bytes.fill(0)
        }
    }

    // Tests existence only, so callers rely on a fresh all() having already validated each marker.
    private fun archivedFrom(list: List<VoiceAuditionOriginal>): List<VoiceAuditionOriginal> =
        list.filter { File(root, "audition-${it.requestId}.archived").exists() }

    fun archived(): List<VoiceAuditionOriginal> = archivedFrom(all())

    // CREATE_NEW fails if the file exists, so records and markers are never overwritten.
    private fun writeNew(file: File, value: Map<String, Any?>) {
        safe(file)
        val bytes = SceneProtocolCanonical.encode(value).toByteArray()
        try {
            FileChannel.open(
                file.toPath(),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // A single write may be partial, so it loops until the buffer drains; force(true)
                // then flushes data and metadata before the root directory entry is synced.
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
            sync(root)
        } finally {
            bytes.fill(0)
        }
    }

    // Requires the parent and grandparent to be real directories, not links, before syncing the
    // chain.
    private fun writeOriginal(original: VoiceAuditionOriginal) {
        val directParent = root.parentFile ?: throw CreditIssue("audition_storage_invalid")
        val grandParent = directParent.parentFile ?: throw CreditIssue("audition_storage_invalid")
        creditRequire(
            directParent.isDirectory && grandParent.isDirectory &&
                !Files.isSymbolicLink(directParent.toPath()) &&
                !Files.isSymbolicLink(grandParent.toPath()),
            "audition_storage_invalid",
        )
        // 中文注释：先持久化祖父目录、父目录和根目录，再写入待处理记录。
        sync(grandParent)
        sync(directParent)
        sync(root)
        val file = File(root, "audition-${original.requestId}.pending")
        writeNew(file, original.fields())
        // Reads the new file back, so an encoding that does not round-trip fails after the file
        // already exists.
        creditRequire(read(file) == original && check(), "audition_identity_changed")
    }

    // Reserves only while no archived records exist; the submit step does nothing.
    fun reserve(original: VoiceAuditionOriginal) = reserveAndSubmit(original, {
        creditRequire(
            it.isEmpty(),
            "audition_archive_check_required",
        )
    }, {})

    // Adapts a verifier that needs only the full list to the preflight form.
    fun <R, T> reserveAndSubmit(
        original: VoiceAuditionOriginal,
        verify: (List<VoiceAuditionOriginal>) -> R,
        submit: (R) -> T,
    ) = reserveAndSubmitPreflight(original, { _, history -> verify(history) }, submit)

    fun <R, T> reserveAndSubmitPreflight(
        original: VoiceAuditionOriginal,
        verify: (List<VoiceAuditionOriginal>, List<VoiceAuditionOriginal>) -> R,
        submit: (R) -> T,
    ) = locked {
        original.validate()
        creditRequire(check(), "audition_identity_changed")
        val before = all()
        val beforeArchived = archivedFrom(before)
        val active = before.size - beforeArchived.size
        // Uses strict limits so that after one more record the caps in all(), 10,000 active and
        // 11,000 total, still hold. A repeated request id also fails as audition_capacity.
        creditRequire(
            active < 10_000 &&
                before.size < 11_000 &&
                before.none { it.requestId == original.requestId },
            "audition_capacity",
        )
        val preflight = verify(before, beforeArchived)
        // Rereads the directory after verify to prove the callback left the journal unchanged.
        creditRequire(
            check() && all() == before && archivedFrom(before) == beforeArchived,
            "audition_identity_changed",
        )
        // 中文注释：先写入本地待处理记录，再提交。
        writeOriginal(original)
        // The pending record is durable before submit runs, and it is not removed if submit
        // throws.
        submit(preflight)
    }

    // Archives a present, unarchived record while fewer than 1,000 markers exist, re-validating
    // the directory after verify returns true.
    fun markArchived(original: VoiceAuditionOriginal, verify: () -> Boolean) = locked {
        val before = all()
        val beforeArchived = archivedFrom(before)
        creditRequire(
            original in before &&
                original !in beforeArchived &&
                beforeArchived.size < 1000 &&
                check(),
            "audition_archive_invalid",
        )
        creditRequire(
            verify() && check() && all() == before &&
                archivedFrom(before) == beforeArchived,
            "audition_archive_changed",
        )
        // 中文注释:校验通过后,在锁内写入不可覆盖的本地归档标记。
        val marker = File(root, "audition-${original.requestId}.archived")
        writeNew(
            marker,
            mapOf(
                "version" to 1,
                "requestId" to original.requestId,
                "scopeId" to original.scopeId,
                "requestHash" to original.requestHash,
            ),
        )
        // Reads the marker back to confirm that its written contents parse to the expected map.
        readMarker(marker, original)
        creditRequire(check(), "audition_identity_changed")
    }

    companion object {
        /**
         * Shared by every instance in the process, so journals on the same canonical path
         * serialize in-process.
         */
        private val locks = Array(64) { ReentrantLock() }
    }

    // Applies a recovery plan only if the local lists, the inventory from verify, and a freshly
    // computed plan all equal what the caller expected.
    fun recoverArchived(
        expected: VoiceAuditionRecoveryPlan,
        endpointHash: String,
        account: CreditInstanceAccount,
        verify: () -> VoiceAuditionRecoveryInventory,
    ) = locked {
        val before = all()
        val beforeArchived = archivedFrom(before)
        creditRequire(before == expected.local && beforeArchived == expected.localArchived && check(), "audition_recovery_changed")
        val inventory = verify()
        creditRequire(inventory == expected.inventory && check(), "audition_recovery_changed")
        val current = VoiceAuditionRecovery.plan(endpointHash, account, inventory, before, beforeArchived)
        creditRequire(current == expected, "audition_recovery_changed")
        // Recreates missing pending records first, since each marker written next must correspond
        // to a pending record for later reads.
        current.missingArchived.forEach(::writeOriginal)
        current.markArchived.forEach {
            val marker = File(root, "audition-${it.requestId}.archived")
            writeNew(marker, mapOf("version" to 1, "requestId" to it.requestId, "scopeId" to it.scopeId, "requestHash" to it.requestHash))
            readMarker(marker, it)
        }
        // Calls verify a second time and requires the same inventory, so the remote view also held
        // steady across the writes.
        creditRequire(check() && verify() == inventory && check(), "audition_recovery_changed")
    }
}
