/*
 * Keeps a durable journal in one directory with two files: a pending file holding a product-draft
 * original, and a decision file that records a later confirm or cancel for it. When an operation
 * id is given, both file names include it. Every write goes through reserve, which creates the
 * file exclusively, forces it and its directories to disk, reads it back and rechecks the identity
 * callback. Allocating a pending file and recording a decision both run under an in-process
 * striped lock plus a cross-process file lock. A decision can only be recorded while the pending
 * original is present and equal to the caller's.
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
 * The check callback is evaluated before and after every write, and a false result fails with
 * product_draft_identity_changed. When expectedOriginals or expectedDecisions is non-null,
 * allocation fails unless the journal collection under root matches it exactly.
 */
internal class ProductDraftJournal(
    private val root: File,
    private val check: () -> Boolean,
    private val afterWrite: () -> Unit = {},
    private val operationId: String? = null,
    private val syncDirectory: (File) -> Unit = CustomerJournalDirectorySync::force,
    private val verifiedArchived: Map<String, ProductDraftOriginal> = emptyMap(),
    private val expectedOriginals: Map<String, ProductDraftOriginal>? = null,
    private val expectedDecisions: Map<String, String?>? = null
) {
    private val pending = File(
        root,
        if (operationId == null) "product-draft.pending" else "product-draft-$operationId.pending"
    )
    private val decision = File(
        root,
        if (operationId == null) "decision.pending" else "decision-$operationId.pending"
    )

    // Root must sit at least two levels below a grandparent directory that already exists. None of
    // the three levels may be a symlink, and root is created if it is missing.
    init {
        operationId?.let(CreditRedemptionModels::id)
        val parent = root.parentFile ?: throw CreditIssue("product_draft_storage_invalid")
        val grandparent = parent.parentFile ?: throw CreditIssue("product_draft_storage_invalid")
        creditRequire(
            grandparent.isDirectory && !Files.isSymbolicLink(grandparent.toPath()) &&
                !Files.isSymbolicLink(parent.toPath()) && !Files.isSymbolicLink(root.toPath()) &&
                (root.isDirectory || root.mkdirs()),
            "product_draft_storage_invalid"
        )
    }

    // Comparing canonical parents rejects any name that resolves outside root, for example one
    // containing "..", as well as a root or file that is itself a symlink.
    private fun safe(file: File) {
        creditRequire(
            !Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(file.toPath()) &&
                file.canonicalFile.parentFile == root.canonicalFile,
            "product_draft_storage_invalid"
        )
    }

    // Returns null only when the file is absent. A file that is present must be a regular file of
    // 1 to 16,384 bytes, so an empty file fails rather than reading as missing.
    private fun read(file: File): Map<String, Any?>? {
        safe(file)
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
        val attributes = Files.readAttributes(
            file.toPath(),
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS
        )
        creditRequire(
            attributes.isRegularFile && !attributes.isSymbolicLink && attributes.size() in 1..16_384,
            "product_draft_storage_invalid"
        )
        val bytes = Files.readAllBytes(file.toPath())
        // A byte count that differs from the size read earlier means the file changed between the
        // stat and the read.
        creditRequire(bytes.size.toLong() == attributes.size(), "product_draft_storage_invalid")
        try {
            return try {
                ProductDraftModels.parse(bytes)
            } catch (_: Exception) {
                throw CreditIssue("product_draft_storage_invalid")
            }
        } finally {
            bytes.fill(0)
        }
    }

    // The write happens only while the identity check holds at both ends, and it succeeds only if
    // the stored bytes read back to the same canonical form as the value.
    private fun reserve(file: File, value: Map<String, Any?>) {
        creditRequire(check(), "product_draft_identity_changed")
        safe(file)
        val parent = root.parentFile ?: throw CreditIssue("product_draft_storage_invalid")
        val grandparent = parent.parentFile ?: throw CreditIssue("product_draft_storage_invalid")
        creditRequire(
            parent.isDirectory && grandparent.isDirectory &&
                !Files.isSymbolicLink(parent.toPath()) &&
                !Files.isSymbolicLink(grandparent.toPath()),
            "product_draft_storage_invalid"
        )
        // The ancestor directories are forced from the top down before the write, so the path
        // leading to the new file is durable.
        syncDirectory(grandparent)
        syncDirectory(parent)
        syncDirectory(root)
        val bytes = SceneProtocolCanonical.encode(value).toByteArray()
        creditRequire(bytes.size <= 16_384, "product_draft_storage_invalid")
        try {
            // CREATE_NEW makes the open fail if the file already exists, so a reservation is never
            // overwritten.
            FileChannel.open(
                file.toPath(),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
            ).use { channel ->
                val source = ByteBuffer.wrap(bytes)
                // A channel write may store fewer bytes than remain, so it loops until the buffer
                // is drained.
                while (source.hasRemaining()) channel.write(source)
                channel.force(true)
            }
            // Forcing root after the file persists the new directory entry, not only the file
            // contents.
            syncDirectory(root)
            afterWrite()
            creditRequire(
                SceneProtocolCanonical.encode(read(file)) == SceneProtocolCanonical.encode(value),
                "product_draft_storage_invalid"
            )
            creditRequire(check(), "product_draft_identity_changed")
        } finally {
            bytes.fill(0)
        }
    }

    // Guards allocation both within this process (striped locks) and across processes (lock file).
    private fun <T> withAllocationLock(action: () -> T): T {
        // Masking clears the sign bit so the stripe index is never negative. For example, a
        // hashCode of -5 becomes 2147483643, which maps to stripe 59.
        val hash = root.canonicalPath.hashCode() and Int.MAX_VALUE
        val local = allocationLocks[hash % allocationLocks.size]
        // Both locks use tryLock, so a busy root fails immediately with
        // product_draft_allocation_busy instead of waiting.
        creditRequire(local.tryLock(), "product_draft_allocation_busy")
        try {
            val lockFile = File(root, ".product-draft.lock")
            safe(lockFile)
            FileChannel.open(
                lockFile.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE
            ).use { channel ->
                val fileLock = try {
                    // tryLock returns null when another process holds the lock, and throws
                    // OverlappingFileLockException when this JVM already holds it through another
                    // channel. Both cases fail the same way.
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                }
                creditRequire(fileLock != null, "product_draft_allocation_busy")
                return try {
                    action()
                } finally {
                    fileLock?.release()
                }
            }
        } finally {
            local.unlock()
        }
    }

    // Under the lock, it checks the original and the whole collection, then lets the caller wrap
    // the write through persist, then runs after. The caller's result is returned.
    private fun <T> allocate(
        original: ProductDraftOriginal,
        persist: (() -> Unit) -> Unit,
        after: () -> T
    ): T = withAllocationLock {
        original.validate()
        creditRequire(
            operationId == null || operationId == original.requestId,
            "product_draft_original_changed"
        )
        // An entry counts toward the limit unless verifiedArchived holds an equal original under
        // the same requestId.
        val currentEntries = ProductDraftJournals(root, check, syncDirectory).all()
        val currentCount = currentEntries.count {
            verifiedArchived[it.first.requestId] != it.first
        }
        creditRequire(expectedOriginals == null || currentEntries.associate {
            it.first.requestId to it.first
        } == expectedOriginals, "product_draft_collection_changed")
        creditRequire(expectedDecisions == null || currentEntries.associate {
            it.first.requestId to it.second.decisionSnapshot(it.first)
        } == expectedDecisions, "product_draft_collection_changed")
        // For example, with 100 entries of which 3 are verified archives, the count is 97 and
        // allocation may proceed. With 1,001 archived entries, it fails regardless of the count.
        val capacity = verifiedArchived.size <= 1_000 && currentCount < 100
        creditRequire(
            capacity && currentEntries.none { it.first.requestId == original.requestId } &&
                read(pending) == null && read(decision) == null,
            "product_draft_original_exists"
        )
        // If persist never invokes its argument, no pending file is written, but after still runs.
        persist { reserve(pending, original.fields()) }
        after()
    }

    // Writes the pending file directly, with nothing run around it or afterward.
    fun reserve(original: ProductDraftOriginal) {
        allocate(original, persist = { it() }, after = { })
    }

    fun <T> reserveThen(
        original: ProductDraftOriginal,
        persist: (() -> Unit) -> Unit,
        after: () -> T
    ): T = allocate(original, persist, after)

    // With an operation id, a stored original for another request fails instead of loading.
    fun load(): ProductDraftOriginal? = read(pending)?.let {
        ProductDraftModels.original(it).also { original ->
            creditRequire(
                operationId == null || operationId == original.requestId,
                "product_draft_original_changed"
            )
        }
    }

    // Recording a confirmation needs the stored pending original to equal this one and no decision
    // file yet, so a second confirm or a confirm after a cancel fails.
    fun reserveConfirmation(original: ProductDraftOriginal, confirmationHash: String) {
        withAllocationLock {
            original.validate()
            CreditRedemptionModels.hash(confirmationHash)
            val pendingNow = load()
            creditRequire(
                pendingNow == original && read(decision) == null,
                "product_draft_confirmation_exists"
            )
            reserve(decision, mapOf(
                "version" to 1,
                "requestId" to original.requestId,
                "scopeId" to original.scopeId,
                "requestHash" to original.requestHash,
                "kind" to "confirm",
                "confirmationHash" to confirmationHash
            ))
        }
    }

    // Returns null when no decision exists, but still requires the pending original to match. The
    // parsed version is compared as 1L, the numeric type the parser yields for the stored 1.
    private fun terminalDecision(original: ProductDraftOriginal): Map<String, Any?>? {
        val pendingNow = load()
        creditRequire(pendingNow == original, "product_draft_original_changed")
        val value = read(decision) ?: return null
        creditRequire(
            value.keys == setOf(
                "version",
                "requestId",
                "scopeId",
                "requestHash",
                "kind",
                "confirmationHash"
            ) &&
                value["version"] == 1L &&
                value["requestId"] == original.requestId &&
                value["scopeId"] == original.scopeId &&
                value["requestHash"] == original.requestHash &&
                value["kind"] in setOf("confirm", "cancel"),
            "product_draft_storage_invalid"
        )
        // A confirm must carry a valid hash string, while a cancel must store a null hash.
        if (value["kind"] == "confirm") {
            val hash = value["confirmationHash"]
            creditRequire(hash is String, "product_draft_storage_invalid")
            CreditRedemptionModels.hash(hash as String)
        } else {
            creditRequire(value["confirmationHash"] == null, "product_draft_storage_invalid")
        }
        return value
    }

    // Digests the validated decision map, giving allocate a value to compare against
    // expectedDecisions.
    fun decisionSnapshot(original: ProductDraftOriginal): String? =
        terminalDecision(original)?.let(ProductDraftModels::digest)

    fun confirmationHash(original: ProductDraftOriginal): String? =
        terminalDecision(original)?.get("confirmationHash") as? String

    fun hasTerminalDecision(original: ProductDraftOriginal): Boolean =
        terminalDecision(original) != null

    // Works like reserveConfirmation but records kind cancel with a null hash, so it fails once
    // any decision exists.
    fun reserveCancellation(original: ProductDraftOriginal) {
        withAllocationLock {
            original.validate()
            val pendingNow = load()
            creditRequire(
                pendingNow == original && read(decision) == null,
                "product_draft_cancel_already_requested"
            )
            reserve(decision, mapOf(
                "version" to 1,
                "requestId" to original.requestId,
                "scopeId" to original.scopeId,
                "requestHash" to original.requestHash,
                "kind" to "cancel",
                "confirmationHash" to null
            ))
        }
    }

    // This is false when no decision exists or when the decision is a confirm.
    fun cancellationPending(original: ProductDraftOriginal): Boolean =
        terminalDecision(original)?.get("kind") == "cancel"

    companion object {
        /**
         * The 64 stripes are shared by every instance in the process, so distinct roots whose
         * hashes collide also block each other.
         */
        private val allocationLocks = Array(64) { ReentrantLock() }
        private val generationName = Regex(
            "product-draft-[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.pending"
        )
    }
}
