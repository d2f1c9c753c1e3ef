/*
 * Keeps a small binary ledger of voice clone request records for each namespace directory, and
 * changes it only through a local commit that can be recovered after a crash. Each change loads
 * and validates the ledger, encodes the whole new list, and writes a pending marker holding the
 * before and after hashes plus the candidate bytes. The candidate is then staged in a side file,
 * swapped over the ledger and read back, and only then are the side files and the marker deleted.
 * While a marker exists, loads and saves refuse to run, and inspectRecovery and recover compare
 * the ledger hash with the marker to finish or retry the commit. Calls synchronize on one gate per
 * canonical directory, and a stream that fails to close is parked on that gate, blocking loads,
 * saves and recovery until retryClose succeeds.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * The io object performs every open, replace and delete, so file access can be swapped without
 * touching the commit logic.
 */
class VoiceCloneJournal(root: File, val namespace: String, private val io: VoiceCloneJournalIO) {
    constructor(root: File, namespace: String) : this(root, namespace, VoiceCloneJournalIO())
    /**
     * Only the final swap of the staged candidate onto the ledger file goes through the given
     * lambda; the intent-to-marker promotion still uses the default replace.
     */
    constructor(root: File, namespace: String, replace: (File, File) -> Unit) : this(
        root,
        namespace,
        object : VoiceCloneJournalIO() {
            override fun replace(source: File, target: File) {
                if (target.name == FILE) replace.invoke(source, target) else super.replace(source, target)
            }
        },
    )

    /**
     * Kept canonical so later parent checks compare resolved paths; directory stays uncanonical
     * and is re-resolved on each check.
     */
    private val rootPath = root.canonicalFile
    private val directory = File(root, namespace)
    private val file = File(directory, FILE)
    private val pendingFile = File(directory, PENDING)
    private val pendingIntentFile = File(directory, PENDING_INTENT)
    private val nextFile = File(directory, NEXT)

    init {
        require(VoiceClonePolicy.namespace(namespace))
        // Rejects a root or namespace directory that is a symlink, and one that neither exists nor
        // can be created.
        if (listOf(root, directory).any { Files.isSymbolicLink(it.toPath()) || !it.isDirectory && !it.mkdirs() }) {
            throw VoiceCloneException("journal_read_invalid")
        }
        // A namespace that resolves anywhere other than a direct child of the root is refused.
        if (directory.canonicalFile.parentFile != rootPath) throw VoiceCloneException("journal_read_invalid")
    }

    /**
     * Shared by every instance opened on the same canonical directory, so their calls serialize
     * within the process; map entries are never removed.
     */
    private val gate = locks.computeIfAbsent(directory.canonicalPath) { Gate() }

    /**
     * The token is the SHA-256 of the whole encoded marker, not the UUID written inside it; before
     * is null when no ledger existed, and bytes is the candidate ledger whose hash is after.
     */
    private data class Pending(
        val token: String,
        val action: String,
        val original: VoiceCloneRecord,
        val before: String?,
        val after: String,
        val bytes: ByteArray,
        val encoded: ByteArray,
    )

    /**
     * Newest first by createdAt; an absent ledger yields an empty list.
     */
    fun all(): List<VoiceCloneRecord> = synchronized(gate) { load().sortedByDescending { it.createdAt } }

    /**
     * An id failing the policy pattern throws IllegalArgumentException before any file is read.
     */
    fun find(requestId: String): VoiceCloneRecord? = synchronized(gate) {
        require(VoiceClonePolicy.requestId.matches(requestId))
        load().firstOrNull { it.requestId == requestId }
    }

    /**
     * True while some stream that failed to close is still parked on the gate.
     */
    fun closePending(): Boolean = synchronized(gate) { gate.held.isNotEmpty() }
    /**
     * Iterates over a copy so closed handles can be removed; any handle that throws again stays
     * parked, and available() then raises journal_close_pending.
     */
    fun retryClose(current: () -> Boolean = { true }) = synchronized(gate) {
        check(current)
        gate.held.toList().forEach { handle ->
            try { handle.close(); gate.held.remove(handle) } catch (_: Exception) {}
        }
        check(current)
        available()
    }

