/*
 * Keeps an encrypted, size-bounded list of speech requests on disk, one file per version and
 * scope, and hands out a submit permit only after a new record is durably written. Every write
 * seals the whole list, writes a pending file, syncs, replaces the main file and re-reads it; a
 * leftover pending file blocks further reservations. Instances for the same canonical directory
 * share one Gate, used both as the lock and to hold close-failure state. With a token binding, all
 * work is refused until the version 1 and 2 records have been copied into the version 3 file by
 * migrateLegacy.
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

/**
 * Passed as the issuer when reserve creates a SpeechSubmitPermit.
 */
internal val speechPermitIssuer = Object()

internal class RehearsalSpeechJournal(
    private val root: File,
    endpoint: String,
    private val account: CreditInstanceAccount,
    private val crypto: CreditJournalCrypto,
    private val io: CreditInstanceIO = CreditInstanceIO(),
    private val isolateCredential: Boolean = false,
    private val tokenBinding: String? = null
) {
    private val endpointHash = ServiceToolsModels.sha(endpoint.encodeToByteArray())
    private val scope = CreditInstanceModels.scope(endpointHash, account.tenantId, account.tenantInstanceId)
    private val legacyOperatorScope = ServiceToolsModels.sha(SceneProtocolCanonical.encode(
        listOf("kirin-speech-operator-2", scope, account.credentialId)
    ).encodeToByteArray())
    // Version 3 records are bound to a hex token; version 2 to the operator credential; version 1 to the tenant scope.
    private val recordScope = if (tokenBinding != null) {
        // A token binding is accepted only together with isolateCredential and as exactly 64
        // lowercase hex characters.
        require(isolateCredential && tokenBinding.matches(Regex("[a-f0-9]{64}")))
        ServiceToolsModels.sha(SceneProtocolCanonical.encode(
            listOf("kirin-speech-token-3", legacyOperatorScope, account.role, tokenBinding)
        ).encodeToByteArray())
    } else if (isolateCredential) legacyOperatorScope else scope
    private val version = if (tokenBinding != null) 3 else if (isolateCredential) 2 else 1
    // For version 1 recordScope equals scope, so both branches put the same scope into the aad
    // handed to seal and open.
    private val aad = if (version == 1) "kirin-rehearsal-speech-1:$scope" else "kirin-rehearsal-speech-$version:$recordScope"
    private val file = File(root, "rs${version}_$recordScope.bin")
    private val pending = File(root, "rs${version}_$recordScope.pending")
    // Files of earlier versions for the same account are only read by this class, never written.
    private val oldOperatorFile = File(root, "rs2_$legacyOperatorScope.bin")
    private val oldOperatorPending = File(root, "rs2_$legacyOperatorScope.pending")
    private val legacyFile = File(root, "rs1_$scope.bin")
    private val legacyPending = File(root, "rs1_$scope.pending")
    private val gate: Gate

    init {
        require(!Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.mkdirs()))
        // Keyed by canonical path, so instances that reach one directory by different paths still
        // share one lock.
        gate = gates.computeIfAbsent(root.canonicalPath) { Gate() }
        safe(file)
        safe(pending)
    }

    private fun safe(f: File) {
        // Rejects a symlinked root or file, and any name that does not resolve directly inside
        // root.
        require(!Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(f.toPath()) && f.canonicalFile.parentFile == root.canonicalFile)
    }

    private class Gate {
        /**
         * Once set, every journal on that directory refuses work, since current and migrateLegacy
         * test it first.
         */
        var closeFailed = false
    }

    private fun legacyRecords(): List<SpeechOriginal> {
        // Both legacy files are read only when no legacy pending file exists, and together they
        // may not repeat a requestId or a claim and cue pair.
        require(!exists(legacyPending) && !exists(oldOperatorPending)) { "speech_legacy_unresolved" }
        val records = (if (exists(legacyFile)) decode(legacyFile, "kirin-rehearsal-speech-1:$scope") else emptyList()) +
            (if (exists(oldOperatorFile)) decode(oldOperatorFile, "kirin-rehearsal-speech-2:$legacyOperatorScope") else emptyList())
        require(records.map(SpeechOriginal::requestId).distinct().size == records.size &&
            records.map { it.claimId to it.cueId }.distinct().size == records.size) { "speech_legacy_unresolved" }
        return records
    }

    private fun current(check: () -> Boolean) {
        require(!gate.closeFailed && check()) { "speech_journal_unavailable" }
        // A version 2 journal refuses to run while any version 1 file or pending file remains.
        require(!isolateCredential || tokenBinding != null || (!exists(legacyFile) && !exists(legacyPending))) {
            "speech_legacy_unresolved"
        }
        // For version 3, every legacy record must already be in the main file, with no pending
        // write, so snapshot and reserve wait for migrateLegacy.
        if (tokenBinding != null) {
            val required = legacyRecords()
            if (required.isNotEmpty()) {
                require(!exists(pending) && exists(file)) { "speech_legacy_unresolved" }
                val current = decode(file)
                require(required.all(current::contains)) { "speech_legacy_unresolved" }
            }
        }
    }

    private fun exists(f: File): Boolean {
        safe(f)
        return try {
            val attrs = Files.readAttributes(f.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            // A directory or other non-regular entry fails here rather than counting as absent.
            require(attrs.isRegularFile && !attrs.isSymbolicLink)
            true
        } catch (_: NoSuchFileException) { false }
    }

    private fun decode(f: File, sourceAad: String = aad): List<SpeechOriginal> {
        safe(f)
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        val input = io.openRead(f)
        try {
            // Reads at most one byte past the limit so oversized files are rejected.
            while (true) {
                val read = input.read(buffer, 0, minOf(buffer.size, 65_537 - bytes.size()))
                if (read < 0) break
                // With 65536 bytes held, the next read asks for one byte, and any data it returns
                // fails this check.
                require(read > 0 && bytes.size() + read <= 65_536)
                bytes.write(buffer, 0, read)
            }
        } finally {
            buffer.fill(0)
            try { input.close() } catch (e: Exception) { gate.closeFailed = true; throw e }
        }
        val sealed = bytes.toByteArray(); require(sealed.size in 28..65_536)
        val plain = try { crypto.open(sourceAad, sealed) } finally { sealed.fill(0) }
        return try {
            DataInputStream(ByteArrayInputStream(plain)).use { input ->
                require(input.readUTF() == "kirin-speech-originals" && input.readInt() == 1 &&
                    input.readUTF() == scope)
                val count = input.readInt(); require(count in 0..64)
                val result = ArrayList<SpeechOriginal>(count)
                repeat(count) {
                    result += SpeechOriginal(
                        input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(),
                        input.readUTF(), input.readUTF()
                    ).apply(SpeechOriginal::validate)
                }
                // No bytes may follow the last record, and requestIds and claim and cue pairs must
                // be unique within the file.
                require(input.read() == -1 && result.map(SpeechOriginal::requestId).toSet().size == result.size &&
                    result.map { it.claimId to it.cueId }.toSet().size == result.size)
                result
            }
        } finally { plain.fill(0) }
    }

    fun migrateLegacy(confirmed: Boolean, check: () -> Boolean, commit: (() -> Unit) -> Unit, verify: (SpeechOriginal) -> Unit) = synchronized(gate) {
        require(tokenBinding != null && confirmed && !gate.closeFailed && check())
        val records = legacyRecords(); require(records.isNotEmpty()) { "speech_no_legacy" }
        require(!exists(pending)) { "speech_journal_pending" }
        val current = if (exists(file)) decode(file) else emptyList()
        // Rerunning after a completed migration finds the same list and only re-verifies it; any
        // other non-empty content is a conflict.
        require(current.isEmpty() || current == records) { "speech_migration_conflict" }
        records.forEach { require(check()); verify(it) }; require(check())
        if (current.isEmpty()) {
            val plain = ByteArrayOutputStream()
            DataOutputStream(plain).use { output ->
                output.writeUTF("kirin-speech-originals"); output.writeInt(1); output.writeUTF(scope)
                output.writeInt(records.size); records.forEach { record ->
                    output.writeUTF(record.requestId); output.writeUTF(record.claimId); output.writeUTF(record.sessionId)
                    output.writeUTF(record.cueId); output.writeUTF(record.sourceHash); output.writeUTF(record.textHash)
                }
            }
            val plainBytes = plain.toByteArray(); val sealed = try { crypto.seal(aad, plainBytes) } finally { plainBytes.fill(0) }
            try {
                // commit receives the write step. Inside it, the legacy list and the absence of
                // both pending and main files are re-checked, so any change since the first read
                // aborts.
                commit {
                    require(check() && legacyRecords() == records && !exists(pending) && !exists(file))
                    val writer = io.openWrite(pending)
                    try {
                        writer.write(sealed); writer.sync()
                    } catch (e: Exception) {
                        // A failed write or sync deletes the partial pending file before
                        // rethrowing.
                        io.delete(pending); throw e
                    } finally {
                        try { writer.close() } catch (e: Exception) { gate.closeFailed = true; throw e }
                    }
                    require(check())
                    // Re-decoding after replace confirms that what landed on disk is the list just
                    // sealed.
                    io.replace(pending, file); require(decode(file) == records && check())
                }
            } finally { sealed.fill(0) }
        }
    }

    fun snapshot(check: () -> Boolean): SpeechJournalSnapshot = synchronized(gate) {
        current(check)
        val pendingPresent = exists(pending)
        // A pending file is read in preference to the main file, and pendingPresent reports it to
        // the caller.
        val records = when { pendingPresent -> decode(pending); exists(file) -> decode(file); else -> emptyList() }
        current(check)
        SpeechJournalSnapshot(records, pendingPresent)
    }

    fun reserve(record: SpeechOriginal, check: () -> Boolean): SpeechSubmitPermit = synchronized(gate) {
        current(check); record.validate()
        require(!exists(pending)) { "speech_journal_pending" }
        val current = if (exists(file)) decode(file) else emptyList()
        // At most 63 existing records are allowed, so the written list stays within the 64 that
        // decode accepts; 64 existing fails with speech_original_exists.
        require(current.size < 64 && current.none { it.requestId == record.requestId || (it.claimId == record.claimId && it.cueId == record.cueId) }) { "speech_original_exists" }
        val next = current + record
        val plain = ByteArrayOutputStream()
        DataOutputStream(plain).use { output ->
            output.writeUTF("kirin-speech-originals"); output.writeInt(1); output.writeUTF(scope)
            output.writeInt(next.size); next.forEach { item ->
                output.writeUTF(item.requestId); output.writeUTF(item.claimId); output.writeUTF(item.sessionId)
                output.writeUTF(item.cueId); output.writeUTF(item.sourceHash); output.writeUTF(item.textHash)
            }
        }
        val bytes = plain.toByteArray(); val sealed = try { crypto.seal(aad, bytes) } finally { bytes.fill(0) }
        try {
            // Conditions are re-checked after sealing and before anything touches disk.
            current(check)
            val writer = io.openWrite(pending)
            try {
                writer.write(sealed); writer.sync()
            } catch (e: Exception) {
                io.delete(pending); throw e
            } finally {
                try { writer.close() } catch (e: Exception) { gate.closeFailed = true; throw e }
            }
            require(!gate.closeFailed && check()) { "speech_journal_unavailable" }
            // If replace or the re-read fails, the pending file stays, and later reserve and
            // migrateLegacy calls fail with speech_journal_pending.
            io.replace(pending, file); require(decode(file) == next)
            current(check)
            // The permit exists only after the new list is on disk and verified.
            return SpeechSubmitPermit.issued(speechPermitIssuer, scope, account, record, check)
        } finally { sealed.fill(0) }
    }

    companion object {
        // One lock per canonical journal directory, shared by all instances.
        private val gates = ConcurrentHashMap<String, Gate>()
        /**
         * Uses the same scope formula as the instance field, so callers can derive a journal scope
         * from endpoint and account alone.
         */
        fun scope(endpoint: String, account: CreditInstanceAccount): String =
            CreditInstanceModels.scope(ServiceToolsModels.sha(endpoint.encodeToByteArray()), account.tenantId, account.tenantInstanceId)
    }
}
