/*
 * Keeps a sealed, per-binding journal of library write records in one directory, and moves each
 * record from prepared to dispatched. Every change is encoded in full, written to a pending file
 * and synced. The main file is then checked against the bytes it was based on before the pending
 * file replaces it and is read back. Each document stores its revision and the hash of the bytes
 * it replaced, so a pending file left by a failure can be checked as exactly one step ahead:
 * either one new undispatched record or one record newly dispatched. All public methods lock a
 * Gate shared by every instance on the same canonical root and re-run the caller's check around
 * the risky steps. Handles that fail to close are parked in that Gate and block all file access
 * until retryClose clears them.
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.util.concurrent.ConcurrentHashMap

/**
 * Instances built on the same root share one Gate, so locking is per directory, not per binding.
 */
internal class LibraryWriteJournal(
    private val root: File,
    private val binding: LibraryWriteBinding,
    private val crypto: CreditJournalCrypto,
    private val io: CreditInstanceIO = CreditInstanceIO()
) {
    private val aad = binding.aad
    /**
     * The stem is derived from a hash of the binding's aad, so each binding gets its own main and
     * pending file pair in root.
     */
    private val stem = "lw1_" + ServiceToolsModels.sha(aad.toByteArray(Charsets.US_ASCII))
    private val file = File(root, "$stem.bin")
    private val pending = File(root, "$stem.pending")
    private val gate: Gate
    /**
     * The root must be a real directory, created if missing, and not a symlink. The Gate is keyed
     * by canonical path, so two spellings of one directory still share a lock.
     */
    init { creditRequire(!Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.mkdirs()), "library_write_path_invalid"); gate = locks.computeIfAbsent(root.canonicalPath) { Gate() }; safe(file); safe(pending) }
    /**
     * Rejects a symlinked root or file, and any file whose canonical parent is not the canonical
     * root.
     */
    private fun safe(f: File) { creditRequire(!Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(f.toPath()) && f.canonicalFile.parentFile == root.canonicalFile, "library_write_path_invalid") }
    /**
     * A single parked handle blocks every read and write until retryClose empties the list.
     */
    private fun available() { creditRequire(gate.held.isEmpty(), "library_write_close_pending") }
    /**
     * A failed close parks the handle and raises close_pending; persist and recover pass that code
     * on instead of turning it into local_unknown.
     */
    private fun close(handle: Closeable) { try { handle.close() } catch (_: Exception) { gate.held.add(handle); throw CreditIssue("library_write_close_pending") } }
    private fun current(check: () -> Boolean) { creditRequire(check(), "library_write_identity_changed") }
    /**
     * A missing file gives false; a non-regular file or symlink fails as path_invalid; any other
     * error from the attribute lookup becomes unreadable.
     */
    private fun exists(f: File): Boolean { safe(f); return try { val attributes = io.attributes(f); creditRequire(attributes.isRegularFile && !attributes.isSymbolicLink, "library_write_path_invalid"); true } catch (_: NoSuchFileException) { false } catch (issue: CreditIssue) { throw issue } catch (_: Exception) { throw CreditIssue("library_write_unreadable") } }
    private fun sha(bytes: ByteArray) = ServiceToolsModels.sha(bytes)

    private fun validate(doc: Document) {
        // Format must match the records: 1 means at most 32 records and no targets, 2 means more
        // than 32 and no targets, 3 means at least one targeted record. For example, 33 untargeted
        // records are valid only as format 2.
        val sizeValid = doc.format in 1..3 && doc.records.size <= MAX_RECORDS && when (doc.format) {
            1 -> doc.records.size <= 32 && doc.records.all { it.targetId == null }
            2 -> doc.records.size > 32 && doc.records.all { it.targetId == null }
            else -> doc.records.any { it.targetId != null }
        }
        // Revision lies in 1 until 2^53. Revision 1 has no previous hash; every later one needs a
        // 64-character lowercase hex link.
        val chainValid = doc.revision in 1L until (1L shl 53) &&
            ((doc.revision == 1L && doc.previous == null) || (doc.revision > 1L && doc.previous?.let { Regex("[a-f0-9]{64}").matches(it) } == true))
        creditRequire(sizeValid && chainValid, "library_write_journal_invalid")
        // Request ids must be unique within one document.
        creditRequire(doc.records.map { it.requestId }.toSet().size == doc.records.size, "library_write_journal_invalid")
        for (record in doc.records) { record.validate(); creditRequire(record.binding == binding, "library_write_identity_changed") }
    }

    private fun encode(doc: Document): ByteArray {
        // Layout: marker, format, aad, revision, previous flag and value, count, then the records;
        // only format 3 adds a target flag per record.
        validate(doc)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use {
            it.writeUTF("kirin-library-write-journal"); it.writeInt(doc.format); it.writeUTF(aad)
            it.writeLong(doc.revision); it.writeBoolean(doc.previous != null); doc.previous?.let { p -> it.writeUTF(p) }
            it.writeInt(doc.records.size)
            for (r in doc.records) {
                it.writeUTF(r.requestId); it.writeUTF(r.requestHash); it.writeUTF(r.bodyHash); it.writeUTF(r.collection)
                it.writeUTF(r.action); it.writeBoolean(r.dispatched)
                if (doc.format == 3) { it.writeBoolean(r.targetId != null); r.targetId?.let { target -> it.writeUTF(target); it.writeLong(r.expectedRevision!!) } }
            }
        }
        val plain = out.toByteArray()
        // The plaintext buffer is zeroed whether sealing succeeds or not, and the sealed result
        // may not exceed MAX_BYTES.
        try { return crypto.seal(aad, plain).also { creditRequire(it.size <= MAX_BYTES, "library_write_journal_full") } }
        finally { plain.fill(0) }
    }

    private fun decode(bytes: ByteArray): Document {
        // Any failure to open the sealed bytes is reported as unreadable, not invalid.
        val plain = try { crypto.open(aad, bytes, MAX_BYTES) } catch (_: Exception) { throw CreditIssue("library_write_unreadable") }
        try {
            DataInputStream(ByteArrayInputStream(plain)).use {
                creditRequire(it.readUTF() == "kirin-library-write-journal", "library_write_journal_invalid")
                // The stored aad must equal this journal's, so a file sealed for another binding
                // is rejected even if it opens.
                val format = it.readInt(); creditRequire(format in 1..3 && it.readUTF() == aad, "library_write_journal_invalid")
                val revision = it.readLong(); val previous = if (it.readBoolean()) it.readUTF() else null
                val count = it.readInt(); creditRequire(count in 0..MAX_RECORDS, "library_write_journal_invalid")
                val records = ArrayList<LibraryWriteLocalRecord>(count)
                repeat(count) { _ ->
                    val id = it.readUTF(); val requestHash = it.readUTF(); val bodyHash = it.readUTF(); val collection = it.readUTF()
                    val action = it.readUTF(); val dispatched = it.readBoolean()
                    // The short-circuit means formats 1 and 2 read no flag byte, which mirrors
                    // encode.
                    val hasTarget = format == 3 && it.readBoolean()
                    val targetId = if (hasTarget) it.readUTF() else null
                    val expectedRevision = if (hasTarget) it.readLong() else null
                    records += LibraryWriteLocalRecord(binding, id, requestHash, bodyHash, collection, action, dispatched, targetId, expectedRevision)
                }
                // The stream must end exactly after the last record; trailing bytes make the
                // document invalid.
                creditRequire(it.read() == -1, "library_write_journal_invalid")
                // The decoded document goes through the same validate as encode, including the
                // binding check on each record.
                return Document(format, revision, previous, records).also(::validate)
            }
        } catch (issue: CreditIssue) { throw issue } catch (_: Exception) { throw CreditIssue("library_write_unreadable") } finally { plain.fill(0) }
    }

    private fun readFile(f: File): ByteArray? {
        available(); if (!exists(f)) return null
        val input = try { io.openRead(f) } catch (_: Exception) { throw CreditIssue("library_write_unreadable") }
        val out = ByteArrayOutputStream(); val chunk = ByteArray(4096)
        // Each read asks for at most MAX_BYTES + 1 minus what is already held, so the loop can
        // detect one byte over the limit. After 1,048,576 bytes it asks for 1 byte and fails if
        // one arrives. A zero-byte read counts as unreadable, so the loop cannot spin.
        try { while (true) { val read = input.read(chunk, 0, minOf(chunk.size, MAX_BYTES + 1 - out.size())); if (read < 0) break; creditRequire(read > 0, "library_write_unreadable"); out.write(chunk, 0, read); creditRequire(out.size() <= MAX_BYTES, "library_write_unreadable") } }
        catch (issue: CreditIssue) { throw issue } catch (_: Exception) { throw CreditIssue("library_write_unreadable") }
        finally { chunk.fill(0); close(input) }
        return out.toByteArray()
    }

    private fun base(): Pair<ByteArray?, Document?> {
        // New writes are refused while a pending file exists; it must be recovered first.
        available(); creditRequire(!exists(pending), "library_write_recovery_required")
        val bytes = readFile(file)
        // The raw bytes are kept next to the decoded document for the chain hash and for the later
        // byte-for-byte base comparison.
        return bytes to bytes?.let(::decode)
    }

    private fun persist(records: List<LibraryWriteLocalRecord>, base: Pair<ByteArray?, Document?>, check: () -> Boolean) {
        current(check); available(); creditRequire(!exists(pending), "library_write_recovery_required")
        // With no main file the revision counts from 0, so the first document written is revision
        // 1.
        val revision = base.second?.revision ?: 0L
        // This keeps revision + 1 below 2^53, the bound validate enforces.
        creditRequire(revision < (1L shl 53) - 1L, "library_write_journal_full")
        // The format never drops below the one already on disk
        val typedAction = base.second?.format == 3 || records.any { it.targetId != null }
        // Example: a format 1 base with 32 records plus one untargeted record gives 33 records and
        // format 2; any targeted record, or a format 3 base, gives 3.
        val format = when { typedAction -> 3; base.second?.format == 2 || records.size > 32 -> 2; else -> 1 }
        // The previous link is the hash of the exact main-file bytes read, or null when there was
        // none.
        val document = Document(format, revision + 1L, base.first?.let(::sha), records); val bytes = encode(document)
        // An issue from the first identity check is passed on unchanged
        var started = false
        try {
            current(check)
            // From here the pending file may exist, so any later issue other than close_pending
            // becomes local_unknown because the disk state is no longer known.
            started = true
            val writer = io.openWrite(pending)
            // A failed write or sync deletes the partial pending file before the error goes on;
            // the writer is closed either way.
            try { writer.write(bytes); writer.sync() } catch (error: Exception) { io.delete(pending); throw error } finally { close(writer) }
            current(check)
            val currentBytes = readFile(file)
            // The main file must still hold the base bytes exactly. If both are absent that also
            // matches, but a present file is never compared against an empty array when the base
            // was missing.
            creditRequire(if (currentBytes != null) currentBytes.contentEquals(base.first ?: ByteArray(0)) else base.first == null, "library_write_base_changed")
            // After the replace the main file must read back as exactly the sealed bytes, and the
            // identity is checked one last time.
            io.replace(pending, file); creditRequire(readFile(file)?.contentEquals(bytes) == true, "library_write_readback_failed"); current(check)
        } catch (issue: CreditIssue) { if (started && issue.code != "library_write_close_pending") throw CreditIssue("library_write_local_unknown"); throw issue }
        catch (_: Exception) { throw CreditIssue("library_write_local_unknown") }
        finally { bytes.fill(0) }
    }

    /**
     * A pending file takes precedence over the main file and is flagged in the snapshot. If
     * neither exists, the snapshot holds no records.
     */
    fun read(check: () -> Boolean): LibraryWriteSnapshot = synchronized(gate) { current(check); available(); val pendingBytes = readFile(pending); val records = (pendingBytes ?: readFile(file))?.let(::decode)?.records.orEmpty(); current(check); LibraryWriteSnapshot(records, pendingBytes != null) }

    /**
     * The reviewed lock is taken before the gate. An update needs both a target and an expected
     * revision. A duplicate request id, or a journal already at MAX_RECORDS, is refused before
     * anything is written.
     */
    fun prepare(reviewed: LibraryWriteReviewed, confirmed: Boolean, check: () -> Boolean): LibraryWriteLocalRecord = reviewed.locked {
        synchronized(gate) {
            current(check); creditRequire(confirmed && reviewed.binding == binding, "library_write_confirmation_required")
            creditRequire(reviewed.action != "update" || (reviewed.targetId != null && reviewed.expectedRevision != null), "library_write_request_invalid")
            val pair = base(); val records = pair.second?.records.orEmpty()
            creditRequire(records.size < MAX_RECORDS, "library_write_journal_full"); creditRequire(records.none { it.requestId == reviewed.requestId }, "library_write_original_exists")
            val record = LibraryWriteLocalRecord(
                binding,
                reviewed.requestId,
                reviewed.requestHash,
                reviewed.bodyHash(),
                reviewed.collection,
                reviewed.action,
                false,
                reviewed.targetId,
                reviewed.expectedRevision
            )
            // The new record starts undispatched and is validated before persist, which validates
            // the whole document again.
            record.validate()
            persist(records + record, pair, check); record
        }
    }

    /**
     * The original must still be the one undispatched stored record with its id. The reviewed
     * request must match it field by field, including a recomputed body hash. It is replaced in
     * place, so record order is kept.
     */
    fun markDispatched(original: LibraryWriteLocalRecord, reviewed: LibraryWriteReviewed, check: () -> Boolean): LibraryWriteLocalRecord = reviewed.locked {
        synchronized(gate) {
            current(check); val pair = base(); val records = pair.second?.records.orEmpty()
            creditRequire(original.binding == binding && !original.dispatched && records.singleOrNull { it.requestId == original.requestId } == original, "library_write_original_changed")
            creditRequire(reviewed.binding == binding && reviewed.requestId == original.requestId && reviewed.requestHash == original.requestHash && reviewed.collection == original.collection && reviewed.action == original.action && reviewed.targetId == original.targetId && reviewed.expectedRevision == original.expectedRevision && reviewed.bodyHash() == original.bodyHash, "library_write_original_changed")
            val updated = original.copy(dispatched = true); persist(records.map { if (it == original) updated else it }, pair, check); updated
        }
    }

    /**
     * Each parked handle gets one more close attempt; those that fail again stay parked. The loop
     * runs over a copy so removals do not disturb iteration. Returns true only when nothing is
     * left.
     */
    fun retryClose(check: () -> Boolean): Boolean = synchronized(gate) {
        current(check)
        gate.held.toList().forEach { try { it.close(); gate.held.remove(it) } catch (_: Exception) {} }
        current(check); gate.held.isEmpty()
    }

    fun inspectPending(check: () -> Boolean): LibraryWritePendingCandidate = synchronized(gate) {
        current(check); available()
        val pendingBytes = readFile(pending) ?: throw CreditIssue("library_write_no_recovery")
        val pendingDoc = decode(pendingBytes)
        val currentBytes = readFile(file)
        val currentDoc = currentBytes?.let(::decode)
        // The pending document must link to the current main bytes by hash and be exactly one
        // revision ahead; for an absent main file that means a null link and revision 1.
        creditRequire(pendingDoc.previous == currentBytes?.let(::sha) && pendingDoc.revision == (currentDoc?.revision ?: 0L) + 1L, "library_write_recovery_ambiguous")
        val currentRecords = currentDoc?.records.orEmpty()
        val currentById = currentRecords.associateBy { it.requestId }
        // This keeps only pending records that differ from, or are missing in, the current ones.
        // Records dropped from pending do not show here, which is why the whole-list comparisons
        // below are needed.
        val changed = pendingDoc.records.filter { currentById[it.requestId] != it }
        creditRequire(changed.size == 1, "library_write_recovery_ambiguous")
        val record = changed.single()
        val original = currentById[record.requestId]
        // A new record must be undispatched and appended at the end; otherwise the only allowed
        // change is the original's dispatched flag turning true, in the same position.
        if (original == null) creditRequire(!record.dispatched && pendingDoc.records == currentRecords + record, "library_write_recovery_ambiguous")
        else creditRequire(!original.dispatched && record == original.copy(dispatched = true) && pendingDoc.records == currentRecords.map { if (it.requestId == original.requestId) record else it }, "library_write_recovery_ambiguous")
        current(check)
        // The candidate pins the record and the hashes of both files, so a later recoverChecked
        // can notice any change on disk.
        LibraryWritePendingCandidate(record, sha(pendingBytes), currentBytes?.let(::sha))
    }

    fun recoverChecked(candidate: LibraryWritePendingCandidate, check: () -> Boolean): LibraryWriteLocalRecord = synchronized(gate) {
        current(check)
        // The pending state is re-inspected and must equal the candidate exactly, so recovery
        // applies only to what the caller inspected.
        creditRequire(inspectPending(check) == candidate, "library_write_recovery_changed")
        current(check)
        recover(candidate.record.requestId, candidate.record.requestHash, candidate.record.bodyHash, check)
    }

    fun recover(requestId: String, requestHash: String, bodyHash: String, check: () -> Boolean): LibraryWriteLocalRecord = synchronized(gate) {
        current(check); available(); CreditRedemptionModels.id(requestId); CreditRedemptionModels.hash(requestHash); CreditRedemptionModels.hash(bodyHash)
        val pendingBytes = readFile(pending) ?: throw CreditIssue("library_write_no_recovery")
        val pendingDoc = decode(pendingBytes); val currentBytes = readFile(file); val currentDoc = currentBytes?.let(::decode)
        creditRequire(pendingDoc.previous == currentBytes?.let(::sha) && pendingDoc.revision == (currentDoc?.revision ?: 0L) + 1L, "library_write_recovery_ambiguous")
        // The id must occur once in pending, and its hashes must match the caller's values.
        val pendingRecord = pendingDoc.records.singleOrNull { it.requestId == requestId } ?: throw CreditIssue("library_write_original_changed")
        creditRequire(pendingRecord.requestHash == requestHash && pendingRecord.bodyHash == bodyHash, "library_write_original_changed")
        val original = currentDoc?.records?.singleOrNull { it.requestId == requestId }
        if (original == null) creditRequire(!pendingRecord.dispatched, "library_write_recovery_ambiguous")
        else creditRequire(!original.dispatched && pendingRecord == original.copy(dispatched = true), "library_write_recovery_ambiguous")
        val pendingOther = pendingDoc.records.filterNot { it.requestId == requestId }
        val currentOther = currentDoc?.records.orEmpty().filterNot { it.requestId == requestId }
        // Every other record must match the current file in content and order, so the pending file
        // carries this one change only.
        creditRequire(pendingOther == currentOther, "library_write_recovery_ambiguous")
        // An issue from the first identity check is passed on unchanged
        var started = false
        try {
            current(check)
            started = true
            // The pending file is opened only to sync it again, then re-read to confirm it still
            // holds the decoded bytes.
            val writer = io.openSync(pending)
            try { writer.sync() } finally { close(writer) }
            current(check)
            creditRequire(readFile(pending)?.contentEquals(pendingBytes) == true, "library_write_recovery_ambiguous")
            val fileNow = readFile(file)
            // The main file must not have changed since it was decoded above; absent before means
            // absent now.
            creditRequire(if (fileNow != null) fileNow.contentEquals(currentBytes ?: ByteArray(0)) else currentBytes == null, "library_write_recovery_ambiguous")
            // On success the pending record becomes the main file and is returned.
            io.replace(pending, file); creditRequire(readFile(file)?.contentEquals(pendingBytes) == true, "library_write_readback_failed"); current(check); pendingRecord
        } catch (issue: CreditIssue) { if (started && issue.code != "library_write_close_pending") throw CreditIssue("library_write_local_unknown"); throw issue }
        catch (_: Exception) { throw CreditIssue("library_write_local_unknown") }
    }

    /**
     * previous is the hash of the main-file bytes this document replaced; it is null only at
     * revision 1.
     */
    private data class Document(val format: Int, val revision: Long, val previous: String?, val records: List<LibraryWriteLocalRecord>)
    private class Gate { val held = mutableListOf<Closeable>() }
    /**
     * MAX_BYTES caps both sealed output and file reads at 1 MiB, and MAX_RECORDS caps a document
     * at 5000 records. The lock map lives for the whole process and is keyed by canonical root
     * path.
     */
    companion object { private const val MAX_BYTES = 1_048_576; private const val MAX_RECORDS = 5000; private val locks = ConcurrentHashMap<String, Gate>() }
}
