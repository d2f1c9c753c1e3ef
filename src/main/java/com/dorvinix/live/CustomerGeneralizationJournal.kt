/*
 * Keeps a small on-disk journal for one generalization request: a pending file holding the
 * original request, and a decision file that records a later confirm or cancel. Every write goes
 * through reserve, which creates the file exclusively, forces it and its directories to disk, then
 * reads it back and compares canonical encodings. Allocating the pending file and writing either
 * decision both run inside withAllocationLock, which pairs an in-process striped lock with a file
 * lock. Before allocating, the archived journals under the same root are listed and compared with
 * the caller's expected originals and decisions.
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
 * check is called before and after every write and must return true, otherwise the write fails
 * with generalization_demo_identity_changed. afterWrite runs after the data is forced but before
 * the read-back comparison. verifiedArchived, expectedOriginals and expectedDecisions are keyed by
 * requestId and are consulted only in allocate.
 */
class CustomerGeneralizationJournal(
    private val root: File,
    private val check: () -> Boolean,
    private val afterWrite: () -> Unit = {},
    private val operationId: String? = null,
    private val syncDirectory: (File) -> Unit = CustomerJournalDirectorySync::force,
    private val verifiedArchived: Map<String, CustomerGeneralizationOriginal> = emptyMap(),
    private val expectedOriginals: Map<String, CustomerGeneralizationOriginal>? = null,
    private val expectedDecisions: Map<String, String?>? = null
) {
    // With an operationId of abc the files are generation-abc.pending and decision-abc.pending.
    // Without one, every journal on this root shares one fixed pair. The value returned by
    // CreditRedemptionModels.id is not kept.
    private val pending = operationId?.let {
        CreditRedemptionModels.id(it)
        File(root, "generation-$it.pending")
    } ?: File(root, "generation.pending")

    private val decision = operationId?.let {
        File(root, "decision-$it.pending")
    } ?: File(root, "decision.pending")

    init {
        // Root must sit at least two levels deep. The grandparent must already exist, while root
        // itself may be created here, and none of the three levels may be a symlink.
        val grandparent = root.parentFile?.parentFile ?: throw CreditIssue("generalization_demo_storage_invalid")
        creditRequire(
            grandparent.isDirectory && !Files.isSymbolicLink(grandparent.toPath()) &&
                !Files.isSymbolicLink(root.parentFile!!.toPath()) &&
                !Files.isSymbolicLink(root.toPath()) &&
                (root.isDirectory || root.mkdirs()),
            "generalization_demo_storage_invalid"
        )
    }

    // Comparing the canonical parent with the canonical root rejects names such as ../x that would
    // resolve outside the journal directory.
    private fun safe(file: File) {
        creditRequire(
            !Files.isSymbolicLink(root.toPath()) &&
                !Files.isSymbolicLink(file.toPath()) &&
                file.canonicalFile.parentFile == root.canonicalFile,
            "generalization_demo_storage_invalid"
        )
    }

    private fun read(file: File): Map<String, Any?>? {
        safe(file)
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
        val attributes = Files.readAttributes(
            file.toPath(),
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS
        )
        // An empty file counts as invalid rather than absent, so a file truncated to zero bytes
        // makes reads throw instead of looking like a free slot.
        creditRequire(
            attributes.isRegularFile && !attributes.isSymbolicLink &&
                attributes.size() in 1L..16384L,
            "generalization_demo_storage_invalid"
        )
        val bytes = Files.readAllBytes(file.toPath())
        // Fails if the file changed length between reading its attributes and reading its
        // contents.
        creditRequire(
            bytes.size.toLong() == attributes.size(),
            "generalization_demo_storage_invalid"
        )
        // Any parse failure becomes the same storage error, and the raw bytes are zeroed whether
        // or not parsing succeeds.
        return try {
            GeneralizationCustomerModels.parse(bytes)
        } catch (_: Exception) {
            throw CreditIssue("generalization_demo_storage_invalid")
        } finally {
            bytes.fill(0)
        }
    }

    // Writes value into file exactly once: CREATE_NEW makes the open throw if the file already
    // exists, so an existing pending or decision entry is never overwritten.
    private fun reserve(file: File, value: Map<String, Any?>) {
        creditRequire(check(), "generalization_demo_identity_changed")
        safe(file)
        val grandparent = root.parentFile?.parentFile ?: throw CreditIssue("generalization_demo_storage_invalid")
        creditRequire(
            root.parentFile!!.isDirectory && grandparent.isDirectory &&
                !Files.isSymbolicLink(root.parentFile!!.toPath()) &&
                !Files.isSymbolicLink(grandparent.toPath()),
            "generalization_demo_storage_invalid"
        )
        // Syncing the ancestor directories first makes their entries durable before the new file
        // is added under root.
        syncDirectory(grandparent)
        syncDirectory(root.parentFile!!)
        syncDirectory(root)
        val bytes = SceneProtocolCanonical.encode(value).toByteArray(Charsets.UTF_8)
        creditRequire(
            bytes.size <= 16384,
            "generalization_demo_storage_invalid"
        )
        try {
            FileChannel.open(
                file.toPath(),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // A single write call may leave bytes in the buffer, hence the loop. force(true)
                // flushes data and metadata before the directory sync records the new entry.
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
            syncDirectory(root)
            afterWrite()
            // Reads the file back through the same validating reader and requires its canonical
            // encoding to equal that of the value that was meant to be written.
            creditRequire(
                SceneProtocolCanonical.encode(read(file)) == SceneProtocolCanonical.encode(value),
                "generalization_demo_storage_invalid"
            )
            creditRequire(check(), "generalization_demo_identity_changed")
        } finally {
            bytes.fill(0)
        }
    }

    // An in-process striped lock guards the cross-process file lock on the journal directory.
    private fun <T> withAllocationLock(action: () -> T): T {
        // Masking with Int.MAX_VALUE clears the sign bit, so the index is never negative: a hash
        // of -1 becomes 2147483647 and selects stripe 63, while a hash of 130 selects stripe 2.
        // Different roots can land on the same stripe and then turn each other away as busy.
        val intraProcess = allocationLocks[
            (root.canonicalPath.hashCode() and Int.MAX_VALUE) % allocationLocks.size
        ]
        // Fails at once instead of waiting. The lock is reentrant, so the same thread can pass
        // here again, but the file tryLock below then throws OverlappingFileLockException, which
        // is also reported as busy.
        creditRequire(intraProcess.tryLock(), "generalization_allocation_busy")
        try {
            val file = File(root, ".generation.lock")
            safe(file)
            return FileChannel.open(
                file.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE
            ).use { channel ->
                val lock = try {
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                }
                creditRequire(lock != null, "generalization_allocation_busy")
                try {
                    // This return exits withAllocationLock directly. The finally blocks still
                    // release the file lock, close the channel and unlock the stripe, in that
                    // order.
                    return action()
                } finally {
                    lock?.release()
                }
            }
        } finally {
            intraProcess.unlock()
        }
    }

    // persist receives the pending-file write as a callback, so a caller can wrap that write in
    // its own step. after then runs while both locks are still held, and its result is returned.
    private fun <T> allocate(
        original: CustomerGeneralizationOriginal,
        persist: ((() -> Unit) -> Unit),
        after: () -> T
    ): T = withAllocationLock {
        original.validate()
        creditRequire(
            operationId == null || operationId == original.requestId,
            "generalization_demo_original_changed"
        )
        val archivedEntries =
            CustomerGeneralizationJournals(root, check, syncDirectory).all()
        // An archived entry counts as unverified when verifiedArchived holds no equal original
        // under its requestId.
        val unverified = archivedEntries.count { verifiedArchived[it.first.requestId] != it.first }
        // A null expectation skips the check. Otherwise the requestId-to-original map of the
        // archive must equal it exactly, so an added, removed or changed archive fails.
        creditRequire(
            expectedOriginals?.let { expected ->
                archivedEntries.associate { entry ->
                    entry.first.requestId to entry.first
                } == expected
            } ?: true,
            "generalization_archive_collection_changed"
        )
        creditRequire(
            expectedDecisions?.let { expected ->
                archivedEntries.associate { entry ->
                    entry.first.requestId to entry.second.decisionSnapshot(entry.first)
                } == expected
            } ?: true,
            "generalization_archive_collection_changed"
        )
        // All of these limits report one error: at most 1000 verified ids, fewer than 100
        // unverified archives, no archived entry with this requestId, and neither journal file
        // present yet.
        creditRequire(
            verifiedArchived.size <= 1000 &&
                unverified < 100 &&
                archivedEntries.none { it.first.requestId == original.requestId } &&
                read(pending) == null && read(decision) == null,
            "generalization_demo_original_exists"
        )
        persist { reserve(pending, original.fields()) }
        after()
    }

    fun reserve(original: CustomerGeneralizationOriginal) {
        // The persist passed here runs the write immediately, and after does nothing.
        allocate(original, persist = { it() }, after = {})
    }

    fun <T> reserveThen(
        original: CustomerGeneralizationOriginal,
        persist: ((() -> Unit) -> Unit),
        after: () -> T
    ): T = allocate(original, persist, after)

    // Returns null when no pending file exists. Otherwise it returns the stored original, which
    // must belong to operationId when one was given.
    fun load(): CustomerGeneralizationOriginal? =
        read(pending)?.let {
            GeneralizationCustomerModels.original(it).also { original ->
                creditRequire(
                    operationId == null || operationId == original.requestId,
                    "generalization_demo_original_changed"
                )
            }
        }

    // Accepted only while the pending original equals the given one and no decision is stored.
    // Confirm and cancel therefore exclude each other, and each can be written once.
    fun reserveConfirmation(
        original: CustomerGeneralizationOriginal,
        confirmationHash: String
    ) = withAllocationLock {
        original.validate()
        CreditRedemptionModels.hash(confirmationHash)
        creditRequire(
            load() == original && read(decision) == null,
            "generalization_demo_confirmation_exists"
        )
        reserve(
            decision,
            mapOf(
                "version" to 1,
                "requestId" to original.requestId,
                "scopeId" to original.scopeId,
                "requestHash" to original.requestHash,
                "kind" to "confirm",
                "confirmationHash" to confirmationHash
            )
        )
    }

    // Returns the stored decision map after checking it against original, or null when there is
    // none. Every public decision query goes through here, so a malformed or mismatched decision
    // file makes them all throw.
    private fun terminalDecision(original: CustomerGeneralizationOriginal) =
        run {
            creditRequire(load() == original, "generalization_demo_original_changed")
            read(decision)?.also {
                // The key set must match exactly, so extra or missing fields are rejected. The
                // decision must also repeat the original's requestId, scopeId and requestHash.
                creditRequire(
                    it.keys ==
                        setOf(
                            "version",
                            "requestId",
                            "scopeId",
                            "requestHash",
                            "kind",
                            "confirmationHash"
                        ) &&
                        it["version"] == 1L &&
                        it["requestId"] == original.requestId &&
                        it["scopeId"] == original.scopeId &&
                        it["requestHash"] == original.requestHash &&
                        it["kind"] in setOf("confirm", "cancel"),
                    "generalization_demo_storage_invalid"
                )
                // A confirm must carry a string hash that passes CreditRedemptionModels.hash,
                // while a cancel must store confirmationHash as null.
                if (it["kind"] == "confirm") {
                    val hash = it["confirmationHash"]
                    creditRequire(hash is String, "generalization_demo_storage_invalid")
                    CreditRedemptionModels.hash(hash as String)
                } else {
                    creditRequire(
                        it["confirmationHash"] == null,
                        "generalization_demo_storage_invalid"
                    )
                }
            }
        }

    // Null when no decision exists. allocate compares these digests with expectedDecisions.
    fun decisionSnapshot(original: CustomerGeneralizationOriginal): String? =
        terminalDecision(original)?.let(GeneralizationCustomerModels::digest)

    fun confirmationHash(original: CustomerGeneralizationOriginal): String? =
        terminalDecision(original)?.get("confirmationHash") as? String

    fun hasTerminalDecision(original: CustomerGeneralizationOriginal): Boolean =
        terminalDecision(original) != null

    // Mirrors reserveConfirmation with kind cancel and a null hash. It fails if any decision, a
    // confirm included, is already stored.
    fun reserveCancellation(original: CustomerGeneralizationOriginal) = withAllocationLock {
        original.validate()
        creditRequire(
            load() == original && read(decision) == null,
            "generalization_cancel_already_requested"
        )
        reserve(
            decision,
            mapOf(
                "version" to 1,
                "requestId" to original.requestId,
                "scopeId" to original.scopeId,
                "requestHash" to original.requestHash,
                "kind" to "cancel",
                "confirmationHash" to null
            )
        )
    }

    // True only for a stored cancel. It is false both for a confirm and for no decision.
    fun cancellationPending(original: CustomerGeneralizationOriginal): Boolean =
        terminalDecision(original)?.get("kind") == "cancel"

    companion object {
        /**
         * The 64 stripes are shared by every journal instance in the process.
         */
        private val allocationLocks = Array(64) { ReentrantLock() }
        private val generationName = Regex(
            "generation-[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.pending"
        )
    }
}
