/*
 * Keeps a small per-namespace library of audio tracks under root: a binary manifest records the
 * tracks, their play order and a base gain, and an audio subdirectory holds one content-named file
 * per track plus in-progress import part files. All instances whose directory resolves to the same
 * canonical path share one Shared object, which is both the lock and the holder of the initialized
 * flag, the single import slot and the per-track pin tokens. Every public call rereads and fully
 * validates the manifest. Changes are published by writing a whole new manifest with a higher
 * revision. Imports stream bytes outside the lock, then commit under it against the revision the
 * ticket expected.
 */
package com.dorvinix.live

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * File moves and deletions go through disk; the two-argument constructor passes BgmDisk.
 */
internal class BgmLibrary(
    private val root: File,
    val namespace: String,
    private val disk: BgmFileOperations,
) {
    constructor(root: File, namespace: String) : this(root, namespace, BgmDisk)

    private val directory = File(root, namespace)
    private val audio = File(directory, "audio")
    private val manifest = File(directory, "manifest.bin")
    private val shared: Shared

    init {
        validateNamespace(namespace)
        // 逐级拒绝符号链接，缺失的目录按需创建。
        listOf(root, directory, audio).forEach {
            if (Files.isSymbolicLink(it.toPath())) throw BgmException("invalid_manifest")
            // The order root, directory, audio matters because each entry sits inside the one
            // before it, and mkdirs also creates missing parents.
            if (!it.isDirectory && !it.mkdirs()) throw BgmException("storage_unavailable")
        }
        // 创建后再比较规范父路径，确认目录仍位于预期的父目录之下。
        if (directory.canonicalFile.parentFile != root.canonicalFile || audio.canonicalFile.parentFile != directory.canonicalFile) throw BgmException("invalid_manifest")
        // 指向同一目录的实例共享同一份锁和状态。
        shared = locks.computeIfAbsent(directory.canonicalPath) { Shared() }
    }

    /**
     * Rejects a path that is itself a symbolic link or whose canonical parent is not the audio
     * directory, so a name that resolves elsewhere, for example through "..", fails as
     * invalid_manifest.
     */
    private fun checked(file: File): File {
        if (Files.isSymbolicLink(file.toPath()) || file.canonicalFile.parentFile != audio.canonicalFile) throw BgmException("invalid_manifest")
        return file
    }
    /**
     * Uses the part of relativeFile after its first '/' as the name under audio; without a '/',
     * substringAfter returns the whole string.
     */
    private fun resource(track: BgmTrack): File = checked(File(audio, track.relativeFile.substringAfter('/')))
    private fun files(): List<File> {
        if (Files.isSymbolicLink(audio.toPath()) || audio.canonicalFile.parentFile != directory.canonicalFile) throw BgmException("invalid_manifest")
        // listFiles returns null when the directory cannot be listed, which is reported as
        // storage_unavailable.
        return audio.listFiles()?.map { file ->
            checked(file)
            // 目录里只允许音频文件和导入临时文件，其余一律视为损坏。
            if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                !(audioName.matches(file.name) || partName.matches(file.name))
            ) throw BgmException("invalid_manifest")
            file
        } ?: throw BgmException("storage_unavailable")
    }
    /**
     * Sums every file in audio, including part files and unreferenced files; Math.addExact throws
     * ArithmeticException on overflow.
     */
    private fun managed(): Long = files().fold(0L) { total, file -> Math.addExact(total, file.length()) }

    private fun load(): Manifest {
        // A missing manifest reads as an empty library at revision 1, so a fresh namespace needs
        // no setup write.
        if (!manifest.exists()) return Manifest(1, emptyList(), BgmPreferences(emptyList()))
        // manifest 文件大小上限为 64 KiB。
        if (Files.isSymbolicLink(manifest.toPath()) || manifest.canonicalFile.parentFile != directory.canonicalFile || manifest.length() > MAX_MANIFEST_BYTES) throw BgmException("invalid_manifest")
        try {
            DataInputStream(BufferedInputStream(FileInputStream(manifest))).use { input ->
                if (input.readUTF() != MAGIC || input.readInt() != 1) throw BgmException("unsupported_schema")
                // 命名空间不符视为 manifest 损坏。
                if (input.readUTF() != namespace) throw BgmException("invalid_manifest")
                // Fields are read in exactly the order write emits them; any change to one side
                // must be made to the other.
                val revision = input.readLong(); val gain = input.readDouble(); val count = input.readInt()
                // The gain range matches validateGain, and the revision range matches what
                // nextRevision can produce.
                if (revision !in 1..MAX_REVISION || !gain.isFinite() || gain !in 0.0..0.4 || count !in 0..MAX_TRACKS) throw BgmException("invalid_manifest")
                val tracks = List(count) {
                    val id = input.readUTF(); val sha = input.readUTF(); val name = input.readUTF(); val relative = input.readUTF()
                    val format = input.readUTF(); val bytes = input.readLong(); val duration = input.readLong()
                    val item = BgmTrack(id, sha, name, bytes, duration, format)
                    // 任一曲目字段不合法都视为整个 manifest 损坏。
                    if (!uuid(id) || !hex.matches(sha) || !validName(name) || format !in listOf("mp3", "m4a_aac") || relative != item.relativeFile || bytes !in 1..MAX_TRACK_BYTES || duration !in 1_000L..1_800_000L) throw BgmException("invalid_manifest")
                    // resource is called only for its path check, so a relativeFile that would
                    // resolve outside audio fails the whole load.
                    resource(item); item
                }
                // Duplicate ids or hashes shrink the set below count: three tracks with two
                // sharing an id give a set of size 2, not 3, and the load fails.
                if (tracks.map(BgmTrack::id).toSet().size != count || tracks.map(BgmTrack::sha256).toSet().size != count) throw BgmException("invalid_manifest")
                // order 只接受曲库逐项“相同字符串 + 相同存在性 + 无空缺/重复顺序”不变量。
                val orderCount = input.readInt(); if (orderCount != count) throw BgmException("invalid_manifest")
                val order = List(orderCount) { input.readUTF() }
                // read() must return -1, so any trailing bytes after the order list make the
                // manifest invalid.
                if (order.toSet().size != count || order.toSet() != tracks.map { it.id }.toSet() || input.read() != -1) throw BgmException("invalid_manifest")
                return Manifest(revision, tracks, BgmPreferences(order, gain))
            }
        } catch (error: BgmException) {
            // BgmException codes from the checks above pass through unchanged.
            throw error
        } catch (_: Exception) {
            // Any other failure while parsing, such as a truncated file or malformed UTF data, is
            // reported as invalid_manifest.
            throw BgmException("invalid_manifest")
        }
    }

    private fun write(value: Manifest) {
        // 先写入同目录临时文件并同步到磁盘，再替换 manifest；临时文件最终总会被删除。
        val temp = File(directory, "manifest-${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temp).use { fileOutput ->
                DataOutputStream(fileOutput).apply {
                    writeUTF(MAGIC); writeInt(1); writeUTF(namespace); writeLong(value.revision); writeDouble(value.preferences.baseGain)
                    writeInt(value.tracks.size)
                    value.tracks.forEach { track -> listOf(track.id, track.sha256, track.displayName, track.relativeFile, track.format).forEach { writeUTF(it) }; writeLong(track.byteLength); writeLong(track.durationMs) }
                    writeInt(value.preferences.trackIds.size); value.preferences.trackIds.forEach { writeUTF(it) }
                    // The descriptor is synced before the replace so that the bytes are on storage
                    // when the new manifest takes the old one's place.
                    flush(); fileOutput.fd.sync()
                }
            }
            disk.replace(temp, manifest)
        } catch (_: Exception) { throw BgmException("storage_unavailable") } finally { temp.delete() }
    }

    /**
     * Tracks are returned in preference order. first{} cannot miss because load requires the order
     * ids to equal the track ids as a set.
     */
    fun snapshot(): BgmSnapshot = synchronized(shared) {
        val current = initialize(); val (managed, orphan) = ledger(current)
        BgmSnapshot(current.preferences.trackIds.map { id -> current.tracks.first { it.id == id } }, current.preferences, current.revision, managed, orphan)
    }

    /**
     * Unreferenced files are deleted only while no import holds the slot. The nested snapshot call
     * works because synchronized is reentrant.
     */
    fun cleanup(): BgmSnapshot = synchronized(shared) { if (shared.activeImport != null) throw BgmException("import_busy"); clean(load()); snapshot() }

    /**
     * validateGain fails with IllegalArgumentException from require, not with a BgmException.
     */
    fun updateGain(gain: Double): BgmSnapshot = synchronized(shared) {
        validateGain(gain)
        val current = initialize()
        // 值未变时不推进 revision。
        if (gain != current.preferences.baseGain) write(current.copy(revision = nextRevision(current), preferences = current.preferences.copy(baseGain = gain)))
        snapshot()
    }

    /**
     * Refuses while any track is pinned. direction -1 moves the track earlier and +1 moves it
     * later. At an edge nothing is written and the revision stays the same: for order [a, b, c],
     * move(c, 1) gives target 3, outside 0..2.
     */
    fun move(id: String, direction: Int): BgmSnapshot = synchronized(shared) { if (shared.activeImport != null) throw BgmException("import_busy"); if (shared.pins.isNotEmpty()) throw BgmException("audio_unavailable"); require(direction == -1 || direction == 1); val current = initialize(); val order = current.preferences.trackIds.toMutableList(); val index = order.indexOf(id); if (index < 0) throw BgmException("audio_unavailable"); val target = index + direction; if (target in order.indices) { Collections.swap(order, index, target); write(current.copy(revision = nextRevision(current), preferences = current.preferences.copy(trackIds = order))) }; snapshot() }

    /**
     * Refuses only when this particular track has outstanding pins, unlike move, which refuses
     * when any track is pinned.
     */
    fun delete(id: String): BgmSnapshot = synchronized(shared) { if (shared.activeImport != null) throw BgmException("import_busy"); if (!shared.pins[id].isNullOrEmpty()) throw BgmException("audio_unavailable"); val current = initialize(); val track = current.tracks.find { it.id == id } ?: throw BgmException("audio_unavailable")
        val updated = current.copy(revision = nextRevision(current), tracks = current.tracks.filterNot { it.id == id }, preferences = current.preferences.copy(trackIds = current.preferences.trackIds.filterNot { it == id }))
        // 先发布不再引用该曲目的 manifest，再删除资源文件。
        write(updated)
        // 资源文件删除失败时报告待清理。
        if (!disk.delete(resource(track))) throw BgmException("cleanup_pending")
        snapshot()
    }

    fun pin(id: String): BgmPinnedTrack = synchronized(shared) {
        val current = initialize(); val track = current.tracks.find { it.id == id } ?: throw BgmException("audio_unavailable")
        // The file must exist and have the length recorded in the manifest before a pin is handed
        // out.
        val resource = resource(track); if (!resource.isFile || resource.length() != track.byteLength) throw BgmException("audio_unavailable")
        // 每次固定使用独立令牌，释放时只移除自己的令牌，同一曲目的其他固定不受影响。
        val token = UUID.randomUUID().toString(); shared.pins.getOrPut(id, ::mutableSetOf) += token
        // The release callback takes the lock itself. Removing an emptied set keeps the pins map
        // empty once all pins are released, which is what move checks.
        BgmPinnedTrack(track, resource) { synchronized(shared) { shared.pins[id]?.let { set -> set.remove(token); if (set.isEmpty()) shared.pins.remove(id) } } }
    }

    /**
     * Validates the ticket and namespace, reserves the import slot, streams the input into a part
     * file while hashing it, inspects it, then under the lock either returns an existing duplicate
     * or moves the file into place and publishes a new manifest.
     */
    fun importLocal(ticket: BgmImportTicket, name: String, open: () -> InputStream, inspect: (File, BgmImportTicket) -> BgmAudioInfo): BgmImportResult {
        ticket.check(); if (ticket.namespace != namespace) throw BgmException("identity_changed")
        // The part file is named from the ticket's operationId, and checked keeps it inside audio.
        val temp = checked(File(audio, "import-${ticket.operationId}.part"))
        // 在锁内占用唯一的导入槽，并按剩余容量与单曲上限确定本次最多可写入的字节数。
        val budget = synchronized(shared) { val current = initialize(); if (shared.activeImport != null) throw BgmException("import_busy"); if (current.revision != ticket.expectedManifestRevision) throw BgmException("library_changed"); if (current.tracks.size >= MAX_TRACKS) throw BgmException("library_full"); val (managed, orphan) = ledger(current); if (orphan != 0L) throw BgmException("cleanup_pending"); (MAX_LIBRARY_BYTES - managed).takeIf { it > 0 }?.let { shared.activeImport = ticket.operationId; minOf(MAX_TRACK_BYTES, it) } ?: throw BgmException("library_full") }
        // Errors are recorded in failure rather than thrown, so the final locked block always runs
        // to delete the part file and release the import slot.
        var publishedFile: File? = null; var result: BgmImportResult? = null; var failure: Throwable? = null
        try {
            // Budget example: with 180 MiB already managed, budget is min(50 MiB, 20 MiB) = 20
            // MiB; with 100 MiB managed it is the 50 MiB track cap.
            ticket.check(); val digest = MessageDigest.getInstance("SHA-256"); var total = 0L
            // 读取期间输入流登记在令牌上，便于取消时关闭；结束后无论成败都注销并关闭。
            val input = open()
            // Each read asks for at most budgetLeft + 1 bytes. A stream exactly at the budget
            // therefore ends cleanly, while one extra byte trips the limit: with 20 MiB written of
            // a 20 MiB budget, want is 1, and a returned byte exceeds budgetLeft = 0. A
            // zero-length read falls back to a single-byte read() so the loop cannot spin.
            try { ticket.register(input); FileOutputStream(temp).use { output -> val buffer = ByteArray(32 * 1024); while (true) { ticket.check(); val budgetLeft = budget - total; val want = minOf(buffer.size.toLong(), budgetLeft + 1).toInt(); var read = input.read(buffer, 0, want); if (read == 0) { val byte = input.read(); read = if (byte < 0) -1 else 1.also { buffer[0] = byte.toByte() } }; ticket.check(); if (read < 0) break; if (read > budgetLeft) throw BgmException(if (budget == MAX_TRACK_BYTES) "track_too_large" else "library_full"); output.write(buffer, 0, read); digest.update(buffer, 0, read); total += read }; output.flush(); output.fd.sync() } } finally { ticket.unregister(input); input.close() }
            // An empty stream is rejected before inspect runs.
            if (total <= 0) throw BgmException("unsupported_audio"); ticket.check()
            // 检查音频信息后再次确认令牌仍然有效。
            val info = inspect(temp, ticket); ticket.check()
            // These bounds match the ones load enforces, so a published track always passes
            // validation on reload.
            if (info.durationMs !in 1_000L..1_800_000L || info.format !in listOf("mp3", "m4a_aac")) throw BgmException("unsupported_audio")
            // Lowercase two-digit hex per byte produces the 64-character form that the hex pattern
            // and audio file names require.
            val sha = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
            result = synchronized(shared) {
                ticket.commit {
                // The lock was released while streaming, so the manifest is reloaded here and its
                // revision checked again against the ticket.
                val current = load(); if (current.revision != ticket.expectedManifestRevision) throw BgmException("library_changed")
                // 按内容去重：已有相同哈希的曲目时删除临时文件并返回该曲目；已有文件损坏时报告不可用。
                current.tracks.find { it.sha256 == sha }?.let { duplicate -> val file = resource(duplicate); if (!file.isFile || file.length() != duplicate.byteLength) throw BgmException("audio_unavailable"); if (!disk.delete(temp)) throw BgmException("cleanup_pending"); BgmImportResult(duplicate, true) } ?: run {
                    // 发布前重新检查曲目数和总容量。
                    if (current.tracks.size >= MAX_TRACKS || managed() > MAX_LIBRARY_BYTES) throw BgmException("library_full")
                    // The display name is sanitized by displayName, and the stable path is derived
                    // through resource.
                    val track = BgmTrack(UUID.randomUUID().toString(), sha, displayName(name), total, info.durationMs, info.format); val stable = resource(track)
                    // An existing stable file is never overwritten. publishedFile is set only after
                    // the move, so the catch blocks can tell whether bytes were published.
                    if (stable.exists()) throw BgmException("cleanup_pending"); disk.replace(temp, stable); publishedFile = stable
                    // The new track is appended at the end of the play order.
                    write(current.copy(revision = nextRevision(current), tracks = current.tracks + track, preferences = current.preferences.copy(trackIds = current.preferences.trackIds + track.id)))
                    BgmImportResult(track, false)
                }
                }
            }
        } catch (error: BgmException) { failure = if (publishedFile != null) BgmException("cleanup_pending") else error } catch (_: Exception) { failure = if (publishedFile != null) BgmException("cleanup_pending") else try { if (!ticket.isCurrent()) ticket.check(); BgmException("storage_unavailable") } catch (error: Throwable) { error } } catch (error: Throwable) { failure = error }
        // The slot is cleared only if it still holds this ticket's operation id.
        return synchronized(shared) {
            try { if (temp.exists() && !disk.delete(temp)) failure = BgmException("cleanup_pending") } finally { if (shared.activeImport == ticket.operationId) shared.activeImport = null }
            // 临时文件无法删除时，以待清理错误取代原来的结果。
            when (val error = failure) { null -> result!!; else -> throw error }
        }
    }

    /**
     * The first call for a shared directory deletes files the manifest does not reference, such as
     * part files left by an earlier run; later calls skip this.
     */
    private fun initialize() = load().also { if (!shared.initialized) { clean(it); shared.initialized = true } }
    /**
     * activeImport holds the operation id of the one running import. pins maps a track id to its
     * outstanding release tokens.
     */
    private class Shared { var initialized = false; var activeImport: String? = null; val pins = mutableMapOf<String, MutableSet<String>>() }
    private data class Manifest(val revision: Long, val tracks: List<BgmTrack>, val preferences: BgmPreferences)
    /**
     * At MAX_REVISION it refuses with library_changed instead of going past the range that load
     * accepts.
     */
    private fun nextRevision(current: Manifest) = if (current.revision == MAX_REVISION) throw BgmException("library_changed") else current.revision + 1
    /**
     * Returns the total bytes in audio and the bytes in files no track references. For example,
     * tracks of 3 MB and 5 MB plus a leftover 1 MB part file give (9 MB, 1 MB), which makes
     * importLocal report cleanup_pending.
     */
    private fun ledger(current: Manifest): Pair<Long, Long> { val referenced = current.tracks.map { resource(it).name }.toSet(); var total = 0L; var orphan = 0L; files().forEach { val length = it.length(); total = Math.addExact(total, length); if (it.name !in referenced) orphan = Math.addExact(orphan, length) }; return total to orphan }
    /**
     * While an import holds the slot nothing is deleted, so that import's part file survives.
     * Otherwise the first failed delete aborts with cleanup_pending.
     */
    private fun clean(current: Manifest) { val referenced = current.tracks.map { resource(it).name }.toSet(); files().forEach { if (it.name !in referenced && shared.activeImport == null && !disk.delete(it)) throw BgmException("cleanup_pending") } }
    companion object {
        /**
         * Leading string of every manifest; load reports any other value as unsupported_schema.
         */
        private const val MAGIC = "kirin-bgm-manifest"
        private const val MAX_MANIFEST_BYTES = 64L * 1024
        const val MAX_REVISION = 9_007_199_254_740_991L
        const val MAX_TRACKS = 12
        const val MAX_TRACK_BYTES = 50L * 1024 * 1024
        /**
         * The library cap counts every file in audio, part files included.
         */
        const val MAX_LIBRARY_BYTES = 200L * 1024 * 1024
        private val hex = Regex("[0-9a-f]{64}")
        /**
         * A namespace is either 20 or 64 lowercase hex characters.
         */
        private val namespacePattern = Regex("(?:[0-9a-f]{20}|[0-9a-f]{64})")
        private val audioName = Regex("[0-9a-f]{64}\\.(?:mp3|m4a)")
        private val partName = Regex("import-[0-9a-f-]{36}\\.part")
        /**
         * Keyed by canonical directory path, so differently spelled paths to the same directory
         * share one lock.
         */
        private val locks = ConcurrentHashMap<String, Shared>()

        fun validateNamespace(value: String) { if (!namespacePattern.matches(value)) throw BgmException("identity_changed") }

        /**
         * The round trip must reproduce the string exactly, so an uppercase or otherwise
         * non-canonical UUID is rejected.
         */
        private fun uuid(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

        fun validateGain(value: Double) { require(value.isFinite() && value in 0.0..0.4) { "音乐音量需在 0–40% 之间。" } }

        /**
         * Drops control characters and lone surrogate code points, keeps the first 120 code
         * points, trims, and falls back to a default label if the result is blank. For example,
         * "\tSong\n" becomes "Song".
         */
        fun displayName(value: String): String = value.codePoints().toArray().filter { !Character.isISOControl(it) && it !in 0xD800..0xDFFF }.take(120).toIntArray().let { String(it, 0, it.size) }.trim().ifBlank { "本地音乐" }

        /**
         * Applies the same rules displayName enforces, so every name displayName produces passes
         * this check when the manifest is reloaded.
         */
        private fun validName(value: String) = value.isNotBlank() && value.codePointCount(0, value.length) in 1..120 && value.codePoints().allMatch { !Character.isISOControl(it) && it !in 0xD800..0xDFFF }
    }
}
