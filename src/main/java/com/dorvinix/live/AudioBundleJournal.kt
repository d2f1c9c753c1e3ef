/*
 * Keeps an on-disk binary journal of outgoing audio-bundle requests for one namespace, so a
 * request is reserved before sending, moved through phases as responses arrive, then exported and
 * removed. Each public call holds a lock shared by every instance that resolves to the same
 * directory. It reads and validates the whole file, then rewrites the full list through a synced
 * temporary file that the replace function moves over the journal. Path checks run around every
 * read and write. Open I/O leases and pendingTransport block archiving while requests may still be
 * in flight.
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The default replace is an atomic move that overwrites the journal. pendingTransport is consulted
 * by hasActiveIo, so busy traffic outside these leases also counts as active I/O.
 */
class AudioBundleJournal @JvmOverloads constructor(
    root: File,
    val namespace: String,
    private val replace: (File, File) -> Unit = { a, b -> java.nio.file.Files.move(a.toPath(), b.toPath(),
        java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING) },
    private val pendingTransport: () -> Boolean = { AudioBundleApi.busy() },
) {
    // Canonicalized once here. boundary later compares it with a fresh canonical form to notice
    // the root being redirected after construction.
    private val trustedRoot = root.canonicalFile
        private val dir: File
        private val file: File
    private val lock: Any

    init {
        // The namespace must be exactly 20 or 64 lowercase hex characters, so it is always a
        // single path segment with no separators or dots.
        require(Regex("[a-f0-9]{20}|[a-f0-9]{64}").matches(namespace))
        check(trustedRoot.isDirectory || trustedRoot.mkdirs())
        dir = File(trustedRoot, namespace); check(dir.isDirectory || dir.mkdir())
        // Rejects a linked directory, or one whose canonical parent is not the root, so the
        // journal cannot resolve outside the root.
        require(!java.nio.file.Files.isSymbolicLink(dir.toPath()) && dir.canonicalFile.parentFile == trustedRoot)
        file = File(dir, "operations.bin")
        val key = dir.canonicalPath
        // Locks are keyed by canonical path in a companion map, so separate instances for the same
        // directory serialize on one monitor; entries are never removed.
        lock = locks.computeIfAbsent(key) { Any() }
    }

    // Re-run before each read and write because the directory or journal may be replaced by a link
    // after construction.
    private fun boundary() { if (trustedRoot.canonicalFile != trustedRoot || dir.canonicalFile.parentFile != trustedRoot ||
        java.nio.file.Files.isSymbolicLink(dir.toPath()) || java.nio.file.Files.isSymbolicLink(file.toPath()))
        throw IllegalArgumentException("本机多音色记录路径无法确认。") }

    // Besides field ranges, this enforces several rules. The body must be 1 to 4096 UTF-8 bytes
    // and match bodyHash. createdAt must lie below 2^53. Nonzero unknownCells need mayHaveCharges.
    // A window id is present exactly for plan and bind. A server hash requires
    // observedRequestHash, and an observed record without one is allowed only for prepare. Method
    // and path must fit the kind, e.g. prepare on target x needs POST /v1/audio-bundles/x/prepare.
    private fun valid(r: BundleJournalRecord) { require(BundleChecks.id(r.requestId) && BundleChecks.id(r.targetId) &&
        r.kind in kinds && r.phase in phases && r.createdAt in 1L..<9007199254740992L &&
        (r.windowId == null || BundleChecks.id(r.windowId)) && (r.resourceId == null || BundleChecks.id(r.resourceId)) &&
        r.body.toByteArray(Charsets.UTF_8).size in 1..4096 &&
        BundleChecks.sha(r.body.toByteArray(Charsets.UTF_8)) == r.bodyHash &&
        r.method in setOf("POST", "DELETE") && AudioBundleApi.allowed(r.path, r.method) &&
        r.unknownCells in 0..200 && r.confirmedAssets in 0..200 && (r.unknownCells <= 0 || r.mayHaveCharges) &&
        (r.kind in setOf("plan", "bind") == (r.windowId != null)) &&
        !(r.serverRequestHash != null && !BundleChecks.digest(r.serverRequestHash)) &&
        !((r.observedRequestHash || r.serverRequestHash != null) &&
        (!r.observedRequestHash || (r.serverRequestHash == null && r.kind != "prepare"))) && when (r.kind) {
        "plan" -> r.method == "POST" && r.path == "/v1/audio-bundles"
        "bind" -> r.method == "POST" && r.path == "/v1/sessions/${r.targetId}/audio-bundle"
        "prepare" -> r.method == "POST" && r.path == "/v1/audio-bundles/${r.targetId}/prepare"
        else -> r.method == "DELETE" && r.path == "/v1/audio-bundles/${r.targetId}" }) }

    private fun read(): List<BundleJournalRecord> {
        // A missing journal reads as an empty list rather than an error.
        boundary(); if (!file.exists()) return emptyList()
        require(file.isFile && file.length() <= MAX_BYTES)
        return DataInputStream(
            ByteArrayInputStream(FileInputStream(file).use { input ->
                val output = java.io.ByteArrayOutputStream(); val buffer = ByteArray(8192)
                // Reads at most one byte past the limit so an oversized file is rejected.
                while (true) {
                    // Each read is capped so at most MAX_BYTES + 1 bytes are collected. At 524288
                    // bytes only one more byte is allowed, and that byte makes the size check
                    // fail.
                    val remaining = (MAX_BYTES + 1 - output.size()).coerceAtMost(buffer.size)
                    val read = input.read(buffer, 0, remaining)
                    if (read < 0) break
                    // A zero-length read falls back to a single-byte read, so the loop still
                    // advances or detects end of stream.
                    if (read == 0) {
                        val byte = input.read()
                        if (byte < 0) break
                        output.write(byte)
                    } else {
                        output.write(buffer, 0, read)
                    }
                    require(output.size() <= MAX_BYTES)
                }
                output.toByteArray()
            })
        ).use { input ->
            require(input.readUTF() == "kirin-audio-bundle-journal" && input.readInt() == 2 && input.readUTF() == namespace)
            val count = input.readInt(); require(count in 0..MAX_RECORDS)
            buildList<BundleJournalRecord> {
                repeat(count) {
                    // Field order must mirror write exactly. The three nullable strings are stored
                    // as blank and decoded back to null here.
                    val r = BundleJournalRecord(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(),
                        input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF().ifBlank { null },
                        input.readUTF().ifBlank { null }, input.readLong(), input.readUTF(), input.readBoolean(),
                        input.readInt(), input.readInt(), input.readBoolean(), input.readUTF().ifBlank { null })
                    valid(r); add(r)
                }
            }.also {
                // Trailing bytes or a repeated requestId make the whole journal unreadable.
                require(input.read() == -1 && it.map { r -> r.requestId }.toSet().size == it.size)
            }
        }
    }

    private fun write(records: List<BundleJournalRecord>) {
        boundary(); require(records.size <= MAX_RECORDS)
        // A leftover temporary file means an earlier write has not been cleaned up yet.
        require(dir.listFiles()?.none { it.name.matches(Regex("operations-[a-f0-9-]{36}\\.tmp")) } == true) {
            "上次记录临时文件尚待清理，未提交新请求。" }
        val temporary = File(dir, "operations-${UUID.randomUUID()}.tmp")
        // The finally block deletes the temporary file whenever it still exists, which is only
        // when the move did not happen.
        try {
            FileOutputStream(temporary).use { output ->
                DataOutputStream(output).apply {
                    writeUTF("kirin-audio-bundle-journal"); writeInt(2); writeUTF(namespace); writeInt(records.size)
                    records.forEach { r -> valid(r); writeUTF(r.requestId); writeUTF(r.kind); writeUTF(r.targetId)
                        writeUTF(r.method); writeUTF(r.path); writeUTF(r.body); writeUTF(r.bodyHash)
                        writeUTF(r.windowId ?: ""); writeUTF(r.resourceId ?: ""); writeLong(r.createdAt); writeUTF(r.phase)
                        writeBoolean(r.mayHaveCharges); writeInt(r.unknownCells); writeInt(r.confirmedAssets)
                        writeBoolean(r.observedRequestHash); writeUTF(r.serverRequestHash ?: "") }
                    // The descriptor is synced before the move, so the file that replaces the
                    // journal is fully on disk.
                    flush(); output.fd.sync() } }
            // Size and path checks are repeated just before replacing, since time has passed since
            // the first boundary call.
            require(temporary.length() <= MAX_BYTES); boundary(); replace(temporary, file)
        } finally { if (temporary.exists()) temporary.delete() }
    }

    // Newest first by creation time.
    fun all() = synchronized(lock) { read().sortedByDescending { it.createdAt } }

    // Idempotent by requestId: a repeat returns the stored record, but only if hash, path, kind
    // and target match; otherwise it throws.
    fun reserve(intent: BundleOriginalIntent, targetId: String): BundleJournalRecord = synchronized(lock) {
        require(intent.context.namespace == namespace)
        val record = BundleJournalRecord(intent.requestId, intent.kind, targetId, intent.method,
            intent.path, intent.body, intent.payloadSha256, intent.windowId, intent.resourceId,
            System.currentTimeMillis()); valid(record)
        val current = read(); val old = current.firstOrNull { it.requestId == record.requestId }
        if (old != null) {
            require(old.bodyHash == record.bodyHash && old.path == record.path &&
                old.kind == record.kind && old.targetId == record.targetId)
            return@synchronized old
        }
        // Only one unsettled record per kind and target may exist at a time.
        require(current.none { it.kind == record.kind && it.targetId == record.targetId && unsettled(it) }) {
            "同一目标尚有原任务待核对，未建立新编号。" }
        // New ids are refused once 64 records are held, until some are archived and removed.
        require(current.size < MAX_RECORDS) { "本机记录已满，请先导出、核验并明确整理本机跟踪。" }
        write(current + record); record
    }

    fun phase(requestId: String, phase: String) = synchronized(lock) {
        // single throws when the id is absent, so phase updates never create records.
        val current = read(); val old = current.single { it.requestId == requestId }
        require(phase in setOf("submitted", "outcome_unknown"))
        old.copy(phase = phase).also { updated -> write(current.map { if (it.requestId == requestId) updated else it }) }
    }

    fun accept(requestId: String, operation: BundleOperation) = synchronized(lock) {
        val current = read(); val old = current.single { it.requestId == requestId }
        require(operation.requestId == requestId && operation.kind == old.kind &&
            (old.resourceId == null || old.resourceId == operation.resourceId))
        if (operation is BundleOperation.Plan) require(operation.windowId == old.windowId)
        if (operation is BundleOperation.Bind) require(operation.windowId == old.windowId)
        if (operation is BundleOperation.Retired && operation.kind == "plan")
            require(operation.windowId == old.windowId)
        // Once a server hash has been recorded, every later response for the request must carry
        // the same hash.
        if (old.observedRequestHash) require(operation.requestHash == old.serverRequestHash) {
            "原任务的服务指纹发生变化，未替换记录。" }
        // Only Prepare, Delete and Retired report unknown cells; other operations keep the stored
        // count.
        val unknown = when (operation) {
            is BundleOperation.Prepare -> operation.unknownCells
            is BundleOperation.Delete -> operation.unknownCells
            is BundleOperation.Retired -> operation.unknownCells
            else -> old.unknownCells
        }
        // Charges are sticky: once the old record or any response flags them, mayHaveCharges stays
        // true.
        val status = operation.status; val charges = when (operation) {
            is BundleOperation.Prepare -> operation.mayHaveCharges
            is BundleOperation.Delete -> operation.mayHaveCharges
            is BundleOperation.Retired -> operation.mayHaveCharges
            else -> false
        }
        // Only Prepare refreshes confirmedAssets; every other operation keeps the stored value.
        val confirmed = when (operation) {
            is BundleOperation.Prepare -> operation.confirmedAssets
            is BundleOperation.Delete -> old.confirmedAssets
            is BundleOperation.Retired -> old.confirmedAssets
            else -> old.confirmedAssets
        }
        // A Bind response is stored as bound_unverified regardless of its status, and the server
        // hash is marked observed from now on.
        val updated = old.copy(resourceId = operation.resourceId,
            phase = if (operation is BundleOperation.Bind) "bound_unverified" else status,
            mayHaveCharges = old.mayHaveCharges || charges,
            unknownCells = unknown,
            confirmedAssets = confirmed,
            observedRequestHash = true,
            serverRequestHash = operation.requestHash)
        // Checked after merging. For example, three unknown cells with no charges ever flagged
        // fail here before anything is written.
        valid(updated)
        write(current.map { if (it.requestId == requestId) updated else it }); updated
    }

    fun known(
        requestId: String,
        phase: String,
        resourceId: String?,
        charges: Boolean = false,
        unknown: Int = 0,
    ) = synchronized(lock) {
        val current = read(); val old = current.single { it.requestId == requestId }
        // A resource id may be filled in once but never changed to a different one.
        require(old.resourceId == null || resourceId == null || old.resourceId == resourceId)
        val updated = old.copy(resourceId = resourceId ?: old.resourceId, phase = phase,
            mayHaveCharges = old.mayHaveCharges || charges, unknownCells = unknown)
        valid(updated)
        write(current.map { if (it.requestId == requestId) updated else it }); updated
    }

    fun beginIo(): BundleJournalIoLease = synchronized(lock) {
        val key = dir.canonicalPath; val id = UUID.randomUUID()
        // Leases are tracked per canonical path in a process-wide map, so every instance on the
        // same directory sees them.
        activeIo.computeIfAbsent(key) { mutableSetOf() }.add(id)
        // Settling a lease removes its id and drops the path entry once its set is empty.
        BundleJournalIoLease({ settled -> synchronized(lock) {
            activeIo[key]?.let { it.remove(settled); if (it.isEmpty()) activeIo.remove(key) } } }, id)
    }

    fun hasActiveIo() = synchronized(lock) {
        activeIo[dir.canonicalPath]?.isNotEmpty() == true || pendingTransport()
    }

    @Throws(IOException::class)
    fun archiveSnapshot(requestId: String): BundleArchiveSnapshot = synchronized(lock) {
        // Refuses to export while a lease is open or transport is busy.
        if (hasActiveIo()) throw IllegalStateException("原请求仍在实际执行，请等待结算。")
        val record = read().single { it.requestId == requestId }
        val key = dir.canonicalPath
        BundleArchiveSnapshot(key, namespace, record, BundleArchivePolicy.export(namespace, record))
    }

    fun removeArchived(
        snapshot: BundleArchiveSnapshot,
        readBack: ByteArray,
        confirmedLocalOnly: Boolean,
        confirmedRisk: Boolean,
    ) = synchronized(lock) {
        // The snapshot must come from this directory and namespace, and the exported bytes read
        // back must verify before anything is removed.
        require(snapshot.journalKey == dir.canonicalPath && snapshot.namespace == namespace &&
            snapshot.verifies(readBack)) { "导出文件读回不一致，原记录已保留。" }
        val current = read(); val record = current.single { it.requestId == snapshot.record.requestId }
        // Any change to the record since export, such as a phase update, forces a fresh export.
        require(record == snapshot.record) { "原记录已变化，请重新导出核对。" }
        BundleArchivePolicy.requireRemovable(
            record, hasActiveIo(), confirmedLocalOnly, confirmedRisk)
        write(current.filterNot { it.requestId == record.requestId })
    }

    @Throws(IOException::class)
    fun cleanupTemporary() = synchronized(lock) {
        boundary()
        // Each temporary file must be a non-linked entry directly in the directory. A failed
        // delete throws and leaves the remaining files in place.
        dir.listFiles()?.filter { it.name.matches(Regex("operations-[a-f0-9-]{36}\\.tmp")) }?.forEach { file ->
            require(!java.nio.file.Files.isSymbolicLink(file.toPath()) &&
                file.canonicalFile.parentFile == dir.canonicalFile)
            check(file.delete()) { "临时记录尚未清理。" }
        }
    }

    companion object {
        /**
         * 512 KiB, applied both to the stored file and to the streamed read.
         */
        private const val MAX_BYTES = 512 * 1024
        const val MAX_RECORDS = 64
        private val locks = ConcurrentHashMap<String, Any>()
        private val activeIo = ConcurrentHashMap<String, MutableSet<UUID>>()
        private val kinds = setOf("plan", "prepare", "bind", "delete")
        private val phases = setOf("prepared", "submitted", "planned", "bound", "bound_unverified",
            "reviewed_current", "queued", "preparing", "ready", "failed", "uncertain", "cancelled",
            "revoked", "deleting", "cleanup_pending", "deleted", "outcome_unknown")
        /**
         * Phases that count as settled. Every other valid phase keeps a record unsettled.
         */
        private val known = setOf("planned", "bound", "reviewed_current", "ready", "failed",
            "cancelled", "revoked", "deleted")

        /**
         * For example, phase ready with 0 unknown cells can be forgotten, but with 2 it cannot.
         */
        fun canForget(r: BundleJournalRecord): Boolean = r.phase in known && r.unknownCells == 0

        /**
         * The exact complement of canForget, because valid keeps unknownCells at 0 or above.
         */
        fun unsettled(r: BundleJournalRecord): Boolean = r.phase !in known || r.unknownCells > 0
    }
}