    /**
     * Returns null when there is no marker. The ledger is decoded only to validate it; the hash
     * covers its raw bytes.
     */
    fun inspectRecovery(): VoiceJournalRecovery? = synchronized(gate) {
        available()
        val pending = pending() ?: return null
        val records = read(file, MAX_BYTES)?.also(::decode)
        val currentHash = records?.let(::hash)
        // When no ledger existed before the commit and none exists now, both before and the
        // current hash are null, so the state is not_saved.
        val state = when (currentHash) {
            pending.after -> "saved"
            pending.before -> "not_saved"
            else -> "conflict"
        }
        VoiceJournalRecovery(pending.token, pending.original.requestId, pending.original.kind, state, pending.original.phase)
    }

    /**
     * The token must equal the marker's content hash reported by inspectRecovery, so a marker
     * replaced after inspection is refused as a conflict.
     */
    fun recover(token: String, retryLocalWrite: Boolean, current: () -> Boolean = { true }): VoiceJournalRecovered = synchronized(gate) {
        check(current)
        available()
        val pending = pending() ?: throw VoiceCloneException("request_conflict")
        if (pending.token != token) throw VoiceCloneException("request_conflict")
        val records = read(file, MAX_BYTES)?.also(::decode)
        val currentHash = records?.let(::hash)
        try {
            // A ledger already at the after hash only needs its side files cleared; one still at
            // the before hash is reapplied only when retryLocalWrite is set.
            when (currentHash) {
                pending.after -> clearPending(pending, current)
                pending.before -> if (retryLocalWrite) applyPending(pending, current) else throw VoiceCloneException("journal_write_unconfirmed")
                else -> throw VoiceCloneException("request_conflict")
            }
            check(current)
            // For a forget commit the record is gone, so the result carries a null record.
            VoiceJournalRecovered(pending.original.requestId, load().find { it.requestId == pending.original.requestId })
        } catch (error: Exception) { writeFailure(error) }
    }

    /**
     * An unknown id returns without writing; only records in a terminal phase may be removed.
     */
    fun forget(requestId: String, current: () -> Boolean = { true }): Unit = synchronized(gate) {
        check(current)
        val records = load()
        val target = records.find { it.requestId == requestId } ?: return
        if (!canForget(target)) throw VoiceCloneException("request_conflict")
        save(records.filterNot { it.requestId == requestId }, target, "forget", current)
    }

    /**
     * Idempotent per requestId: a matching existing record is returned as stored, possibly with a
     * later phase than the one passed in.
     */
    fun reserve(record: VoiceCloneRecord, current: () -> Boolean = { true }): VoiceCloneRecord = synchronized(gate) {
        check(current)
        validate(record)
        require(record.phase == "prepared")
        val records = load()
        records.find { it.requestId == record.requestId }?.let {
            // Kind and payload hash must match, and any uploadId or resourceId supplied must equal
            // the stored one, including when the stored value is null.
            if (it.kind != record.kind || it.payloadHash != record.payloadHash || record.uploadId != null && record.uploadId != it.uploadId || record.resourceId != null && record.resourceId != it.resourceId) throw VoiceCloneException("request_conflict")
            return it
        }
        // Counted before adding, so the ledger holds at most 64 records.
        if (records.size >= MAX_RECORDS) throw VoiceCloneException("journal_full")
        save(records + record, record, "reserve", current)
        record
    }

    /**
     * Ids can fill a null value but never replace a different one; a phase outside the known set
     * fails validation with journal_read_invalid.
     */
    fun update(requestId: String, phase: String, uploadId: String? = null, resourceId: String? = null, current: () -> Boolean = { true }): VoiceCloneRecord = synchronized(gate) {
        check(current)
        val records = load()
        val existing = records.find { it.requestId == requestId } ?: throw VoiceCloneException("request_conflict")
        if (uploadId != null && existing.uploadId != null && uploadId != existing.uploadId || resourceId != null && existing.resourceId != null && resourceId != existing.resourceId) throw VoiceCloneException("request_conflict")
        // A cancelled record may still move to outcome_unknown or cleanup_pending; every other
        // terminal phase stays fixed.
        val cancelledCleanup = existing.phase == "cancelled" && phase in setOf("outcome_unknown", "cleanup_pending")
        // Example: a completed record updated to failed keeps completed, but a new resourceId is
        // still stored.
        val next = existing.copy(phase = if (existing.phase in terminal && !cancelledCleanup) existing.phase else phase, uploadId = uploadId ?: existing.uploadId, resourceId = resourceId ?: existing.resourceId)
        validate(next)
        save(records.map { if (it.requestId == requestId) next else it }, next, "update", current)
        next
    }

