/*
 * Keeps one small record per 20-hex-character namespace inside a directory, and every public
 * method runs under a lock that all journals opened on the same canonical directory in this
 * process share. A record moves from begin (active, no session) through known (active, session id
 * attached) to confirmObserved (inactive). Each change goes through commit, which first writes and
 * syncs an intent marker (.intent), then stages the new bytes in .next and replaces the .bin file
 * with them. While a marker or staged file remains, read, begin, known and confirmObserved refuse
 * to run until inspectRecovery and recover settle the interrupted change. Handles that fail to
 * close are parked on the shared gate and block further file work until retryClose succeeds.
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
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The namespace must be exactly 20 lowercase hex characters. The root is created if absent, must
 * not itself be a symbolic link, and is kept in canonical form. Any setup failure, including one
 * thrown by io, surfaces as scene_creation_invalid.
 */
class SceneCreationJournal @JvmOverloads constructor(
    root: File,
    val namespace: String,
    private val io: SceneCreationIO = SceneCreationIO(),
) {
    private val directory: File
    /**
     * Value io derives from the directory's attributes at construction; every later
     * directoryCurrent check must reproduce it or the operation fails as invalid.
     */
    private val identity: Any
    private val gate: Gate
    /**
     * Settled encoded state for this namespace.
     */
    private val file: File
    /**
     * Intent marker that exists only while a commit is unfinished.
     */
    private val pending: File
    /**
     * Staged copy of the new state bytes, moved over file by applyIntent.
     */
    private val next: File

    init {
        if (!namespace.matches(Regex("[0-9a-f]{20}"))) {
            throw SceneCreationException("scene_creation_invalid")
        }
        try {
            // Checked before mkdirs and canonicalization so that a link at the root is refused
            // rather than followed.
            if (Files.isSymbolicLink(root.toPath())) {
                throw IOException()
            }
            if (!root.isDirectory && !root.mkdirs()) {
                throw IOException()
            }
            val canonical = root.canonicalFile
            directory = canonical
            val attributes = Files.readAttributes(
                directory.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            // Rechecked without following links, because canonicalization alone does not prove the
            // target is a real directory.
            if (!attributes.isDirectory || attributes.isSymbolicLink) {
                throw IOException()
            }
            identity = io.identity(directory, attributes)
            // Journals sharing a canonical directory share one lock.
            gate = gates.computeIfAbsent(directory.path) { Gate() }
            file = File(directory, "$namespace.bin")
            pending = File(directory, "$namespace.intent")
            next = File(directory, "$namespace.next")
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_invalid")
        }
    }

    /**
     * An inactive record and a missing file both give null. The current check runs before and
     * after the file work, so a caller that became stale meanwhile gets scene_creation_cancelled
     * instead of a result.
     */
    fun read(current: () -> Boolean = { true }): SceneCreationRecord? = synchronized(gate) {
        checkCurrent(current)
        val state = settledState()
        checkCurrent(current)
        if (state?.active == true) state.record else null
    }

    fun begin(
        requestId: String,
        requestHash: String,
        audioEnabled: Boolean,
        audioJobId: String? = null,
        current: () -> Boolean = { true },
    ): SceneCreationRecord = synchronized(gate) {
        checkCurrent(current)
        val record = checked(SceneCreationRecord(requestId, requestHash, audioEnabled, audioJobId))
        val existing = settledState()
        // An active record blocks any new request, and a settled inactive record with the same
        // requestId blocks a replay of that request. A different requestId may replace an inactive
        // record.
        if (existing?.active == true || existing?.record?.requestId == requestId) {
            throw SceneCreationException("scene_creation_pending")
        }
        // Other namespaces in this directory must also be settled and inactive before this one may
        // start.
        noForeignUnresolved()
        checkCurrent(current)
        commit(State(record, true), current)
        record
    }

    fun known(
        requestId: String,
        sessionId: String,
        current: () -> Boolean = { true },
    ): SceneCreationRecord = synchronized(gate) {
        checkCurrent(current)
        val state = settledState()
            ?: throw SceneCreationException("scene_creation_invalid")
        // Requires the active record for this request and a lowercase UUID session id that either
        // fills an empty slot or equals the one already stored.
        if (!state.active || state.record.requestId != requestId ||
            !sessionId.matches(uuid) || state.record.sessionId?.let { it != sessionId } == true
        ) {
            throw SceneCreationException("scene_creation_invalid")
        }
        // Repeating known with the same session id returns the stored record without writing.
        if (state.record.sessionId == sessionId) {
            checkCurrent(current)
            return@synchronized state.record
        }
        val updated = state.record.copy(sessionId = sessionId)
        commit(State(updated, true), current)
        updated
    }

    fun confirmObserved(
        requestId: String,
        sessionId: String,
        explicitlyConfirmed: Boolean,
        current: () -> Boolean = { true },
    ) = synchronized(gate) {
        checkCurrent(current)
        val state = settledState()
            ?: throw SceneCreationException("scene_creation_confirmation_required")
        // Only an explicitly confirmed call matching the active record's request and session, with
        // the record's known flag set, may close it.
        if (!explicitlyConfirmed || !state.active || state.record.requestId != requestId ||
            state.record.sessionId != sessionId || !state.record.known
        ) {
            throw SceneCreationException("scene_creation_confirmation_required")
        }
        // Keeps the record but writes it as inactive, which encode accepts only because known was
        // checked above.
        commit(State(state.record, false), current)
    }

    fun inspectRecovery(
        current: () -> Boolean = { true },
    ): SceneCreationRecovery? = synchronized(gate) {
        checkCurrent(current)
        available()
        val intent = intent() ?: run {
            // A staged .next with no marker is never produced by commit, so it is treated as
            // corrupt.
            if (exists(next)) throw SceneCreationException("scene_creation_invalid")
            return@synchronized null
        }
        // The .bin must hold either the old or the new state. When no .bin existed before the
        // commit and none exists now, both sides are null and the check passes.
        val canonicalHash = readBytes(file)?.let(::digest)
        when (canonicalHash) {
            intent.before, intent.after -> Unit
            else -> throw SceneCreationException("scene_creation_invalid")
        }
        if (exists(next) && !readBytes(next)!!.contentEquals(intent.bytes)) {
            throw SceneCreationException("scene_creation_invalid")
        }
        checkCurrent(current)
        // saved is true once the new bytes are already in place, and clearing marks an interrupted
        // confirmation rather than a begin or known.
        SceneCreationRecovery(
            token = intent.token,
            record = intent.state.record,
            saved = canonicalHash == intent.after,
            clearing = !intent.state.active,
        )
    }

    fun recover(
        token: String,
        explicitlyConfirmed: Boolean,
        current: () -> Boolean = { true },
    ): SceneCreationRecovered = synchronized(gate) {
        checkCurrent(current)
        available()
        if (!explicitlyConfirmed) {
            throw SceneCreationException("scene_creation_confirmation_required")
        }
        val intent = intent()
            ?: throw SceneCreationException("scene_creation_invalid")
        if (intent.token != token) {
            throw SceneCreationException("scene_creation_invalid")
        }
        // The marker is synced again before use. Its bytes must equal a fresh encoding of the
        // parsed intent, so a marker with extra or differently encoded content is rejected rather
        // than applied.
        syncExisting(pending)
        if (!readBytes(pending)!!.contentEquals(marker(intent))) {
            throw SceneCreationException("scene_creation_invalid")
        }
        applyIntent(intent, current)
        // Gives the recovered record only when the interrupted change left it active, and null
        // when that change was a confirmation.
        SceneCreationRecovered(intent.state.takeIf { it.active }?.record)
    }

    fun closePending(): Boolean = synchronized(gate) { gate.held.isNotEmpty() }

    /**
     * The list is emptied first and only handles that fail again are re-added, so each call tries
     * every parked handle exactly once.
     */
    fun retryClose() = synchronized(gate) {
        val pending = gate.held.toList()
        gate.held.clear()
        pending.forEach { handle ->
            try {
                handle.close()
            } catch (_: Exception) {
                gate.held.add(handle)
            }
        }
        if (gate.held.isNotEmpty()) {
            throw SceneCreationException("scene_creation_close_pending")
        }
    }

    /**
     * Every public method takes a current predicate; a false result aborts with
     * scene_creation_cancelled at whichever checkpoint notices it.
     */
    private fun checkCurrent(check: () -> Boolean) {
        if (!check()) throw SceneCreationException("scene_creation_cancelled")
    }

    /**
     * Because the gate is per directory, one unclosed handle blocks every namespace in that
     * directory, not just this one.
     */
    private fun available() {
        if (gate.held.isNotEmpty()) {
            throw SceneCreationException("scene_creation_close_pending")
        }
        directoryCurrent()
    }

    /**
     * Guards against the directory being replaced or turned into a link after construction, by
     * requiring the same identity value and an unchanged canonical path.
     */
    private fun directoryCurrent() {
        try {
            val attributes = Files.readAttributes(
                directory.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            if (!attributes.isDirectory || attributes.isSymbolicLink ||
                io.identity(directory, attributes) != identity ||
                directory.canonicalFile != directory
            ) {
                throw IOException()
            }
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_invalid")
        }
    }

    /**
     * Absence is the only non-error outcome besides a plain regular file of at most MAX_BYTES. A
     * link, another file type or an oversized file at the path fails as invalid.
     */
    private fun exists(path: File): Boolean {
        directoryCurrent()
        return try {
            val attributes = Files.readAttributes(
                path.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            if (!attributes.isRegularFile || attributes.isSymbolicLink ||
                attributes.size() > MAX_BYTES
            ) {
                throw IOException()
            }
            true
        } catch (_: NoSuchFileException) {
            false
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_invalid")
        }
    }

    /**
     * Failing to close both parks the handle and fails the current operation, even when the
     * surrounding work succeeded.
     */
    private fun closeOwned(handle: Closeable) {
        // Handles that fail to close are kept so retryClose can try again.
        try {
            handle.close()
        } catch (_: Exception) {
            gate.held.add(handle)
            throw SceneCreationException("scene_creation_close_pending")
        }
    }

    /**
     * Returns null only when the file is absent. Otherwise it reads in 1024-byte chunks with a
     * hard cap, so a file that grows after the size check is still refused. With 4096 bytes, four
     * full reads pass and any further byte fails.
     */
    private fun readBytes(path: File): ByteArray? {
        if (!exists(path)) return null
        val input = try { io.openRead(path) } catch (_: Exception) {
            throw SceneCreationException("scene_creation_invalid")
        }
        return try {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-length read would loop forever, so it is treated as a failure.
                if (read == 0 || output.size() + read > MAX_BYTES) throw IOException()
                output.write(buffer, 0, read)
            }
            // Confirms the directory did not change while the bytes were being read.
            directoryCurrent()
            output.toByteArray()
        } catch (failure: SceneCreationException) {
            throw failure
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_invalid")
        } finally {
            closeOwned(input)
        }
    }

    /**
     * Writes only to a path that does not yet exist, and syncs before closing. Any failure after
     * opening reports write_unconfirmed, since the bytes may or may not have reached the disk.
     */
    private fun writeFresh(path: File, bytes: ByteArray) {
        if (bytes.size > MAX_BYTES || exists(path)) {
            throw SceneCreationException("scene_creation_write_unconfirmed")
        }
        val writer = try { io.openWrite(path) } catch (_: Exception) {
            throw SceneCreationException("scene_creation_write_unconfirmed")
        }
        try {
            writer.write(bytes)
            writer.sync()
        } catch (_: Exception) {
            // Removes a partial file so a later exists check does not mistake it for a complete
            // write; a failing delete is ignored here.
            runCatching { io.delete(path) }
            throw SceneCreationException("scene_creation_write_unconfirmed")
        } finally {
            closeOwned(writer)
        }
    }

    /**
     * Forces an already written file to stable storage before it is relied on, which covers a
     * marker or staged file left by an interrupted process.
     */
    private fun syncExisting(path: File) {
        if (!exists(path)) throw SceneCreationException("scene_creation_invalid")
        val writer = try { io.openSync(path) } catch (_: Exception) {
            throw SceneCreationException("scene_creation_write_unconfirmed")
        }
        try {
            writer.sync()
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_write_unconfirmed")
        } finally {
            closeOwned(writer)
        }
    }

    /**
     * Every id must be a lowercase hyphenated UUID and the request hash 64 lowercase hex
     * characters; the optional ids are checked only when present.
     */
    private fun checked(
        record: SceneCreationRecord,
    ): SceneCreationRecord {
        if (!record.requestId.matches(uuid) ||
            !record.requestHash.matches(hex) ||
            record.audioJobId?.let { !it.matches(uuid) } == true ||
            record.sessionId?.let { !it.matches(uuid) } == true
        ) {
            throw SceneCreationException("scene_creation_invalid")
        }
        return record
    }

    /**
     * Layout: format tag, namespace, active flag, requestId, requestHash, audio flag, then the two
     * optional ids. Each string uses a two-byte length prefix, and the 64-character hex SHA-256 of
     * that body is appended as ASCII.
     */
    private fun encode(state: State): ByteArray {
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use { output ->
            val record = checked(state.record)
            // An inactive state is only valid for a record whose known flag is set; decode
            // enforces the same rule.
            if (!state.active && !record.known) {
                throw SceneCreationException("scene_creation_invalid")
            }
            output.writeUTF(FORMAT)
            output.writeUTF(namespace)
            output.writeBoolean(state.active)
            output.writeUTF(record.requestId)
            output.writeUTF(record.requestHash)
            output.writeBoolean(record.audioEnabled)
            output.optional(record.audioJobId)
            output.optional(record.sessionId)
        }
        val bytes = body.toByteArray()
        return bytes + digest(bytes).toByteArray(Charsets.US_ASCII)
    }

    private fun decode(
        bytes: ByteArray,
        expectedNamespace: String = namespace,
    ): State = try {
        // The trailer alone is 64 bytes, so anything that short cannot contain a body.
        if (bytes.size <= 64) throw IOException()
        val body = bytes.copyOfRange(0, bytes.size - 64)
        val expected = bytes.copyOfRange(bytes.size - 64, bytes.size)
        if (!expected.contentEquals(digest(body).toByteArray(Charsets.US_ASCII))) {
            throw IOException()
        }
        DataInputStream(ByteArrayInputStream(body)).use { input ->
            if (input.readUTF() != FORMAT || input.readUTF() != expectedNamespace) {
                throw IOException()
            }
            val active = input.readBoolean()
            val record = checked(
                SceneCreationRecord(
                    requestId = input.readUTF(),
                    requestHash = input.readUTF(),
                    audioEnabled = input.readBoolean(),
                    audioJobId = input.optional(),
                    sessionId = input.optional(),
                ),
            )
            // Trailing bytes after the last field are refused, so each valid state has exactly one
            // encoding.
            if (input.available() != 0 || (!active && !record.known)) throw IOException()
            State(record, active)
        }
    } catch (failure: SceneCreationException) {
        throw failure
    } catch (_: Exception) {
        throw SceneCreationException("scene_creation_invalid")
    }

    /**
     * Layout: marker tag, namespace, token, optional before digest, after digest, then the new
     * state bytes behind a four-byte length.
     */
    private fun marker(intent: Intent): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeUTF(MARKER_FORMAT)
            stream.writeUTF(namespace)
            stream.writeUTF(intent.token)
            stream.optional(intent.before)
            stream.writeUTF(intent.after)
            stream.writeInt(intent.bytes.size)
            stream.write(intent.bytes)
        }
        return output.toByteArray()
    }

    private fun intent(): Intent? {
        val bytes = readBytes(pending) ?: return null
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (input.readUTF() != MARKER_FORMAT || input.readUTF() != namespace) {
                    throw IOException()
                }
                val token = input.readUTF()
                val before = input.optional()
                val after = input.readUTF()
                val length = input.readInt()
                // The declared length must equal exactly the bytes that remain, and those bytes
                // must hash to after and decode as a state of this namespace.
                if (!token.matches(uuid) || before?.matches(hex) == false ||
                    !after.matches(hex) || length <= 0 ||
                    length > MAX_BYTES || length != input.available()
                ) {
                    throw IOException()
                }
                val canonical = ByteArray(length).also(input::readFully)
                if (digest(canonical) != after) throw IOException()
                Intent(token, before, after, canonical, decode(canonical))
            }
        } catch (failure: SceneCreationException) {
            throw failure
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_invalid")
        }
    }

    /**
     * Any leftover marker or staged file means the last commit is unconfirmed, so callers must
     * recover before reading normally.
     */
    private fun settledState(): State? {
        available()
        if (exists(pending) || exists(next)) {
            throw SceneCreationException("scene_creation_write_unconfirmed")
        }
        return readBytes(file)?.let(::decode)
    }

    /**
     * Refuses to start when the directory holds anything other than journal files, another
     * namespace has an unfinished commit or an active record, or there are more than
     * MAX_DIRECTORY_ENTRIES entries.
     */
    private fun noForeignUnresolved() {
        available()
        val children = try { io.openDirectory(directory) } catch (_: Exception) {
            throw SceneCreationException("scene_creation_other_scope_pending")
        }
        try {
            var inspected = 0
            children.forEach { child ->
                if (++inspected > MAX_DIRECTORY_ENTRIES) {
                    throw SceneCreationException("scene_creation_other_scope_pending")
                }
                val name = child.fileName.toString()
                val match = Regex("([0-9a-f]{20})\\.(bin|intent|next)")
                    .matchEntire(name)
                    ?: throw SceneCreationException("scene_creation_other_scope_pending")
                val childNamespace = match.groupValues[1]
                if (childNamespace == namespace) return@forEach
                if (match.groupValues[2] != "bin") {
                    throw SceneCreationException("scene_creation_other_scope_pending")
                }
                val state = readBytes(child.toFile())
                    ?.let { decode(it, childNamespace) }
                    ?: throw SceneCreationException("scene_creation_other_scope_pending")
                if (state.active) throw SceneCreationException("scene_creation_other_scope_pending")
            }
            directoryCurrent()
        } catch (failure: SceneCreationException) {
            // A close failure keeps its own code so callers know to use retryClose; every other
            // failure is reported as other_scope_pending.
            if (failure.code == "scene_creation_close_pending") throw failure
            throw SceneCreationException("scene_creation_other_scope_pending")
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_other_scope_pending")
        } finally {
            closeOwned(children)
        }
    }

    // The intent marker is written before the state file changes, so an
    // interrupted commit can be inspected and recovered later.
    private fun commit(state: State, check: () -> Boolean) {
        // Reads the current hash as before (null without a .bin) and records the new bytes' hash
        // as after, so applyIntent can tell which side of the replace the disk is on.
        checkCurrent(check)
        available()
        if (exists(pending) || exists(next)) {
            throw SceneCreationException("scene_creation_write_unconfirmed")
        }
        val before = readBytes(file)?.let(::digest)
        val bytes = encode(state)
        val intent = Intent(
            token = UUID.randomUUID().toString(),
            before = before,
            after = digest(bytes),
            bytes = bytes,
            state = state,
        )
        writeFresh(pending, marker(intent))
        checkCurrent(check)
        applyIntent(intent, check)
    }

    /**
     * Three cases: the .bin already holds the new bytes and only the marker remains; the .bin
     * still holds the old bytes and the staged file is written or verified, then moved over it;
     * anything else is inconsistent and refused.
     */
    private fun applyIntent(intent: Intent, check: () -> Boolean) {
        checkCurrent(check)
        available()
        val currentHash = readBytes(file)?.let(::digest)
        if (currentHash == intent.after) {
            if (exists(next)) throw SceneCreationException("scene_creation_invalid")
        } else if (currentHash == intent.before) {
            if (exists(next)) {
                if (!readBytes(next)!!.contentEquals(intent.bytes)) {
                    throw SceneCreationException("scene_creation_invalid")
                }
                syncExisting(next)
            } else {
                writeFresh(next, intent.bytes)
            }
            checkCurrent(check)
            directoryCurrent()
            // Checked again just before the replace, so a .bin changed since the marker was
            // written is not overwritten.
            if (readBytes(file)?.let(::digest) != intent.before) {
                throw SceneCreationException("scene_creation_invalid")
            }
            try { io.replace(next, file) } catch (_: Exception) {
                throw SceneCreationException("scene_creation_write_unconfirmed")
            }
            // Confirms the replace really put the intended bytes in place.
            if (readBytes(file)?.let(::digest) != intent.after) {
                throw SceneCreationException("scene_creation_invalid")
            }
        } else {
            throw SceneCreationException("scene_creation_invalid")
        }
        // The marker is removed last, so while it exists the change may still be incomplete and
        // recovery remains possible.
        checkCurrent(check)
        try {
            io.delete(pending)
        } catch (_: Exception) {
            throw SceneCreationException("scene_creation_write_unconfirmed")
        }
        checkCurrent(check)
    }

    /**
     * A boolean presence flag precedes the string, so null and an empty string encode differently.
     */
    private fun DataOutputStream.optional(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }

    private fun DataInputStream.optional(): String? =
        if (readBoolean()) readUTF() else null

    /**
     * One decoded journal entry; active distinguishes a running request from a confirmed one.
     */
    private data class State(
        val record: SceneCreationRecord,
        val active: Boolean,
    )

    /**
     * Parsed marker contents: random token, digests of the old (null when absent) and new .bin,
     * and the new bytes with their decoded state.
     */
    private data class Intent(
        val token: String,
        val before: String?,
        val after: String,
        val bytes: ByteArray,
        val state: State,
    )

    /**
     * Lock object for one canonical directory, also holding the handles whose close failed.
     */
    private class Gate {
        val held = mutableListOf<Closeable>()
    }

    companion object {
        /**
         * Limit for every journal file and encoded state, enforced by exists, readBytes,
         * writeFresh and the marker parser.
         */
        private const val MAX_BYTES = 4096
        private const val MAX_DIRECTORY_ENTRIES = 256
        private const val FORMAT: String = "kirin-scene-create-1"
        private const val MARKER_FORMAT: String = "kirin-scene-intent-1"
        private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val hex = Regex("[0-9a-f]{64}")
        /**
         * Shared by every instance in the process and keyed by canonical path; entries are never
         * removed.
         */
        private val gates = ConcurrentHashMap<String, Gate>()

        /**
         * Produces the 64-character lowercase hex form that checked requires for requestHash.
         */
        fun requestHash(bytes: ByteArray): String = digest(bytes)

        /**
         * Each byte is masked to 0 to 255 before formatting, so byte -1 becomes "ff" and the
         * 32-byte digest always yields 64 characters.
         */
        private fun digest(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
