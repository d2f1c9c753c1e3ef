/*
 * Keeps one tenant instance's credit redemption records as a single encrypted, versioned binary
 * file in a shared directory, with a pending file used for atomic replacement. Every public
 * operation locks a Gate shared by all journals whose root has the same canonical path. It then
 * lists the directory through scan, reads the pending or main file through decode, and writes
 * changes through write: serialize, seal, write the pending file, sync, replace, and read back.
 * Between steps the caller's check callback is polled. Handles that fail to close are parked on
 * the Gate, and each operation on that directory is refused until retryClose clears them.
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

internal class CreditInstanceJournal @JvmOverloads constructor(
    private val root: File,
    val endpointHash: String,
    val tenantId: String,
    val tenantInstanceId: String,
    private val crypto: CreditJournalCrypto,
    private val io: CreditInstanceIO = CreditInstanceIO()
) {
    /**
     * The scope string appears in the file names, the additional authenticated data, and the
     * header that decode checks. A file therefore cannot be read under a different endpoint,
     * tenant or instance.
     */
    val scope = CreditInstanceModels.scope(endpointHash, tenantId, tenantInstanceId)
    private val aad = "kirin-credit-instance-v2:$scope"
    /**
     * Only the first 32 characters of endpointHash go into the prefix. scan uses this prefix to
     * tell this endpoint's other instances apart from unrelated version-two files.
     */
    private val prefix = "ci2_${endpointHash.take(32)}_"
    private val file = File(root, "$prefix$scope.bin")
    /**
     * When the pending file exists, snapshot reads it in place of the main file, and write refuses
     * to start.
     */
    private val temp = File(root, "$prefix$scope.pending")
    /**
     * Assigned in init from the shared locks map. It serves both as the monitor for synchronized
     * and as the holder of parked handles.
     */
    private val gate: Gate

    /**
     * canonicalFile resolves links and relative parts, so two different spellings of the same
     * directory compare equal. It can throw IOException.
     */
    internal fun sharesStorageWith(other: CreditInstanceJournal): Boolean =
        root.canonicalFile == other.root.canonicalFile

    @Throws(IOException::class)
    internal fun ownsRoot(directory: File): Boolean =
        root.canonicalFile == directory.canonicalFile

    /**
     * The callback is asked again before and after each slow step. A false answer fails with
     * credit_cancelled.
     */
    private fun current(check: () -> Boolean) = creditRequire(check(), "credit_cancelled")

    init {
        // The root must not be a symbolic link. If it is missing, it is created.
        creditRequire(!Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.mkdirs()), "credit_journal_path")
        // One gate per canonical directory, shared by every journal stored there.
        gate = locks.computeIfAbsent(root.canonicalPath) { Gate() }
        // Both derived names are checked once at construction, so a scope containing path
        // separators fails early.
        safe(file)
        safe(temp)
    }

    /**
     * The canonical parent must be exactly the canonical root. This rejects names that resolve
     * outside the directory, as well as links at either level.
     */
    private fun safe(f: File) = creditRequire(
        !Files.isSymbolicLink(root.toPath()) &&
            !Files.isSymbolicLink(f.toPath()) &&
            f.canonicalFile.parentFile == root.canonicalFile,
        "credit_journal_path"
    )

    /**
     * One unclosed handle blocks reads and writes for every journal sharing this Gate.
     */
    private fun available() = creditRequire(gate.held.isEmpty(), "credit_journal_close_pending")
    /**
     * A handle whose close throws is kept in gate.held rather than dropped. The call then fails
     * with credit_journal_close_pending, so available() refuses later work until retryClose
     * succeeds.
     */
    private fun close(handle: Closeable) {
        try {
            handle.close()
        } catch (_: Exception) {
            gate.held += handle
            throw CreditIssue("credit_journal_close_pending")
        }
    }

    /**
     * Links are not followed, so a link or directory at the path fails with credit_journal_path
     * rather than being read. A missing file returns false, and other I/O errors become
     * credit_journal_unreadable.
     */
    private fun exists(f: File): Boolean {
        safe(f)
        return try {
            val attrs = Files.readAttributes(f.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            creditRequire(attrs.isRegularFile && !attrs.isSymbolicLink, "credit_journal_path")
            true
        } catch (_: NoSuchFileException) {
            false
        } catch (e: CreditIssue) {
            throw e
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_unreadable")
        }
    }

    /**
     * Every entry in root must be a regular file whose name matches one of the two patterns, or
     * the scan fails. Legacy names set one flag. A version-two name with this prefix, other than
     * this journal's own two files, marks a foreign instance. Version-two names from other
     * endpoint prefixes are allowed and ignored.
     */
    private fun scan(): CreditInstanceLocalGate {
        available()
        val stream = try {
            io.entries(root)
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_gate_unavailable")
        }
        var legacyFound = false
        var foreign = false
        var count = 0
        try {
            for (path in stream) {
                // The listing is capped at 256 entries. The 257th entry fails the scan.
                creditRequire(++count <= 256, "credit_journal_gate_unavailable")
                val entry = path.toFile()
                safe(entry)
                val attrs = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                creditRequire(attrs.isRegularFile && !attrs.isSymbolicLink, "credit_journal_gate_unavailable")
                when {
                    legacy.matches(entry.name) -> legacyFound = true
                    // Another instance's journal under the same endpoint prefix.
                    versionTwo.matches(entry.name) ->
                        foreign = foreign || (entry.name.startsWith(prefix) && entry.name != file.name && entry.name != temp.name)
                    else -> throw CreditIssue("credit_journal_gate_unavailable")
                }
            }
        } catch (e: CreditIssue) {
            throw e
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_gate_unavailable")
        } finally {
            // If closing the listing throws, the close-pending failure raised here replaces any
            // exception from the loop.
            close(stream)
        }
        return CreditInstanceLocalGate(legacyFound, foreign)
    }

    fun closePending(): Boolean = synchronized(gate) { gate.held.isNotEmpty() }

    /**
     * Works on a copy of the list so that handles can be removed while iterating. A handle that
     * still fails to close is kept silently. The result is true only when no parked handles
     * remain.
     */
    fun retryClose(check: () -> Boolean): Boolean = synchronized(gate) {
        current(check)
        for (resource in gate.held.toList()) {
            try {
                resource.close()
                gate.held -= resource
            } catch (_: Exception) {
            }
        }
        current(check)
        gate.held.none()
    }

    /**
     * Enforces at most 32 records, each belonging to this journal's scope. No two records may
     * share a requestId or a codeHash.
     */
    private fun validate(records: List<CreditInstanceRecord>) {
        creditRequire(records.size <= 32, "credit_journal_full")
        records.forEach {
            CreditInstanceModels.validate(it)
            creditRequire(
                it.endpointHash == endpointHash &&
                    it.tenantId == tenantId &&
                    it.tenantInstanceId == tenantInstanceId,
                "credit_journal_scope"
            )
        }
        creditRequire(records.map { it.requestId }.toSet().size == records.size, "credit_journal_invalid")
        creditRequire(records.map { it.codeHash }.toSet().size == records.size, "credit_journal_invalid")
    }

    /**
     * At most 65536 encrypted bytes are accepted. The read limit is 65537 minus what has been
     * buffered, so an oversized file gets exactly one extra byte through and fails the size check.
     * For example, after 65536 bytes the limit is 1, and reading that byte fails.
     */
    private fun decode(f: File): List<CreditInstanceRecord> {
        available()
        safe(f)
        creditRequire(exists(f), "credit_journal_unreadable")
        val input = try {
            io.openRead(f)
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_unreadable")
        }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        try {
            while (true) {
                val limit = minOf(buffer.size, 65537 - out.size())
                val read = input.read(buffer, 0, limit)
                if (read < 0) break
                // A zero-byte read before end of stream is rejected rather than retried, so the
                // loop cannot spin forever.
                creditRequire(read > 0, "credit_journal_invalid")
                out.write(buffer, 0, read)
                creditRequire(out.size() <= 65536, "credit_journal_invalid")
            }
        } catch (e: CreditIssue) {
            throw e
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_unreadable")
        } finally {
            // Wipes the read buffer whether or not reading succeeded.
            buffer.fill(0)
            close(input)
        }
        val encrypted = out.toByteArray()
        // The same aad that sealed the file is required to open it, and any failure is reported as
        // unreadable.
        val plain = try { crypto.open(aad, encrypted) } catch (_: Exception) { throw CreditIssue("credit_journal_unreadable") }
        return try {
            DataInputStream(ByteArrayInputStream(plain)).use { dis ->
                // Versions 2 and 3 are readable; only version 3 carries the settlement fields.
                val version = dis.readInt()
                creditRequire(version in 2..3, "credit_journal_scope")
                creditRequire(
                    dis.readUTF() == scope && dis.readUTF() == endpointHash &&
                        dis.readUTF() == tenantId && dis.readUTF() == tenantInstanceId,
                    "credit_journal_scope"
                )
                // The count is bounded before List allocates, so a corrupt count cannot request a
                // huge list.
                val count = dis.readInt()
                creditRequire(count in 0..32, "credit_journal_invalid")
                val decoded = List(count) {
                    val requestId = dis.readUTF()
                    val originNamespace = dis.readUTF()
                    val originEpoch = dis.readUTF()
                    val originCredentialId = dis.readUTF()
                    val codeHash = dis.readUTF()
                    // A true flag means four receipt fields follow, in the order write emits them.
                    val receipt = if (dis.readBoolean()) {
                        CreditInstanceReceipt(
                            tenantInstanceId,
                            CreditRedemptionReceipt(requestId, tenantId, dis.readUTF(), dis.readUTF(), dis.readLong(), dis.readUTF())
                        )
                    } else null
                    // Kotlin evaluates these arguments in the order written, so the three
                    // version-3 fields are read as flag, flag, then optional string. This matches
                    // write. A version-2 record reads none of them and gets null, false and null.
                    CreditInstanceRecord(
                        requestId = requestId,
                        tenantId = tenantId,
                        tenantInstanceId = tenantInstanceId,
                        endpointHash = endpointHash,
                        originNamespace = originNamespace,
                        originEpoch = originEpoch,
                        originCredentialId = originCredentialId,
                        codeHash = codeHash,
                        receipt = receipt,
                        redemptionVersion = if (version == 3 && dis.readBoolean()) 3 else null,
                        cancelled = if (version == 3) dis.readBoolean() else false,
                        verifiedCodeHash = if (version == 3 && dis.readBoolean()) dis.readUTF() else null
                    )
                }
                // Any byte left after the last record means the file is malformed.
                creditRequire(dis.read() == -1, "credit_journal_invalid")
                decoded.also(::validate)
            }
        } catch (e: CreditIssue) {
            throw e
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_unreadable")
        } finally {
            // The decrypted plaintext is wiped on every path, including failures.
            plain.fill(0)
        }
    }

    /**
     * scan runs first, so a bad directory entry blocks even reads. A pending file wins over the
     * main file and sets needsFinalize to true. With neither file present, the result is an empty
     * list.
     */
    private fun snapshot(): CreditInstanceSnapshot {
        val gate = scan()
        if (exists(temp)) return CreditInstanceSnapshot(decode(temp), true, gate)
        if (exists(file)) return CreditInstanceSnapshot(decode(file), false, gate)
        return CreditInstanceSnapshot(emptyList(), false, gate)
    }

    fun read(): CreditInstanceSnapshot = synchronized(gate) { snapshot() }

    fun fingerprint(code: CreditCode): String = synchronized(gate) {
        available()
        crypto.fingerprint(aad, code)
    }

    /**
     * Always writes format version 3, so any version-2 file is upgraded on its next write. The
     * result is first written to the pending file, synced, and then moved over the main file. The
     * main file is decoded again and must equal the input, or the call fails with
     * credit_journal_readback_failed.
     */
    private fun write(records: List<CreditInstanceRecord>, check: () -> Boolean) {
        current(check)
        available()
        safe(file)
        safe(temp)
        // A pending file left by an earlier write must be resolved by finalizeLocal before another
        // write is allowed.
        creditRequire(!exists(temp), "credit_journal_finalize_required")
        validate(records)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { dos ->
            dos.writeInt(3)
            dos.writeUTF(scope); dos.writeUTF(endpointHash); dos.writeUTF(tenantId); dos.writeUTF(tenantInstanceId)
            dos.writeInt(records.size)
            for (r in records) {
                dos.writeUTF(r.requestId); dos.writeUTF(r.originNamespace); dos.writeUTF(r.originEpoch)
                dos.writeUTF(r.originCredentialId); dos.writeUTF(r.codeHash)
                dos.writeBoolean(r.receipt != null)
                r.receipt?.value?.let {
                    dos.writeUTF(it.cardId); dos.writeUTF(it.unit); dos.writeLong(it.amount); dos.writeUTF(it.eventId)
                }
                // redemptionVersion is stored only as a yes-or-no flag for version 3, and decode
                // turns it back into 3 or null.
                dos.writeBoolean(r.redemptionVersion == 3)
                dos.writeBoolean(r.cancelled)
                dos.writeBoolean(r.verifiedCodeHash != null)
                r.verifiedCodeHash?.let(dos::writeUTF)
            }
        }
        val plain = out.toByteArray()
        // The plaintext is wiped even if sealing throws.
        val encrypted = try { crypto.seal(aad, plain) } finally { plain.fill(0) }
        // This cap matches decode's read limit, so anything written can be read back.
        creditRequire(encrypted.size <= 65536, "credit_journal_invalid")
        try {
            current(check)
            val stream = io.openWrite(temp)
            try {
                stream.write(encrypted)
                stream.sync()
            } catch (error: Exception) {
                // A failed write or sync removes the partial pending file before the error is
                // rethrown.
                io.delete(temp)
                throw error
            } finally {
                close(stream)
            }
            current(check)
            io.replace(temp, file)
            creditRequire(decode(file) == records, "credit_journal_readback_failed")
            current(check)
        } catch (e: CreditIssue) {
            throw e
        } catch (_: Exception) {
            // Any failure that is not already a CreditIssue, for example from io, is reported as
            // credit_journal_write_failed.
            throw CreditIssue("credit_journal_write_failed")
        } finally {
            encrypted.fill(0)
        }
    }

    /**
     * Adds a new record only when the directory holds no legacy or foreign-instance files and no
     * pending file exists. The record must share neither requestId nor codeHash with an existing
     * one. A journal holding 31 records accepts a 32nd, and one holding 32 fails with
     * credit_journal_full.
     */
    fun begin(record: CreditInstanceRecord, check: () -> Boolean) = synchronized(gate) {
        current(check)
        val snapshot = snapshot()
        creditRequire(!snapshot.gate.legacyPresent, "credit_legacy_records_blocked")
        creditRequire(!snapshot.gate.foreignInstancePresent, "credit_other_instance_records_blocked")
        creditRequire(!snapshot.needsFinalize, "credit_journal_finalize_required")
        creditRequire(
            snapshot.records.none { it.requestId == record.requestId || it.codeHash == record.codeHash },
            "credit_original_record_exists"
        )
        creditRequire(snapshot.records.size < 32, "credit_journal_full")
        write(snapshot.records + record, check)
    }

    /**
     * Applies only to non-version-3 records. The stored record must still equal the caller's copy
     * exactly, and the receipt must name this instance, tenant and request before it is attached.
     */
    fun confirm(original: CreditInstanceRecord, receipt: CreditInstanceReceipt, check: () -> Boolean) = synchronized(gate) {
        current(check)
        creditRequire(original.redemptionVersion == null, "credit_v3_verified_post_required")
        val snapshot = snapshot()
        creditRequire(!snapshot.needsFinalize, "credit_journal_finalize_required")
        val current = snapshot.records.singleOrNull { it.requestId == original.requestId }
        creditRequire(
            current == original &&
                receipt.tenantInstanceId == tenantInstanceId &&
                receipt.value.tenantId == tenantId &&
                receipt.value.requestId == original.requestId,
            "credit_original_record_changed"
        )
        write(snapshot.records.map { if (it == original) it.copy(receipt = receipt) else it }, check)
    }

    /**
     * Settles a version-3 record that has no receipt and is not cancelled. It records the
     * outcome's receipt, the cancelled flag and the verified hash. The combined record is
     * validated before writing, and the written copy is returned to the caller.
     */
    internal fun settleV3(
        original: CreditInstanceRecord,
        hash: String,
        outcome: CreditV3Outcome,
        check: () -> Boolean
    ): CreditInstanceRecord = synchronized(gate) {
        current(check)
        val snapshot = snapshot()
        creditRequire(!snapshot.needsFinalize, "credit_journal_finalize_required")
        creditRequire(
            original.redemptionVersion == 3 &&
                original.receipt == null &&
                !original.cancelled &&
                snapshot.records.singleOrNull { it.requestId == original.requestId } == original,
            "credit_original_record_changed"
        )
        val settled = original.copy(
            receipt = outcome.receipt,
            cancelled = outcome.cancelled,
            verifiedCodeHash = hash
        )
        CreditInstanceModels.validate(settled)
        write(snapshot.records.map { if (it == original) settled else it }, check)
        settled
    }

    /**
     * Only a settled version-3 record, meaning one with verifiedCodeHash set, can be removed. When
     * the last record goes, the empty file that write just produced is deleted.
     */
    internal fun removeSettledV3(original: CreditInstanceRecord, check: () -> Boolean) = synchronized(gate) {
        current(check)
        val snapshot = snapshot()
        creditRequire(
            !snapshot.needsFinalize &&
                original.redemptionVersion == 3 &&
                original.verifiedCodeHash != null &&
                snapshot.records.singleOrNull { it.requestId == original.requestId } == original,
            "credit_original_record_changed"
        )
        val updated = snapshot.records.filterNot { it.requestId == original.requestId }
        write(updated, check)
        if (updated.isEmpty()) {
            current(check)
            io.delete(file)
            current(check)
        }
    }

    /**
     * Completes an interrupted write by syncing the pending file, moving it into place, and
     * checking that the main file decodes to the same records. A journal left empty then has its
     * file deleted. The returned snapshot is taken afresh after these steps.
     */
    fun finalizeLocal(check: () -> Boolean): CreditInstanceSnapshot = synchronized(gate) {
        current(check)
        val paired = snapshot()
        if (paired.needsFinalize) {
            current(check)
            val writer = io.openSync(temp)
            try {
                writer.sync()
            } finally {
                close(writer)
            }
            current(check)
            io.replace(temp, file)
            creditRequire(decode(file) == paired.records, "credit_journal_readback_failed")
            current(check)
        }
        // Also covers the case with no pending file, where an existing main file holds zero
        // records.
        if (paired.records.isEmpty() && exists(file)) {
            current(check)
            io.delete(file)
            current(check)
        }
        snapshot()
    }

    /**
     * Removes a completed record that is not version 3, meaning one with a receipt and no
     * redemptionVersion. The file is deleted once the journal is empty.
     */
    fun removeCompleted(original: CreditInstanceRecord, check: () -> Boolean) = synchronized(gate) {
        current(check)
        val snapshot = snapshot()
        creditRequire(
            !snapshot.needsFinalize && original.redemptionVersion == null && original.receipt != null &&
                snapshot.records.singleOrNull { it.requestId == original.requestId } == original,
            "credit_original_record_changed"
        )
        val updated = snapshot.records.filterNot { it.requestId == original.requestId }
        write(updated, check)
        if (updated.isEmpty()) {
            current(check)
            io.delete(file)
            current(check)
        }
    }

    companion object {
        /**
         * Keyed by canonical root path. Shown code only adds entries and never removes them.
         */
        private val locks = ConcurrentHashMap<String, Gate>()
        private class Gate {
            val held = mutableListOf<Closeable>()
        }
        /**
         * Legacy names are 64 lowercase hex characters with a bin or pending suffix. Their
         * presence blocks begin.
         */
        private val legacy = Regex("[a-f0-9]{64}\\.(bin|pending)")
        /**
         * Version-two names combine a 32-character hex prefix with a 64-character hex name. This
         * journal's own files pass scan only if they fit this shape.
         */
        private val versionTwo = Regex("ci2_[a-f0-9]{32}_[a-f0-9]{64}\\.(bin|pending)")
    }
}
