/*
 * Keeps a write-once journal for one demo generalization original and its later confirmation, as
 * two small files under a root directory. The files are named after the operation id, or use fixed
 * names when there is no id. The public reserve writes the original first, reserveConfirmation
 * then requires that stored original to match before writing the confirmation, and
 * confirmationHash reads the confirmation back against the original. Every write creates a new
 * file, forces it to disk, re-reads it and compares canonical encodings, and calls the check
 * callback both before and after.
 */
package com.dorvinix.live

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * check must return true before and after every write; afterWrite runs between the forced write
 * and the read-back, so whatever it does is covered by the verification.
 */
class DemoGeneralizationJournal internal constructor(
    private val root: File,
    private val check: () -> Boolean,
    private val afterWrite: () -> Unit = {},
    private val operationId: String? = null
) {
    // With operationId "a1" the files are generation-a1.pending and confirmation-a1.pending; with
    // null the fixed names are used, which DemoGeneralizationJournals loads as the legacy journal.
    private val pending = File(
        root,
        if (operationId == null) "generation.pending"
        else "generation-$operationId.pending"
    )

    private val confirmed = File(
        root,
        if (operationId == null) "confirmation.pending"
        else "confirmation-$operationId.pending"
    )

    init {
        // A non-null operationId goes through CreditRedemptionModels.id before any file is read or
        // written.
        operationId?.let(CreditRedemptionModels::id)
        // The root must not be a symbolic link and must already be a directory or be created here.
        creditRequire(
            !Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.mkdirs()),
            "generalization_demo_storage_invalid"
        )
    }

    // Requires that neither root nor f is a symbolic link and that f's canonical parent is exactly
    // the canonical root.
    private fun safe(f: File) {
        creditRequire(
            !Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(f.toPath()) && f.canonicalFile.parentFile == root.canonicalFile,
            "generalization_demo_storage_invalid"
        )
    }

    private fun read(f: File): Map<String, Any?>? {
        safe(f)
        // A missing file means nothing is reserved yet and yields null instead of failing.
        if (!Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
        val attrs = Files.readAttributes(f.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        // Only regular files of 1 to 16,384 bytes pass, so an empty file is rejected rather than
        // treated as absent.
        creditRequire(attrs.isRegularFile && !attrs.isSymbolicLink && attrs.size() in 1..16_384, "generalization_demo_storage_invalid")
        val bytes = Files.readAllBytes(f.toPath())
        // A byte count that differs from the attribute size means the file changed length between
        // the two reads.
        creditRequire(bytes.size.toLong() == attrs.size(), "generalization_demo_storage_invalid")
        return GeneralizationDemoModels.parse(bytes)
    }

    private fun reserve(f: File, value: Map<String, Any>) {
        creditRequire(check(), "generalization_demo_identity_changed")
        safe(f)
        val bytes = SceneProtocolCanonical.encode(value).toByteArray(Charsets.UTF_8)
        // The same 16,384-byte limit as read, so every record written here can be read back.
        creditRequire(bytes.size <= 16_384, "generalization_demo_storage_invalid")
        // The serialized copy is wiped once the write has been verified or has failed.
        try {
            // CREATE_NEW makes the open fail if the file already exists, so an existing record is
            // not overwritten, and force(true) flushes data and metadata before the read-back.
            FileChannel.open(f.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use {
                val src = ByteBuffer.wrap(bytes)
                // A channel write may take only part of the buffer, so it loops until nothing
                // remains.
                while (src.hasRemaining()) it.write(src)
                it.force(true)
            }
            afterWrite()
            // Both sides are encoded canonically, so a record that parses back with any difference
            // fails here.
            creditRequire(
                SceneProtocolCanonical.encode(read(f)) == SceneProtocolCanonical.encode(value),
                "generalization_demo_storage_invalid"
            )
            creditRequire(check(), "generalization_demo_identity_changed")
        } finally {
            bytes.fill(0)
        }
    }

    fun reserve(original: DemoGeneralizationOriginal) {
        original.validate()
        // A journal bound to an operation id accepts only the original with that requestId.
        creditRequire(operationId == null || operationId == original.requestId, "generalization_demo_original_changed")
        // Either file already present blocks a new reservation.
        creditRequire(
            read(pending) == null && read(confirmed) == null,
            "generalization_demo_original_exists"
        )
        reserve(pending, original.fields())
    }

    fun load(): DemoGeneralizationOriginal? =
        read(pending)?.let(GeneralizationDemoModels::original)?.also {
            creditRequire(operationId == null || operationId == it.requestId, "generalization_demo_original_changed")
        }

    fun reserveConfirmation(original: DemoGeneralizationOriginal, confirmationHash: String) {
        original.validate()
        CreditRedemptionModels.hash(confirmationHash)
        // The stored original must equal the given one in all nine fields, by data class equality,
        // and no confirmation may exist yet.
        creditRequire(
            load() == original && read(confirmed) == null,
            "generalization_demo_confirmation_exists"
        )
        reserve(
            confirmed,
            mapOf(
                "version" to 1,
                "requestId" to original.requestId,
                "scopeId" to original.scopeId,
                "requestHash" to original.requestHash,
                "sourceHash" to original.sourceHash,
                "confirmationHash" to confirmationHash
            )
        )
    }

    fun confirmationHash(original: DemoGeneralizationOriginal): String? {
        creditRequire(load() == original, "generalization_demo_original_changed")
        val value = read(confirmed) ?: return null
        // The record must have exactly these six keys, version 1L, and the same four identifying
        // fields as original; an extra or missing key is rejected.
        creditRequire(
            value.keys == setOf("version", "requestId", "scopeId", "requestHash", "sourceHash", "confirmationHash") && value["version"] == 1L && value["requestId"] == original.requestId && value["scopeId"] == original.scopeId && value["requestHash"] == original.requestHash && value["sourceHash"] == original.sourceHash,
            "generalization_demo_storage_invalid"
        )
        val stored = value["confirmationHash"]
        creditRequire(stored is String, "generalization_demo_storage_invalid")
        // The stored hash goes through CreditRedemptionModels.hash again before it is returned.
        return (stored as String).also(CreditRedemptionModels::hash)
    }
}