    /**
     * Refuses to read while a marker or intent file is present, so callers never see a ledger
     * mid-commit.
     */
    private fun load(): List<VoiceCloneRecord> = run { available(); if (pending() != null) throw VoiceCloneException("journal_write_unconfirmed"); read(file, MAX_BYTES)?.let(::decode) ?: emptyList() }

    /**
     * The old ledger is decoded before writing so a corrupt file is not overwritten blindly.
     */
    private fun save(records: List<VoiceCloneRecord>, original: VoiceCloneRecord, action: String, current: () -> Boolean) {
        available()
        check(current)
        if (pending() != null) throw VoiceCloneException("journal_write_unconfirmed")
        val oldBytes = read(file, MAX_BYTES)
        oldBytes?.let(::decode)
        val bytes = encode(records)
        // Identical bytes mean no change, so no marker is written and the call only rechecks
        // cancellation.
        if (oldBytes != null && oldBytes.contentEquals(bytes)) { check(current); return }
        // Marker layout: tag, version 1, namespace, random UUID, action, original record, before
        // hash or an empty string, after hash, candidate length and candidate bytes.
        val pendingBytes = ByteArrayOutputStream().also { out -> DataOutputStream(out).use {
            it.writeUTF(MARKER); it.writeInt(1); it.writeUTF(namespace); it.writeUTF(UUID.randomUUID().toString()); it.writeUTF(action)
            writeRecord(it, original); it.writeUTF(oldBytes?.let(::hash).orEmpty()); it.writeUTF(hash(bytes)); it.writeInt(bytes.size); it.write(bytes)
        } }.toByteArray()
        // Decoding the freshly built marker applies the same checks recovery will apply, and
        // yields its content-hash token.
        val pending = decodePending(pendingBytes)
        try {
            // Persist the intent, promote it to the pending marker, then apply it.
            check(current); writeNew(pendingIntentFile, pendingBytes)
            check(current); io.replace(pendingIntentFile, pendingFile)
            applyPending(pending, current)
        } catch (error: Exception) { writeFailure(error) }
    }

