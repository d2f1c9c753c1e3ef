/*
 * Keeps one scene-creation record per directory on disk and moves it through a protocol: begin,
 * dispatch, store the server receipt, optional control or speech-ack rounds, then a cancelled or
 * stopped finish that marks it resolved. Every write goes through commit: an intent marker
 * (scene.intent) is written first, the new bytes are staged in scene.next, scene.next replaces
 * scene.bin, and the marker is deleted. A leftover marker or staged file blocks all normal reads
 * until inspectRecovery and recover finish the write. Every public method runs under a monitor
 * shared by all instances on the same canonical directory. Most of them also poll the caller's
 * `current` check so the caller can abandon the work partway.
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor requires root to be a real directory, not a symbolic link, and creates it when
 * it is missing. Any failure becomes scene_protocol_invalid. legacyRoot is only read by the
 * barrier in begin, and binding fixes which records this instance treats as its own.
 */
class SceneProtocolJournal(
    root: File,
    private val legacyRoot: File,
    val binding: SceneProtocolBinding,
    private val io: SceneCreationIO,
) {
    /**
     * Same as the primary constructor, with a default SceneCreationIO for all file operations.
     */
    constructor(root: File, legacyRoot: File, binding: SceneProtocolBinding) :
        this(root, legacyRoot, binding, SceneCreationIO())

    /**
     * Put into every prepared object this instance returns. dispatch and dispatchControl compare
     * it by reference, so a prepared object from another instance is refused, even one on the same
     * directory.
     */
    private val owner = Any()
    private val directory: File
    /**
     * The directory identity taken at construction. directoryCurrent compares each later reading
     * with it, so a directory that is swapped out after construction is rejected.
     */
    private val identity: Any
    /**
     * Shared through the companion map by canonical path, so every instance on one directory locks
     * the same monitor and sees the same list of unclosed handles.
     */
    private val gate: Gate
    /**
     * scene.bin holds the committed record, scene.intent the intent marker of a write in progress,
     * and scene.next the staged bytes waiting to replace scene.bin.
     */
    private val file: File
    private val pending: File
    private val next: File

    init {
        binding.key
        try {
            // The link check runs on the path as given, before mkdirs and canonicalFile. The
            // attribute read below then repeats it on the resolved path without following links.
            if (Files.isSymbolicLink(root.toPath())) throw IOException()
            if (!root.isDirectory && !root.mkdirs()) throw IOException()
            directory = root.canonicalFile
            val attributes = Files.readAttributes(
                directory.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
            )
            if (!attributes.isDirectory || attributes.isSymbolicLink) throw IOException()
            identity = io.identity(directory, attributes)
            // Created once per canonical path string and never removed from the map.
            gate = gates.computeIfAbsent(directory.path) { Gate() }
            file = File(directory, "scene.bin")
            pending = File(directory, "scene.intent")
            next = File(directory, "scene.next")
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_invalid")
        }
    }

    /**
     * Reads the record between two cancellation checks. record is set only for an unresolved
     * record of this binding. foreignPending is true only for an unresolved record of another
     * binding. A resolved record of any binding yields null and false. state() throws while a
     * marker or staged file exists.
     */
    fun snapshot(current: () -> Boolean): SceneProtocolSnapshot = synchronized(gate) {
        checkCurrent(current)
        val value = state()
        checkCurrent(current)
        val original = value?.takeIf { it.binding == binding && !it.resolved }
        SceneProtocolSnapshot(
            record = original,
            foreignPending = value?.let { !it.resolved && it.binding != binding } == true,
        )
    }

    fun begin(
        request: Map<String, Any?>,
        audioEnabled: Boolean,
        current: () -> Boolean,
    ): SceneProtocolPrepared = synchronized(gate) {
        checkCurrent(current)
        // A new creation is refused while the legacy directory exists with any entry in it.
        legacyBarrier()
        val old = state()
        // At most one unresolved record per directory. A resolved record is simply overwritten by
        // the new one.
        sceneRequire(old == null || old.resolved, "scene_protocol_pending")
        // Only the listed keys may appear, and mode must be exactly "rehearsal". The types of
        // scriptId and the other keys are checked by the calls below.
        sceneRequire(
            request.keys.all { it in setOf("scriptId", "mode", "settings", "audioJobId", "expectedContent", "reviewGrant", "expectedAuthorizationId", "expectedVoiceAssignment", "expectedReplyPolicy") } &&
                request["mode"] == "rehearsal",
            "scene_protocol_request_invalid",
        )
        // Any of the four review keys switches to the public-grant path. That path requires audio
        // to be off, and it checks the request against the hash of expectedAuthorizationId.
        // Without those keys publicGrant is null.
        val publicGrant = if (
            request.containsKey("reviewGrant") || request.containsKey("expectedAuthorizationId") ||
            request.containsKey("expectedVoiceAssignment") || request.containsKey("expectedReplyPolicy")
        ) {
            sceneRequire(!audioEnabled, "scene_protocol_request_unsupported")
            SceneProtocolModels.hash(request["expectedAuthorizationId"]).also {
                SceneProtocolCreationAdmission.requireRequest(request, it)
            }
        } else null
        // The return value is discarded. The call is made only so that its checks can throw on bad
        // expectedContent or scriptId.
        SceneProtocolContentModels.expected(
            SceneProtocolModels.map(request["expectedContent"]),
            SceneProtocolModels.id(request["scriptId"]),
        )
        // A fresh requestId goes into the body, so two identical requests still differ in
        // bodyHash. dispatch later requires the caller's bytes to have this same digest.
        val requestId = UUID.randomUUID().toString()
        val bodyBytes = SceneProtocolCanonical.encode(
            mapOf("requestId" to requestId, "expectedScope" to binding.scopeId, "request" to request)
        ).toByteArray()
        // The record starts with dispatchMarked and resolved false and with no receipt or control.
        // validate checks the ids and hashes before anything is written.
        val record = validate(
            SceneProtocolRecord(
                binding = binding,
                requestId = requestId,
                bodyHash = digest(bodyBytes),
                expectedServerHash = SceneProtocolCanonical.hash(binding.scopeId, request),
                scriptId = SceneProtocolModels.id(request["scriptId"]),
                audioEnabled = audioEnabled,
                audioJobId = request["audioJobId"]?.let { SceneProtocolModels.id(it) },
            )
        )
        // The prepared object is returned only after the record is durably committed, so a caller
        // never holds a prepared object for a record that is not on disk.
        commit(record, current)
        SceneProtocolPrepared(owner, record, publicGrant)
    }

    fun dispatch(
        prepared: SceneProtocolPrepared,
        client: Any,
        body: ByteArray,
        current: () -> Boolean,
    ): SceneProtocolDispatchPermit = synchronized(gate) {
        // The prepared object is marked used before the record checks below, so it is spent even
        // when those checks fail.
        checkCurrent(current)
        sceneRequire(prepared.owner === owner && !prepared.used, "scene_protocol_dispatch_denied")
        prepared.used = true
        // The stored record must equal the prepared record exactly. Any commit in between, such as
        // a receipt or an earlier dispatch mark, denies the dispatch.
        val value = state() ?: throw SceneProtocolException("scene_protocol_original_changed")
        sceneRequire(
            value == prepared.record && value.binding == binding && !value.dispatchMarked &&
                digest(body) == value.bodyHash,
            "scene_protocol_dispatch_denied",
        )
        // dispatchMarked is persisted before the permit is returned. A crash after sending
        // therefore still leaves a record saying the body may have gone out, and a second dispatch
        // fails the !dispatchMarked check.
        commit(value.copy(dispatchMarked = true), current)
        SceneProtocolDispatchPermit(client, "/v1/session-creations", value.bodyHash, current, prepared.authorizationId)
    }

    /**
     * No cancellation check: the commit below gets an always-true check, so a receipt that arrived
     * is stored even if the caller has been cancelled. Only the identity fields are compared, so a
     * record whose dispatch mark or receipt differs from original still matches.
     */
    fun remember(original: SceneProtocolRecord, receipt: SceneProtocolReceipt): Unit = synchronized(gate) {
        val value = state() ?: throw SceneProtocolException("scene_protocol_original_changed")
        sceneRequire(
            value.binding == binding && original.binding == binding &&
                value.requestId == original.requestId &&
                value.bodyHash == original.bodyHash &&
                value.expectedServerHash == original.expectedServerHash &&
                !value.resolved,
            "scene_protocol_original_changed",
        )
        // validate runs before the mismatch check, so a malformed receipt fails with validate's
        // error first. Storing the same receipt again produces an equal record, and nothing is
        // written.
        val next = validate(value.copy(receipt = receipt))
        sceneRequire(value.receipt == null || value.receipt == receipt, "scene_protocol_receipt_mismatch")
        if (value != next) commit(next) { true }
    }

    /**
     * Builds a cancel request for the creation without changing the journal. The body carries only
     * the scope, and the permit has no authorization id.
     */
    fun cancelPermit(
        original: SceneProtocolRecord,
        client: Any,
        explicit: Boolean,
        current: () -> Boolean,
    ): Pair<ByteArray, SceneProtocolDispatchPermit> = synchronized(gate) {
        checkCurrent(current)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val value = state()
        sceneRequire(
            value != null && value.binding == binding &&
                value.requestId == original.requestId && !value.resolved,
            "scene_protocol_original_changed",
        )
        // The body is encoded here and its digest goes into the permit, so the caller must send
        // exactly these returned bytes.
        val body = SceneProtocolCanonical.encode(mapOf("expectedScope" to binding.scopeId)).toByteArray()
        body to SceneProtocolDispatchPermit(
            client, "/v1/session-creations/${original.requestId}/cancel", digest(body), current,
        )
    }

    /**
     * Resolves the record only after remember has stored a receipt whose status is "cancelled".
     * validate also requires a receipt before a record can be resolved.
     */
    fun finishCancelled(
        original: SceneProtocolRecord,
        explicit: Boolean,
        current: () -> Boolean,
    ): Unit = synchronized(gate) {
        checkCurrent(current)
        val value = state()
        sceneRequire(
            explicit && value != null && value.binding == binding &&
                value.requestId == original.requestId &&
                value.receipt?.status == "cancelled" && !value.resolved,
            "scene_protocol_confirmation_required",
        )
        // The check above proved value is non-null, so the !! cannot fail here.
        commit(value!!.copy(resolved = true), current)
    }

    /**
     * Builds a stop request without writing anything. The stored record must equal original in
     * every field, and the account must belong to the tenant and instance in the binding.
     */
    fun stopPermit(
        original: SceneProtocolRecord,
        client: Any,
        account: SceneProtocolAccount,
        explicit: Boolean,
        current: () -> Boolean,
    ): Pair<ByteArray, SceneProtocolDispatchPermit> = synchronized(gate) {
        checkCurrent(current)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val value = state()
        sceneRequire(
            value == original && value != null && value.binding == binding &&
                !value.resolved &&
                account.tenantId == binding.tenantId &&
                account.tenantInstanceId == binding.tenantInstanceId,
            "scene_protocol_original_changed",
        )
        // The admission check on the account yields the authorization id carried by the permit.
        // The stop path and body come from SceneProtocolStop.
        val authorizationId = SceneProtocolCreationAdmission.requireAccount(account)
        val prepared = SceneProtocolStop.prepare(original)
        val body = SceneProtocolCanonical.encode(prepared.body).toByteArray()
        body to SceneProtocolDispatchPermit(client, prepared.path, digest(body), current, authorizationId)
    }

    /**
     * Records a new control request on the created session. It is refused while an earlier control
     * has no result. review must match the stored record exactly, and its account must match the
     * binding's tenant.
     */
    fun beginControl(
        review: SceneProtocolPlayback,
        action: String,
        explicit: Boolean,
        current: () -> Boolean,
    ): SceneProtocolControlPrepared = synchronized(gate) {
        checkCurrent(current)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        SceneProtocolControl.requireAction(review, action)
        val value = state()
        sceneRequire(
            value == review.record && value != null && value.binding == binding && !value.resolved,
            "scene_protocol_original_changed",
        )
        // A control still waiting for a result blocks any new control, so at most one control is
        // in flight per record.
        sceneRequire(value!!.control == null || value.control.result != null, "scene_protocol_control_pending")
        sceneRequire(
            review.account.tenantId == binding.tenantId &&
                review.account.tenantInstanceId == binding.tenantInstanceId,
            "scene_protocol_identity_changed",
        )
        val authorizationId = SceneProtocolCreationAdmission.requireAccount(review.account)
        // Each control gets its own requestId. rememberControl later matches on it, and the cancel
        // path is built from it.
        val control = SceneProtocolControlRecord(UUID.randomUUID().toString(), action, review.token)
        val record = value.copy(control = control)
        commit(record, current)
        SceneProtocolControlPrepared(owner, record, authorizationId)
    }

    /**
     * Same flow as beginControl, but the action is fixed to "ack". The control also carries the
     * completion's cue hash and audio hash, so encode stores the record in the third format
     * version.
     */
    fun beginSpeechAck(
        review: SceneProtocolPlayback,
        completion: SceneSpeechCompletion,
        explicit: Boolean,
        current: () -> Boolean,
    ): SceneProtocolControlPrepared = synchronized(gate) {
        checkCurrent(current)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        // The completion must belong to this review. The id and hash checks that follow run only
        // to throw on malformed values, and their results are discarded.
        completion.original.requireCurrent(review)
        SceneProtocolModels.id(completion.attemptId)
        SceneProtocolModels.hash(completion.audioHash)
        SceneProtocolModels.hash(completion.profile)
        val value = state()
        sceneRequire(
            value == review.record && value != null && value.binding == binding && !value.resolved,
            "scene_protocol_original_changed",
        )
        sceneRequire(value!!.control == null || value.control.result != null, "scene_protocol_control_pending")
        sceneRequire(
            review.account.tenantId == binding.tenantId &&
                review.account.tenantInstanceId == binding.tenantInstanceId,
            "scene_protocol_identity_changed",
        )
        val authorizationId = SceneProtocolCreationAdmission.requireAccount(review.account)
        val control = SceneProtocolControlRecord(
            requestId = UUID.randomUUID().toString(),
            action = "ack",
            expectedToken = review.token,
            cueHash = completion.original.cueHash,
            audioHash = completion.audioHash,
        )
        val record = value.copy(control = control)
        commit(record, current)
        SceneProtocolControlPrepared(owner, record, authorizationId)
    }

    /**
     * Spends the prepared control object and marks the control dispatched before returning the
     * body and permit. A control that is already marked or already has a result is refused.
     */
    fun dispatchControl(
        prepared: SceneProtocolControlPrepared,
        client: Any,
        current: () -> Boolean,
    ): Pair<ByteArray, SceneProtocolDispatchPermit> = synchronized(gate) {
        checkCurrent(current)
        sceneRequire(prepared.owner === owner && !prepared.used, "scene_protocol_dispatch_denied")
        prepared.used = true
        val value = state()
        sceneRequire(
            value == prepared.record && value != null && value.binding == binding && !value.resolved,
            "scene_protocol_original_changed",
        )
        val control = value!!.control ?: throw SceneProtocolException("scene_protocol_control_invalid")
        sceneRequire(!control.dispatchMarked && control.result == null, "scene_protocol_dispatch_denied")
        // The body is built from the stored record before the dispatch mark is committed. The
        // returned bytes therefore reflect the control as it was before marking.
        val body = SceneProtocolCanonical.encode(SceneProtocolControl.body(value, control)).toByteArray()
        commit(value.copy(control = control.copy(dispatchMarked = true)), current)
        body to SceneProtocolDispatchPermit(
            client, SceneProtocolControl.path(value), digest(body), current, prepared.authorizationId,
        )
    }

    /**
     * Stores the server's result for the current control. Like remember, it has no cancellation
     * check and commits with an always-true check. Repeating the same result writes nothing, and a
     * different result fails with scene_protocol_control_mismatch.
     */
    fun rememberControl(original: SceneProtocolRecord, result: SceneProtocolControlResult): Unit = synchronized(gate) {
        val value = state() ?: throw SceneProtocolException("scene_protocol_original_changed")
        val control = value.control
        // The control requestId must match original's control. If original has no control, a null
        // is compared with a stored id and the check fails.
        sceneRequire(
            value.binding == binding && value.requestId == original.requestId &&
                value.expectedServerHash == original.expectedServerHash &&
                value.bodyHash == original.bodyHash &&
                !value.resolved &&
                control != null &&
                control.requestId == original.control?.requestId,
            "scene_protocol_original_changed",
        )
        sceneRequire(control!!.result == null || control.result == result, "scene_protocol_control_mismatch")
        val next = validate(value.copy(control = control.copy(result = result)))
        if (next != value) commit(next) { true }
    }

    /**
     * Builds a cancel request for the pending control without writing anything. The path is the
     * control path plus the control requestId and "/cancel". A control that already has a result
     * cannot be cancelled.
     */
    fun cancelControlPermit(
        original: SceneProtocolRecord,
        client: Any,
        account: SceneProtocolAccount,
        explicit: Boolean,
        current: () -> Boolean,
    ): Pair<ByteArray, SceneProtocolDispatchPermit> = synchronized(gate) {
        checkCurrent(current)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val value = state()
        sceneRequire(
            value == original && value != null && value.binding == binding &&
                !value.resolved && account.tenantId == binding.tenantId &&
                account.tenantInstanceId == binding.tenantInstanceId,
            "scene_protocol_original_changed",
        )
        val control = value!!.control ?: throw SceneProtocolException("scene_protocol_control_invalid")
        sceneRequire(control.result == null, "scene_protocol_control_resolved")
        val authorizationId = SceneProtocolCreationAdmission.requireAccount(account)
        val body = SceneProtocolCanonical.encode(SceneProtocolControl.cancelBody(value, control)).toByteArray()
        body to SceneProtocolDispatchPermit(
            client, "${SceneProtocolControl.path(value)}/${control.requestId}/cancel",
            digest(body), current, authorizationId,
        )
    }

    /**
     * Resolves the record only when the observation shows the session as stopped. The observed
     * receipt must be a "created" receipt equal to the stored one, and the session id must equal
     * the receipt's sessionId.
     */
    fun finishStopped(
        observed: SceneProtocolObservation,
        explicit: Boolean,
        current: () -> Boolean,
    ): Unit = synchronized(gate) {
        checkCurrent(current)
        val value = state()
        sceneRequire(
            explicit && value != null && value.binding == binding && observed.record.binding == binding &&
                value.requestId == observed.record.requestId &&
                !value.resolved &&
                observed.session["status"] == "stopped" &&
                observed.receipt.status == "created" &&
                observed.receipt == value.receipt &&
                observed.session["id"] == value.receipt?.sessionId,
            "scene_protocol_confirmation_required",
        )
        // A control still waiting for a result blocks resolution, matching validate's rule that a
        // resolved record's control has a result.
        sceneRequire(value!!.control == null || value.control.result != null, "scene_protocol_control_pending")
        commit(value.copy(resolved = true), current)
    }

    /**
     * Reports an interrupted commit without changing anything. With no marker, a lone staged file
     * is invalid and the result is null. With a marker, scene.bin must hash to the marker's before
     * or after value, and any staged file must equal the marker's bytes. The last flag is true
     * when the replace already happened, for example after a crash before the marker was deleted.
     */
    fun inspectRecovery(current: () -> Boolean): SceneProtocolRecovery? = synchronized(gate) {
        checkCurrent(current)
        available()
        val value = intent() ?: run {
            sceneRequire(!exists(next))
            return@synchronized null
        }
        sceneRequire(value.state.binding == binding, "scene_protocol_foreign_pending")
        val hash = readBytes(file)?.let(::digest)
        sceneRequire(hash == value.before || hash == value.after)
        if (exists(next)) sceneRequire(java.util.Arrays.equals(readBytes(next)!!, value.bytes))
        checkCurrent(current)
        SceneProtocolRecovery(value.token, value.state, hash == value.after)
    }

    /**
     * Finishes an interrupted commit after explicit confirmation. The token must be the one
     * inspectRecovery reported, so the caller confirms the same pending write it inspected.
     */
    fun recover(
        token: String,
        explicit: Boolean,
        current: () -> Boolean,
    ): SceneProtocolRecord = synchronized(gate) {
        checkCurrent(current)
        available()
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val value = intent() ?: throw SceneProtocolException("scene_protocol_invalid")
        sceneRequire(value.token == token && value.state.binding == binding, "scene_protocol_foreign_pending")
        // The marker is forced to storage before it is trusted. Its bytes must then equal a fresh
        // encoding of the parsed intent, so only a marker in exactly this format is replayed.
        syncExisting(pending)
        val stored = readBytes(pending)!!
        sceneRequire(java.util.Arrays.equals(stored, marker(value)))
        applyIntent(value, current)
        value.state
    }

    /**
     * True while handles that failed to close are held. During that time every read through
     * available() fails with scene_protocol_close_pending.
     */
    fun closePending(): Boolean = synchronized(gate) { gate.held.isNotEmpty() }

    /**
     * Tries once more to close every held handle. Handles that fail again go back into the list,
     * and the method throws if any remain, so normal operations stay blocked.
     */
    fun retryClose(): Unit = synchronized(gate) {
        val active = gate.held.toList()
        gate.held.clear()
        active.forEach { item ->
            try {
                item.close()
            } catch (_: Exception) {
                gate.held.add(item)
            }
        }
        sceneRequire(gate.held.isEmpty(), "scene_protocol_close_pending")
    }

    private fun checkCurrent(current: () -> Boolean) {
        if (!current()) throw SceneProtocolException("scene_protocol_cancelled")
    }

    /**
     * Checks run before every disk read. There must be no held handles and the directory must be
     * the original one. It may hold at most three entries, and each must be one of the three
     * journal file names. A fourth entry or any stray name makes the journal invalid.
     */
    private fun available() {
        if (gate.held.isNotEmpty()) throw SceneProtocolException("scene_protocol_close_pending")
        directoryCurrent()
        val paths = try {
            io.openDirectory(directory)
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_invalid")
        }
        try {
            var count = 0
            paths.forEach { path ->
                sceneRequire(
                    ++count <= 3 &&
                        path.fileName.toString() in setOf("scene.bin", "scene.intent", "scene.next"),
                    "scene_protocol_invalid",
                )
            }
        } finally {
            // Closing through closeOwned means a directory stream that fails to close is kept in
            // the held list instead of being lost.
            closeOwned(paths)
        }
    }

    /**
     * The canonicalFile comparison also rejects a path that now resolves somewhere else, such as
     * through a link placed higher up.
     */
    private fun directoryCurrent() {
        try {
            val attributes = Files.readAttributes(
                directory.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
            )
            if (
                !attributes.isDirectory || attributes.isSymbolicLink ||
                io.identity(directory, attributes) != identity ||
                directory.canonicalFile != directory
            ) {
                throw IOException()
            }
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_invalid")
        }
    }

    /**
     * A missing file gives false. A file that exists must be a regular file, not a link, and at
     * most MAX_BYTES long, otherwise the journal is invalid. The directory is rechecked first on
     * every call.
     */
    private fun exists(path: File): Boolean {
        directoryCurrent()
        return try {
            val attributes = Files.readAttributes(
                path.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
            )
            if (
                !attributes.isRegularFile || attributes.isSymbolicLink ||
                attributes.size() > MAX_BYTES
            ) {
                throw IOException()
            }
            true
        } catch (_: NoSuchFileException) {
            false
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_invalid")
        }
    }

    /**
     * A handle that fails to close is kept in gate.held, and the error is turned into
     * scene_protocol_close_pending. Every later available() call then fails until retryClose
     * succeeds.
     */
    private fun closeOwned(handle: java.io.Closeable) {
        try {
            handle.close()
        } catch (_: Exception) {
            gate.held.add(handle)
            throw SceneProtocolException("scene_protocol_close_pending")
        }
    }

    /**
     * Returns null for a missing file. Otherwise it reads in 1024-byte chunks and fails once the
     * total would exceed MAX_BYTES. A read that returns zero bytes into a non-empty buffer is also
     * treated as an error. The directory is rechecked after reading, so bytes read across a
     * directory swap are not returned.
     */
    private fun readBytes(path: File): ByteArray? {
        if (!exists(path)) return null
        val stream = try {
            io.openRead(path)
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_invalid")
        }
        return try {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                if (read == 0 || output.size() + read > MAX_BYTES) throw IOException()
                output.write(buffer, 0, read)
            }
            directoryCurrent()
            output.toByteArray()
        } catch (error: SceneProtocolException) {
            throw error
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_invalid")
        } finally {
            closeOwned(stream)
        }
    }

    /**
     * Only creates files, never overwrites them: an existing file or an oversized payload is
     * refused. The data is synced before closing. After a failed write or sync the partial file is
     * deleted as a best effort, and the caller sees scene_protocol_write_unconfirmed.
     */
    private fun writeFresh(path: File, bytes: ByteArray) {
        if (bytes.size > MAX_BYTES || exists(path)) {
            throw SceneProtocolException("scene_protocol_write_unconfirmed")
        }
        val writer = try {
            io.openWrite(path)
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_write_unconfirmed")
        }
        try {
            writer.write(bytes)
            writer.sync()
        } catch (_: Exception) {
            runCatching { io.delete(path) }
            throw SceneProtocolException("scene_protocol_write_unconfirmed")
        } finally {
            closeOwned(writer)
        }
    }

    /**
     * Forces a file that already exists to storage without rewriting it. Recovery uses it for a
     * marker or staged file that a crash may have left unsynced.
     */
    private fun syncExisting(path: File) {
        if (!exists(path)) throw SceneProtocolException("scene_protocol_invalid")
        val writer = try {
            io.openSync(path)
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_write_unconfirmed")
        }
        try {
            writer.sync()
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_write_unconfirmed")
        } finally {
            closeOwned(writer)
        }
    }

    /**
     * Checks every record before it is written or after it is read. A "created" receipt needs a
     * valid sessionId and a requestHash equal to expectedServerHash. A "cancelled" receipt must
     * have neither. createdAt must be a UTC timestamp with exactly three fraction digits and a
     * trailing Z.
     */
    private fun validate(value: SceneProtocolRecord): SceneProtocolRecord {
        value.binding.key
        SceneProtocolModels.id(value.requestId)
        SceneProtocolModels.hash(value.bodyHash)
        SceneProtocolModels.hash(value.expectedServerHash)
        SceneProtocolModels.id(value.scriptId)
        value.audioJobId?.let(SceneProtocolModels::id)
        value.receipt?.let { receipt ->
            sceneRequire(receipt.requestId == value.requestId && receipt.scopeId == value.binding.scopeId)
            sceneRequire(receipt.status in setOf("created", "cancelled"))
            sceneRequire(
                if (receipt.status == "created") {
                    SceneProtocolModels.id(receipt.sessionId)
                    receipt.requestHash == value.expectedServerHash
                } else receipt.sessionId == null && receipt.requestHash == null
            )
            sceneRequire(
                Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
                    .matches(receipt.createdAt)
            )
        }
        // A resolved record must always carry the receipt that justified resolving it.
        sceneRequire(!value.resolved || value.receipt != null)
        value.control?.let { control ->
            SceneProtocolControl.validate(control)
            // A control only exists on a created session, and a resolved record needs its control result.
            sceneRequire(
                value.receipt?.status == "created" &&
                    (!value.resolved || control.result != null),
                "scene_protocol_control_invalid",
            )
        }
        return value
    }

    /**
     * Writes a presence flag, followed by the string only when it is present. The reader below
     * reverses this format.
     */
    private fun DataOutputStream.optional(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }

    private fun DataInputStream.optional(): String? = if (readBoolean()) readUTF() else null

    // Serialized record followed by the ASCII digest of the serialized bytes.
    private fun encode(state: SceneProtocolRecord): ByteArray {
        // validate runs here as well, so a record that breaks the rules can never reach the disk.
        val value = validate(state)
        val binding = value.binding
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            val version = when {
                value.control == null -> "kirin-scene-protocol-1"
                value.control.action == "ack" -> "kirin-scene-protocol-3"
                else -> "kirin-scene-protocol-2"
            }
            stream.writeUTF(version)
            // The write order below must match decode field for field, since nothing in the stream
            // names the fields.
            listOf(binding.endpointHash, binding.scopeId).forEach(stream::writeUTF)
            stream.optional(binding.tenantId)
            stream.optional(binding.tenantInstanceId)
            stream.optional(binding.personalNamespace)
            listOf(value.requestId, value.bodyHash, value.expectedServerHash, value.scriptId)
                .forEach(stream::writeUTF)
            stream.writeBoolean(value.audioEnabled)
            stream.optional(value.audioJobId)
            stream.writeBoolean(value.dispatchMarked)
            stream.writeBoolean(value.resolved)
            stream.writeBoolean(value.receipt != null)
            value.receipt?.let { receipt ->
                stream.writeUTF(receipt.status)
                stream.optional(receipt.sessionId)
                stream.optional(receipt.requestHash)
                stream.writeUTF(receipt.createdAt)
            }
            value.control?.let { control ->
                stream.writeUTF(control.requestId)
                stream.writeUTF(control.action)
                stream.writeUTF(control.expectedToken)
                stream.writeBoolean(control.dispatchMarked)
                stream.writeBoolean(control.result != null)
                control.result?.let {
                    stream.writeUTF(it.status)
                    stream.writeUTF(it.createdAt)
                }
                if (control.action == "ack") {
                    stream.writeUTF(control.cueHash!!)
                    stream.writeUTF(control.audioHash!!)
                }
            }
        }
        val payload = output.toByteArray()
        // The trailer is the digest string as ASCII. decode takes the last 64 bytes as that
        // trailer, so the digest must always be 64 characters.
        return payload + digest(payload).toByteArray(Charsets.US_ASCII)
    }

    private fun decode(bytes: ByteArray): SceneProtocolRecord = try {
        // The bytes must hold more than the 64-byte trailer. The trailer must equal the digest of
        // the payload before any field is parsed, so a truncated or altered file is rejected.
        if (bytes.size <= 64) throw IOException()
        val payload = bytes.copyOfRange(0, bytes.size - 64)
        val check = bytes.copyOfRange(bytes.size - 64, bytes.size)
        val expected = digest(payload).toByteArray(Charsets.US_ASCII)
        if (!java.util.Arrays.equals(check, expected)) throw IOException()
        DataInputStream(ByteArrayInputStream(payload)).use { stream ->
            val version = stream.readUTF()
            if (version !in setOf("kirin-scene-protocol-1", "kirin-scene-protocol-2", "kirin-scene-protocol-3")) {
                throw IOException()
            }
            val binding = SceneProtocolBinding(
                stream.readUTF(), stream.readUTF(), stream.optional(),
                stream.optional(), stream.optional(),
            )
            val requestId = stream.readUTF()
            val bodyHash = stream.readUTF()
            val expectedServerHash = stream.readUTF()
            val scriptId = stream.readUTF()
            val audioEnabled = stream.readBoolean()
            val audioJobId = stream.optional()
            val dispatchMarked = stream.readBoolean()
            val resolved = stream.readBoolean()
            val receipt = if (stream.readBoolean()) {
                // The receipt's requestId and scopeId are not stored. They are filled in from the
                // record, so validate's match on them always holds for decoded receipts.
                SceneProtocolReceipt(
                    requestId = requestId!!,
                    scopeId = binding.scopeId,
                    status = stream.readUTF()!!,
                    sessionId = stream.optional(),
                    requestHash = stream.optional(),
                    createdAt = stream.readUTF()!!,
                )
            } else null
            // Only versions 2 and 3 carry a control. The cue and audio hashes are read after the
            // result, just as encode wrote them.
            var control = if (version != "kirin-scene-protocol-1") {
                SceneProtocolControlRecord(
                    requestId = stream.readUTF()!!,
                    action = stream.readUTF()!!,
                    expectedToken = stream.readUTF()!!,
                    dispatchMarked = stream.readBoolean(),
                    result = if (stream.readBoolean()) {
                        SceneProtocolControlResult(stream.readUTF()!!, stream.readUTF()!!)
                    } else null,
                )
            } else null
            // Version 3 must hold an ack control, and versions 1 and 2 must not, so a tag and its
            // contents can never disagree.
            control = if (version == "kirin-scene-protocol-3") {
                sceneRequire(control!!.action == "ack")
                control.copy(cueHash = stream.readUTF(), audioHash = stream.readUTF())
            } else {
                sceneRequire(control?.action != "ack")
                control
            }
            // Leftover bytes after the last field make the file invalid.
            if (stream.available() != 0) throw IOException()
            validate(
                SceneProtocolRecord(
                    binding = binding,
                    requestId = requestId!!,
                    bodyHash = bodyHash!!,
                    expectedServerHash = expectedServerHash!!,
                    scriptId = scriptId!!,
                    audioEnabled = audioEnabled,
                    audioJobId = audioJobId,
                    dispatchMarked = dispatchMarked,
                    receipt = receipt,
                    resolved = resolved,
                    control = control,
                )
            )
        }
    } catch (error: SceneProtocolException) {
        throw error
    } catch (_: Exception) {
        throw SceneProtocolException("scene_protocol_invalid")
    }

    /**
     * Marker layout: a format tag, the token, the optional before digest, the after digest, and
     * the length of the staged record followed by the record bytes. recover compares a file byte
     * for byte with this output.
     */
    private fun marker(intent: Intent): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeUTF("kirin-scene-protocol-intent-1")
            stream.writeUTF(intent.token)
            stream.optional(intent.before)
            stream.writeUTF(intent.after)
            stream.writeInt(intent.bytes.size)
            stream.write(intent.bytes)
        }
        return output.toByteArray()
    }

    /**
     * Parses scene.intent, or returns null when it is absent. The token must be a lowercase UUID,
     * and the digests must be 64 lowercase hex characters. The length must be positive, within
     * MAX_BYTES and equal to the bytes remaining. The record bytes must hash to after and must
     * decode into a valid record.
     */
    private fun intent(): Intent? {
        val bytes = readBytes(pending) ?: return null
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
                if (stream.readUTF() != "kirin-scene-protocol-intent-1") throw IOException()
                val token = stream.readUTF()!!
                val before = stream.optional()
                val after = stream.readUTF()!!
                val length = stream.readInt()
                if (
                    !uuid.matches(token) || before?.matches(hex) == false ||
                    !after.matches(hex) || length <= 0 ||
                    length > MAX_BYTES || length != stream.available()
                ) {
                    throw IOException()
                }
                val state = ByteArray(length)
                stream.readFully(state)
                if (digest(state) != after) throw IOException()
                Intent(token, before, after, state, decode(state))
            }
        } catch (error: SceneProtocolException) {
            throw error
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_invalid")
        }
    }

    /**
     * Normal reads refuse to run while a marker or staged file exists, so a half-finished commit
     * must be finished through recover first. Returns null when no record file exists.
     */
    private fun state(): SceneProtocolRecord? {
        available()
        sceneRequire(!exists(pending) && !exists(next), "scene_protocol_write_unconfirmed")
        return readBytes(file)?.let(::decode)
    }

    /**
     * A missing legacy directory lets begin proceed. Anything else there must be a real directory
     * with no entries, or begin is blocked.
     */
    private fun legacyBarrier() {
        val attributes = try {
            Files.readAttributes(
                legacyRoot.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
            )
        } catch (_: NoSuchFileException) {
            return
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_legacy_blocked")
        }
        if (!attributes.isDirectory || attributes.isSymbolicLink) {
            throw SceneProtocolException("scene_protocol_legacy_blocked")
        }
        val paths = try {
            io.openDirectory(legacyRoot)
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_legacy_blocked")
        }
        try {
            if (paths.iterator().hasNext()) throw SceneProtocolException("scene_protocol_legacy_blocked")
        } finally {
            closeOwned(paths)
        }
    }

    // The intent marker is written before the record is staged, so an interrupted replace can be recovered.
    private fun commit(state: SceneProtocolRecord, current: () -> Boolean) {
        // before is the digest of the current record file, or null when there is none. The marker
        // records it so that recovery can tell whether the replace has already happened.
        checkCurrent(current)
        available()
        sceneRequire(!exists(pending) && !exists(next), "scene_protocol_write_unconfirmed")
        val before = readBytes(file)?.let(::digest)
        val bytes = encode(state)
        val intent = Intent(UUID.randomUUID().toString(), before, digest(bytes), bytes, state)
        val markerBytes = marker(intent)
        // writeFresh refuses an existing marker, so two commits can never share one marker file.
        writeFresh(pending, markerBytes)
        checkCurrent(current)
        applyIntent(intent, current)
    }

    /**
     * Used both for a fresh commit and for recovery. If scene.bin already hashes to after, the
     * replace has happened and only the marker is left to delete. Otherwise scene.bin must still
     * hash to before, and the staged file is synced if present or else written fresh. Example: a
     * crash after writing scene.next but before the replace leaves scene.bin at before, and the
     * identical scene.next is synced and replaces it.
     */
    private fun applyIntent(intent: Intent, current: () -> Boolean) {
        checkCurrent(current)
        available()
        var hash = readBytes(file)?.let(::digest)
        if (hash == intent.after) {
            sceneRequire(!exists(next), "scene_protocol_invalid")
        } else {
            sceneRequire(hash == intent.before, "scene_protocol_invalid")
            if (exists(next)) {
                val staged = readBytes(next)!!
                sceneRequire(java.util.Arrays.equals(staged, intent.bytes), "scene_protocol_invalid")
                syncExisting(next)
            } else {
                writeFresh(next, intent.bytes)
            }
            checkCurrent(current)
            directoryCurrent()
            // scene.bin is rehashed just before the replace, so a change made after the first
            // check stops the replace.
            sceneRequire(readBytes(file)?.let(::digest) == intent.before, "scene_protocol_invalid")
            try {
                io.replace(next, file)
            } catch (_: Exception) {
                throw SceneProtocolException("scene_protocol_write_unconfirmed")
            }
            // The result of the replace is checked by hashing scene.bin again rather than trusted.
            hash = readBytes(file)?.let(::digest)
            sceneRequire(hash == intent.after, "scene_protocol_invalid")
        }
        checkCurrent(current)
        // The marker is deleted only after scene.bin holds the after bytes. A crash before this
        // point leaves the marker for recovery, which then finds hash == after.
        try {
            io.delete(pending)
        } catch (_: Exception) {
            throw SceneProtocolException("scene_protocol_write_unconfirmed")
        }
        checkCurrent(current)
    }

    /**
     * before is null when no record file existed. after is the digest of bytes, and state is the
     * decoded form of bytes.
     */
    private data class Intent(
        val token: String,
        val before: String?,
        val after: String,
        val bytes: ByteArray,
        val state: SceneProtocolRecord,
    )

    /**
     * Monitor object for one directory. held holds handles that failed to close and blocks further
     * disk work until retryClose clears them.
     */
    private class Gate {
        val held = mutableListOf<java.io.Closeable>()
    }

    companion object {
        /**
         * Upper limit of 8192 bytes for each journal file read or written. It also caps the record
         * length inside a marker.
         */
        private const val MAX_BYTES = 8 * 1024
        /**
         * Matches the lowercase form that UUID.randomUUID().toString() produces.
         */
        private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val hex = Regex("[0-9a-f]{64}")
        /**
         * Entries are added per canonical directory path and never removed.
         */
        private val gates = ConcurrentHashMap<String, Gate>()

        /**
         * encode, decode and intent() require this to be 64 ASCII characters. intent() also
         * requires lowercase hex for the digests it stores.
         */
        private fun digest(bytes: ByteArray) = ServiceToolsModels.sha(bytes)
    }
}
