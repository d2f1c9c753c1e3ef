/*
 * Stores one encrypted "cancelled" evidence record per credit request in a directory, naming each
 * file by a hash of the endpoint, tenant, instance and request ids. commit writes a .pending file,
 * syncs it, replaces it into the .evidence name, then reads that file back to verify it. recover
 * finishes a commit whose .pending file survived. Every public call runs under a Gate shared per
 * canonical root. A failed close parks its stream in that gate, and later reads and writes refuse
 * until retryClose empties it. The check callback is polled between steps, so a cancellation
 * aborts with credit_cancelled.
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

internal class CreditV3EvidenceJournal(
    private val root: File,
    private val crypto: CreditJournalCrypto,
    private val io: CreditInstanceIO = CreditInstanceIO(),
) {
    /**
     * Per-root lock object; held lists streams whose close threw, and while it is non-empty
     * available() blocks journal work.
     */
    private class Gate {
        val held = mutableListOf<Closeable>()
    }

    private val gate: Gate

    init {
        // Rejects a symlinked root and creates the directory if it is missing; a failed mkdirs
        // also fails with credit_journal_path.
        creditRequire(!Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.mkdirs()), "credit_journal_path")
        val key = root.canonicalPath
        // computeIfAbsent gives every journal instance on the same canonical path one shared Gate,
        // so their synchronized blocks exclude each other.
        gate = gates.computeIfAbsent(key) { Gate() }
    }

    /**
     * True when the other journal does not claim this evidence root as its own.
     */
    internal fun isSeparateFrom(journal: CreditInstanceJournal): Boolean = !journal.ownsRoot(root)
    private fun current(check: () -> Boolean) = creditRequire(check(), "credit_cancelled")

    /**
     * Each target must be a direct child of the root and not a link; the root link check runs
     * again on every call, not only in init.
     */
    private fun safe(file: File) {
        creditRequire(
            !Files.isSymbolicLink(root.toPath()) &&
                !Files.isSymbolicLink(file.toPath()) &&
                file.canonicalFile.parentFile == root.canonicalFile,
            "credit_journal_path",
        )
    }

    /**
     * A failed close keeps the stream in gate.held and raises credit_journal_close_pending, which
     * blocks later available() callers.
     */
    private fun close(value: Closeable) {
        try {
            value.close()
        } catch (_: Exception) {
            gate.held += value
            throw CreditIssue("credit_journal_close_pending")
        }
    }

    private fun available() {
        creditRequire(gate.held.isEmpty(), "credit_journal_close_pending")
    }

    /**
     * Closes each parked stream again, dropping those that succeed and ignoring fresh failures;
     * returns true only once none remain. Iterating a toList copy allows removal during the loop.
     */
    internal fun retryClose(check: () -> Boolean): Boolean =
        synchronized(gate) {
            current(check)
            gate.held.toList().forEach {
                try {
                    it.close()
                    gate.held -= it
                } catch (_: Exception) {
                }
            }
            current(check)
            gate.held.isEmpty()
        }

    /**
     * Example: the fields joined as "endpoint:tenant:instance:request" give one hash name, so each
     * request maps to name.evidence and name.pending in root.
     */
    private fun files(record: CreditInstanceRecord): Pair<File, File> {
        CreditInstanceModels.validate(record)
        val name =
            ServiceToolsModels.sha(
                "${record.endpointHash}:${record.tenantId}:${record.tenantInstanceId}:${record.requestId}"
                    .toByteArray(Charsets.US_ASCII),
            )
        val evidence = File(root, "$name.evidence")
        val pending = File(root, "$name.pending")
        safe(evidence)
        safe(pending)
        return evidence to pending
    }

    /**
     * The same string is passed to crypto.seal in commit and crypto.open in decode, so both sides
     * must build it from identical record fields.
     */
    private fun aad(record: CreditInstanceRecord): String =
        "kirin-credit-v3-cancel-evidence:${
            CreditInstanceModels.scope(record.endpointHash, record.tenantId, record.tenantInstanceId)
        }:${record.requestId}"

    /**
     * Passes only for records without a receipt whose ids match, whose codeHash matches the stored
     * fingerprint and whose supplied hash matches the stored digest.
     */
    private fun matches(record: CreditInstanceRecord, evidence: CreditV3ProvisionalEvidence, digest: String) {
        creditRequire(
            record.receipt == null &&
                evidence.endpointHash == record.endpointHash &&
                evidence.tenantId == record.tenantId &&
                evidence.tenantInstanceId == record.tenantInstanceId &&
                evidence.requestId == record.requestId &&
                CreditRedemptionModels.sameHash(evidence.cardFingerprint, record.codeHash) &&
                CreditRedemptionModels.sameHash(evidence.cardDigest, digest),
            "credit_evidence_mismatch",
        )
    }

    /**
     * A missing file returns false; a non-regular file or link fails with credit_journal_path, and
     * other I/O errors become credit_journal_unreadable.
     */
    private fun exists(file: File): Boolean {
        safe(file)
        return try {
            val attributes = io.attributes(file)
            creditRequire(attributes.isRegularFile && !attributes.isSymbolicLink, "credit_journal_path")
            true
        } catch (_: NoSuchFileException) {
            false
        } catch (item: CreditIssue) {
            throw item
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_unreadable")
        }
    }

    /**
     * Refuses while a close is pending, reads at most 64 KiB, decrypts with the record's aad, then
     * parses the version, tag and six strings.
     */
    private fun decode(file: File, record: CreditInstanceRecord): CreditV3ProvisionalEvidence {
        available()
        safe(file)
        creditRequire(exists(file), "credit_evidence_missing")
        val input =
            try {
                io.openRead(file)
            } catch (_: Exception) {
                throw CreditIssue("credit_journal_unreadable")
            }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        try {
            // Reads at most one byte past the 64 KiB limit so oversized files are rejected.
            while (true) {
                // Example: with 65536 bytes buffered, next is 1, so one extra byte brings the size
                // to 65537 and fails the check below.
                val next = minOf(4096, 65537 - out.size())
                val read = input.read(buffer, 0, next)
                if (read < 0) break
                // next is always at least 1 here, so a zero-byte read is no progress and is
                // treated as invalid.
                creditRequire(read > 0, "credit_journal_invalid")
                out.write(buffer, 0, read)
                creditRequire(out.size() <= 65536, "credit_journal_invalid")
            }
        } catch (item: CreditIssue) {
            throw item
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_unreadable")
        } finally {
            // The read buffer is wiped; close runs last, so a failing close still parks the
            // stream.
            buffer.fill(0)
            close(input)
        }
        val encrypted = out.toByteArray()
        val plain =
            try {
                crypto.open(aad(record), encrypted)
            } catch (_: Exception) {
                throw CreditIssue("credit_journal_unreadable")
            } finally {
                encrypted.fill(0)
            }
        return try {
            DataInputStream(ByteArrayInputStream(plain)).use {
                // The layout must match commit's writer: int 1, "cancelled", then endpoint,
                // tenant, instance, request, fingerprint and digest.
                creditRequire(it.readInt() == 1 && it.readUTF() == "cancelled", "credit_journal_invalid")
                val evidence =
                    CreditV3ProvisionalEvidence(
                        it.readUTF(),
                        it.readUTF(),
                        it.readUTF(),
                        it.readUTF(),
                        it.readUTF(),
                        it.readUTF(),
                    )
                // Trailing bytes after the six fields make the record invalid.
                creditRequire(it.read() == -1, "credit_journal_invalid")
                evidence
            }
        } catch (item: CreditIssue) {
            throw item
        } catch (_: Exception) {
            throw CreditIssue("credit_journal_unreadable")
        } finally {
            plain.fill(0)
        }
    }

    internal fun commit(record: CreditInstanceRecord, hash: String, check: () -> Boolean): CreditV3ProvisionalEvidence =
        synchronized(gate) {
            current(check)
            available()
            // Validates the hash format before touching any file.
            CreditRedemptionModels.hash(hash)
            val (evidence, pending) = files(record)
            // A leftover pending file means an earlier commit did not finish, and it must go
            // through recover first.
            creditRequire(!exists(pending), "credit_journal_finalize_required")
            // Existing evidence is returned only if it decodes and matches this record and hash;
            // otherwise the call fails.
            if (!exists(evidence)) {
                val value =
                    CreditV3ProvisionalEvidence(
                        record.endpointHash,
                        record.tenantId,
                        record.tenantInstanceId,
                        record.requestId,
                        record.codeHash,
                        hash,
                    )
                val output = ByteArrayOutputStream()
                DataOutputStream(output).use {
                    it.writeInt(1)
                    it.writeUTF("cancelled")
                    it.writeUTF(value.endpointHash)
                    it.writeUTF(value.tenantId)
                    it.writeUTF(value.tenantInstanceId)
                    it.writeUTF(value.requestId)
                    it.writeUTF(value.cardFingerprint)
                    it.writeUTF(value.cardDigest)
                }
                val plain = output.toByteArray()
                val encrypted =
                    try {
                        crypto.seal(aad(record), plain)
                    } finally {
                        plain.fill(0)
                    }
                try {
                    current(check)
                    val writer = io.openWrite(pending)
                    try {
                        writer.write(encrypted)
                        writer.sync()
                    } catch (error: Exception) {
                        // Removes the partial pending file when the write or sync fails, then
                        // rethrows.
                        io.delete(pending)
                        throw error
                    } finally {
                        close(writer)
                    }
                    current(check)
                    // Refuses to overwrite evidence that exists by now; the synced pending file
                    // stays in place.
                    creditRequire(!exists(evidence), "credit_evidence_conflict")
                    io.replace(pending, evidence)
                    // Reads the replaced file back to prove it decrypts and matches before
                    // returning it.
                    val written = decode(evidence, record)
                    matches(record, written, hash)
                    current(check)
                    written
                } catch (item: CreditIssue) {
                    throw item
                } catch (_: Exception) {
                    throw CreditIssue("credit_journal_write_failed")
                } finally {
                    encrypted.fill(0)
                }
            } else {
                val value = decode(evidence, record)
                matches(record, value, hash)
                current(check)
                value
            }
        }

    /**
     * A surviving pending file is verified, synced again and promoted. If evidence also exists, an
     * equal copy still needs manual cleanup, and a different one is a conflict.
     */
    internal fun recover(record: CreditInstanceRecord, hash: String, check: () -> Boolean): CreditV3ProvisionalEvidence =
        synchronized(gate) {
            current(check)
            available()
            CreditRedemptionModels.hash(hash)
            val (evidence, pending) = files(record)
            if (exists(pending)) {
                val value = decode(pending, record)
                matches(record, value, hash)
                if (exists(evidence)) {
                    val existing = decode(evidence, record)
                    matches(record, existing, hash)
                    creditRequire(existing == value, "credit_evidence_conflict")
                    throw CreditIssue("credit_evidence_manual_cleanup_required")
                }
                // Reopens pending only to sync it to storage again before the replace.
                val writer = io.openSync(pending)
                try {
                    writer.sync()
                } finally {
                    close(writer)
                }
                current(check)
                creditRequire(!exists(evidence), "credit_evidence_conflict")
                io.replace(pending, evidence)
            }
            // Without a pending file, evidence must already exist, or decode fails with
            // credit_evidence_missing.
            val value = decode(evidence, record)
            matches(record, value, hash)
            current(check)
            value
        }

    companion object {
        // One gate per canonical root path, shared by all journals on that root.
        private val gates = ConcurrentHashMap<String, Gate>()
    }
}