    /**
     * Guards every file step: once a handle is parked, nothing touches the directory until it
     * closes.
     */
    private fun available() { if (gate.held.isNotEmpty()) throw VoiceCloneException("journal_close_pending") }
    /**
     * Polled between file operations; a false result aborts with cancelled, leaving any marker
     * behind for recovery.
     */
    private fun check(current: () -> Boolean) { if (!current()) throw VoiceCloneException("cancelled") }
    /**
     * Returns false only when the file is missing; each call re-verifies that the directory is not
     * a symlink, still sits under the root, and holds the path directly.
     */
    private fun present(path: File): Boolean = try {
        if (Files.isSymbolicLink(directory.toPath()) || directory.canonicalFile.parentFile != rootPath || path.canonicalFile.parentFile != directory.canonicalFile) throw VoiceCloneException("journal_read_invalid")
        // Attributes are read without following links, so a symlink in place of a journal file is
        // rejected rather than read through.
        val attributes = Files.readAttributes(path.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (!attributes.isRegularFile || attributes.isSymbolicLink) throw VoiceCloneException("journal_read_invalid")
        true
    } catch (_: NoSuchFileException) { false } catch (error: VoiceCloneException) { throw error } catch (error: Exception) { throw VoiceCloneException("journal_read_invalid") }

    // A handle that fails to close is kept so later calls can retry closing it.
    private fun closeOwned(handle: Closeable) {
        // Throwing journal_close_pending after parking the handle makes available() block later
        // calls until retryClose.
        try {
            handle.close()
        } catch (_: Exception) {
            gate.held.add(handle)
            throw VoiceCloneException("journal_close_pending")
        }
    }

    /**
     * Returns null for a missing file and otherwise the whole content, which must be at most limit
     * bytes.
     */
    private fun read(path: File, limit: Int): ByteArray? {
        available()
        if (!present(path)) return null
        return try {
            val input = io.openRead(path)
            try {
                ByteArrayOutputStream().also { out ->
                    val chunk = ByteArray(4096)
                    while (true) {
                        // Asks for at most one byte past the limit. Example: with limit 131072 and
                        // 131072 bytes already read, it requests min(4096, 1) = 1, and any byte
                        // received makes the size check throw.
                        val count = input.read(chunk, 0, min(chunk.size, limit - out.size() + 1))
                        when {
                            count < 0 -> break
                            // The requested length is always at least one, so a zero count falls
                            // back to a single-byte read to keep making progress.
                            count == 0 -> {
                                val single = input.read()
                                if (single < 0) break
                                out.write(single)
                            }
                            else -> out.write(chunk, 0, count)
                        }
                        if (out.size() > limit) throw VoiceCloneException("journal_read_invalid")
                    }
                }.toByteArray()
            } finally {
                closeOwned(input)
            }
        }
        catch (error: VoiceCloneException) { throw error } catch (_: Exception) { throw VoiceCloneException("journal_read_invalid") }
    }

    /**
     * The marker limit adds 2 KiB over the ledger limit to fit the header and original record.
     */
    private fun pending(): Pending? {
        val active = read(pendingFile, MAX_FILE_BYTES)
        val intent = read(pendingIntentFile, MAX_FILE_BYTES)
        if (active == null && intent == null) {
            // A staged candidate without any marker cannot be attributed to a commit, so it is
            // treated as invalid.
            if (present(nextFile)) throw VoiceCloneException("journal_read_invalid")
            return null
        }
        // When both files exist they must be byte-identical; the promoted marker is preferred when
        // decoding.
        if (intent != null && active != null && !intent.contentEquals(active)) throw VoiceCloneException("journal_read_invalid")
        return decodePending(active ?: intent!!)
    }

    /**
     * Also used by recover to redo a commit whose marker survived but whose ledger still holds the
     * before state.
     */
    private fun applyPending(pending: Pending, current: () -> Boolean) {
        check(current)
        available()
        val existing = read(file, MAX_BYTES)?.also(::decode)
        val currentHash = existing?.let(::hash)
        // Both hashes are null when no ledger exists and the marker recorded none.
        if (currentHash != pending.before) throw VoiceCloneException("request_conflict")
        // Establish pending before candidate staging and retain it until verified.
        if (present(nextFile)) io.delete(nextFile)
        // Covers a crash after the intent was written but before promotion: the intent is synced
        // again and then promoted.
        if (!present(pendingFile)) {
            check(current)
            val writer = io.openSync(pendingIntentFile)
            try { writer.sync() } finally { closeOwned(writer) }
            check(current); io.replace(pendingIntentFile, pendingFile)
        }
        // The candidate is fully written and synced in a side file before replacing the ledger, so
        // the ledger is never partly written.
        check(current); writeNew(nextFile, pending.bytes)
        check(current); io.replace(nextFile, file)
        // Read back and compared byte for byte; a mismatch keeps the marker so recovery can
        // decide.
        val written = read(file, MAX_BYTES)
        if (written == null || !written.contentEquals(pending.bytes)) throw VoiceCloneException("journal_write_unconfirmed")
        clearPending(pending, current)
    }

    /**
     * Cancellation, conflicts and close failures keep their codes; any other failure, including
     * invalid reads, becomes journal_write_unconfirmed.
     */
    private fun writeFailure(error: Exception): Nothing {
        if (error is VoiceCloneException && error.code in setOf("journal_close_pending", "cancelled", "request_conflict")) throw error
        throw VoiceCloneException("journal_write_unconfirmed")
    }

    /**
     * Refuses to clear unless the ledger already hashes to the after value.
     */
    private fun clearPending(pending: Pending, current: () -> Boolean) {
        check(current)
        val currentHash = read(file, MAX_BYTES)?.let(::hash)
        if (currentHash != pending.after) throw VoiceCloneException("journal_write_unconfirmed")
        if (present(nextFile)) io.delete(nextFile)
        if (present(pendingIntentFile)) io.delete(pendingIntentFile)
        check(current)
        // Deleting the pending marker is the final step of the commit.
        io.delete(pendingFile)
        // A cancellation seen here is still reported even though the marker is already gone.
        check(current)
    }

    /**
     * A failed write or sync deletes the partial file before rethrowing; if closing fails as well,
     * journal_close_pending replaces that error.
     */
    private fun writeNew(path: File, bytes: ByteArray) {
        val writer = io.openWrite(path)
        try { writer.write(bytes); writer.sync() } catch (error: Exception) { io.delete(path); throw error } finally { closeOwned(writer) }
    }

    private fun decodePending(bytes: ByteArray): Pending = try {
        DataInputStream(bytes.inputStream()).use { input ->
            if (input.readUTF() != MARKER || input.readInt() != 1 || input.readUTF() != namespace) {
                throw VoiceCloneException("journal_read_invalid")
            }
            val token = input.readUTF()
            val action = input.readUTF()
            val original = readRecord(input)
            // An empty before hash stands for no prior ledger.
            val before = input.readUTF().takeIf { it.isNotEmpty() }
            val after = input.readUTF()
            val candidateSize = input.readInt()
            // The UUID, action, hash formats and a candidate length of 1 to MAX_BYTES are checked
            // before allocating the candidate buffer.
            if (!VoiceClonePolicy.uuid(token) || action !in setOf("reserve", "update", "forget") || before?.matches(VoiceClonePolicy.hash) == false || !VoiceClonePolicy.hash.matches(after) || candidateSize !in 1..MAX_BYTES) throw VoiceCloneException("journal_read_invalid")
            val candidate = ByteArray(candidateSize); input.readFully(candidate)
            val candidateRecords = decode(candidate)
            if (input.read() != -1 || hash(candidate) != after) throw VoiceCloneException("journal_read_invalid")
            // A reserve or update marker must carry its original record exactly as stored in the
            // candidate.
            if (action != "forget" && candidateRecords.find { it.requestId == original.requestId } != original) throw VoiceCloneException("journal_read_invalid")
            if (action == "forget" && (!canForget(original) || candidateRecords.any { it.requestId == original.requestId })) throw VoiceCloneException("journal_read_invalid")
            // The content hash of the marker becomes the recovery token.
            Pending(hash(bytes), action, original, before, after, candidate, bytes)
        }
    } catch (error: VoiceCloneException) { throw error } catch (_: Exception) { throw VoiceCloneException("journal_read_invalid") }

    /**
     * Rejects more than 64 records, duplicate request ids, and output over MAX_BYTES.
     */
    private fun encode(records: List<VoiceCloneRecord>): ByteArray {
        if (records.size > MAX_RECORDS || records.map { it.requestId }.toSet().size != records.size) throw VoiceCloneException("journal_read_invalid")
        return ByteArrayOutputStream().also { out -> DataOutputStream(out).use {
            it.writeUTF(LEDGER); it.writeInt(1); it.writeUTF(namespace); it.writeInt(records.size); records.forEach { record -> writeRecord(it, record) }
        } }.toByteArray().also { if (it.size > MAX_BYTES) throw VoiceCloneException("journal_read_invalid") }
    }

    /**
     * The header must match this namespace; trailing bytes and duplicate ids are rejected.
     */
    private fun decode(bytes: ByteArray): List<VoiceCloneRecord> = try {
        DataInputStream(bytes.inputStream()).use { input ->
            if (bytes.size > MAX_BYTES || input.readUTF() != LEDGER || input.readInt() != 1 || input.readUTF() != namespace) throw VoiceCloneException("journal_read_invalid")
            val count = input.readInt(); if (count !in 0..MAX_RECORDS) throw VoiceCloneException("journal_read_invalid")
            val records = (0 until count).map { readRecord(input) }
            if (input.read() != -1 || records.map { it.requestId }.toSet().size != count) throw VoiceCloneException("journal_read_invalid")
            records
        }
    } catch (error: VoiceCloneException) { throw error } catch (_: Exception) { throw VoiceCloneException("journal_read_invalid") }

    /**
     * Null ids are written as empty strings and readRecord maps them back; the field order must
     * match readRecord.
     */
    private fun writeRecord(out: DataOutputStream, r: VoiceCloneRecord) { validate(r); out.writeUTF(r.requestId); out.writeUTF(r.kind); out.writeUTF(r.payloadHash); out.writeUTF(r.phase); out.writeLong(r.createdAt); out.writeUTF(r.uploadId ?: ""); out.writeUTF(r.resourceId ?: "") }
    private fun readRecord(input: DataInputStream): VoiceCloneRecord = VoiceCloneRecord(
        input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readLong(),
        input.readUTF().takeIf { it.isNotEmpty() }, input.readUTF().takeIf { it.isNotEmpty() },
    ).also(::validate)

    private fun validate(record: VoiceCloneRecord) {
        // The createdAt ceiling is 2^53 − 1, the largest integer a double holds exactly.
        if (!VoiceClonePolicy.requestId.matches(record.requestId) || record.kind !in kinds || !VoiceClonePolicy.hash.matches(record.payloadHash) || record.phase !in phases || record.createdAt !in 1L..9_007_199_254_740_991L || record.uploadId != null && !VoiceClonePolicy.uuid(record.uploadId) || record.resourceId != null && !VoiceClonePolicy.uuid(record.resourceId)) throw VoiceCloneException("journal_read_invalid")
    }

    /**
     * Lowercase hex of SHA-256, always 64 characters, formatted with Locale.ROOT.
     */
    private fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(Locale.ROOT, it) }

    companion object {
        const val MAX_RECORDS = 64
        private const val MAX_BYTES = 128 * 1024
        private const val MAX_FILE_BYTES = MAX_BYTES + 2 * 1024
        private const val FILE = "operations.bin"
        private const val PENDING = "operations.pending"
        private const val PENDING_INTENT = "operations.pending.tmp"
        private const val NEXT = "operations.next"
        private const val LEDGER = "kirin-cloud-clone-journal"
        private const val MARKER = "kirin-cloud-clone-local-commit"
        private val kinds = setOf("upload", "create", "activate", "revoke", "delete")
        private val phases = setOf("prepared", "submitted", "awaiting_sample", "uploading", "sample_ready", "consumed", "expired", "pending", "completed", "cancelled", "failed", "outcome_unknown", "cleanup_pending")
        private val terminal = setOf("completed", "cancelled", "expired", "failed", "consumed")
        /**
         * Only terminal phases qualify; cleanup_pending and outcome_unknown do not.
         */
        fun canForget(record: VoiceCloneRecord): Boolean = record.phase in terminal

        /**
         * Excludes terminal phases and cleanup_pending.
         */
        fun canCancelOriginal(record: VoiceCloneRecord): Boolean = record.phase in setOf("prepared", "submitted", "pending", "outcome_unknown", "awaiting_sample", "uploading", "sample_ready")
        /**
         * True when any record of that kind and resource is still outside a terminal phase.
         */
        fun hasUnsettled(records: List<VoiceCloneRecord>, kind: String, resourceId: String): Boolean =
            records.any { it.kind == kind && it.resourceId == resourceId && !canForget(it) }

        /**
         * cleanup_pending status wins, then an unknown remote outcome or possible charge maps to
         * outcome_unknown; any other status passes through unchanged and must still be a known
         * phase to validate.
         */
        fun phaseFor(operation: CloneOperation): String = when {
            operation.status == "cleanup_pending" -> "cleanup_pending"
            operation.remoteOutcome == "unknown" || operation.billingState == "possible_charge" -> "outcome_unknown"
            else -> operation.status
        }
        /**
         * Its list holds streams that failed to close, guarded by synchronizing on the gate
         * itself.
         */
        private class Gate { val held = mutableListOf<java.io.Closeable>() }
        private val locks = ConcurrentHashMap<String, Gate>()
    }
}
