/*
 * Tracks each speech request as one stored entry and moves it through reservation, dispatch,
 * response metadata, cancellation, playback and completion, with every step inside a store
 * transaction. Each step reads the entry back through read, which requires the stored original to
 * equal the caller's. The expected flow is begin, then dispatch, then remember for responses, then
 * beginPlayback, then completed, with completion reading the finished record. Most transactions
 * run the check callback before and after their work. Reservations and play permits are accepted
 * only when they carry this instance's owner token.
 */
package com.dorvinix.live

import java.util.UUID

class SceneSpeechJournal(private val store: SceneSpeechStore) {
    // Identifies reservations and play permits issued by this journal.
    private val owner = Any()

    /**
     * Throws scene_protocol_cancelled when the callback returns false. Calling it both before and
     * after the store work means a cancellation that arrives mid-transaction still fails the call.
     */
    private fun current(check: () -> Boolean) = sceneRequire(check(), "scene_protocol_cancelled")

    /**
     * Never returns null. A missing row throws original_missing, and a decoded original that
     * differs from o in any field throws original_changed.
     */
    private fun read(o: SceneSpeechOriginal) = run {
        o.validate()
        store.get(o.requestId)?.let(SceneSpeechCodec::decode)?.also {
            sceneRequire(it.original == o, "scene_speech_original_changed")
        } ?: throw SceneProtocolException("scene_speech_original_missing")
    }

    /**
     * Lists every stored entry under the record's binding key and request, and rejects the whole
     * list if any entry belongs to a different record.
     */
    fun entries(r: SceneProtocolRecord, check: () -> Boolean) = store.transaction {
        current(check); store.list(r.binding.key, r.requestId)
            .map(SceneSpeechCodec::decode).onEach { it.original.requireOriginal(r) }.also { current(check) }
    }

    fun history(
        r: SceneProtocolRecord, cue: String?, request: SceneSpeechPageRequest = SceneSpeechPageRequest(),
        selected: SceneSpeechOriginal? = null, check: () -> Boolean
    ) = store.transaction {
        // LATEST must come without an anchor, and OLDER or NEWER must come with one. For example,
        // NEWER with a null anchor fails.
        current(check); sceneRequire((request.direction == SceneSpeechDirection.LATEST) == (request.anchor == null), "scene_speech_page_invalid")
        // An anchor must belong to this record and still be stored unchanged. Otherwise read
        // throws.
        request.anchor?.let { it.requireOriginal(r); read(it) }
        val page = store.page(r.binding.key, r.requestId, request.anchor?.requestId, request.direction, 50)
        // Rejects a store that returns more than the 50 rows asked for, or the same request id
        // twice on one page.
        sceneRequire(page.rows.size <= 50, "scene_speech_page_invalid")
        val rows = page.rows.map(SceneSpeechCodec::decode)
        sceneRequire(rows.map { it.original.requestId }.toSet().size == rows.size, "scene_speech_page_invalid")
        rows.forEach { it.original.requireOriginal(r) }
        // Because read never returns null, the fallback applies only when selected is null. It
        // then picks the newest row on the page, or null when the page is empty.
        val selectedEntry = selected?.let { it.requireOriginal(r); read(it) ?: rows.lastOrNull() } ?: rows.lastOrNull()
        // The latest entry for the cue is looked up only when a cue is given. Otherwise the
        // history carries no latest entry.
        val latest = cue?.let { latest(r, it, check) }
        current(check)
        SceneSpeechHistory(
            request, rows, rows.firstOrNull()?.takeIf { page.hasOlder }?.let {
                SceneSpeechPageRequest(SceneSpeechDirection.OLDER, it.original)
            }, rows.lastOrNull()?.takeIf { page.hasNewer }?.let {
                SceneSpeechPageRequest(SceneSpeechDirection.NEWER, it.original)
            }, selectedEntry, latest
        )
    }

    fun latest(r: SceneProtocolRecord, cue: String, check: () -> Boolean) = store.transaction {
        current(check); SceneProtocolModels.hash(cue)
        (store.latest(r.binding.key, r.requestId, cue)?.let(SceneSpeechCodec::decode)?.also {
            it.original.requireOriginal(r)
            // A latest entry that is cancelled, or whose cueHash differs from cue, fails as
            // invalid storage rather than being skipped.
            sceneRequire(!it.cancelled && it.original.cueHash == cue, "scene_speech_storage_invalid")
        }).also { current(check) }
    }

    fun entry(o: SceneSpeechOriginal, check: () -> Boolean) = store.transaction {
        current(check); read(o).also { current(check) }
    }

    fun begin(
        view: SceneProtocolPlayback, rate: SceneSpeechRate, explicit: Boolean, check: () -> Boolean
    ) = store.transaction {
        current(check)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val admission = SceneProtocolCreationAdmission.requireAccount(view.account)
        val record = view.record
        // Any control on the record must already have a result before a new speech request can
        // start.
        sceneRequire(
            record.control == null || record.control.result != null, "scene_protocol_control_pending"
        )
        val expected = view.account
        sceneRequire(
            expected.tenantId == record.binding.tenantId &&
                expected.tenantInstanceId == record.binding.tenantInstanceId,
            "scene_protocol_identity_changed"
        )
        // voiceId becomes an empty string when the session's currentCue map has no string voiceId.
        val voiceId = SceneProtocolModels.map(
            view.observation.session["currentCue"]
        )["voiceId"] as? String ?: ""
        val hash = view.cueHash ?: throw SceneProtocolException("scene_speech_unsupported_cue")
        val active = latest(record, hash, check)
        // A new request is allowed only with no active entry, or one whose metadata status is
        // unknown or expired. An active entry with no metadata has a null status, so it blocks.
        sceneRequire(active == null || active.metadata?.status in setOf("unknown", "expired"), "scene_speech_original_pending")
        // The last field links the new entry to the request it supersedes, if any.
        val original = SceneSpeechOriginal(
            record.binding, record.requestId, record.expectedServerHash,
            record.receipt?.sessionId ?: "", UUID.randomUUID().toString(),
            view.token, view.cueHash ?: "", voiceId, rate, active?.original?.requestId
        ).also { it.requireCurrent(view) }
        // Inserts stop once the store holds 10000 rows.
        sceneRequire(
            store.count() < 10000L, "scene_speech_storage_full"
        )
        val entry = SceneSpeechEntry(original)
        store.insert(entry, SceneSpeechCodec.encode(entry))
        current(check)
        SceneSpeechReservation(owner, original, admission)
    }

    fun dispatch(p: SceneSpeechReservation, client: Any, check: () -> Boolean) = store.transaction {
        current(check)
        // Each reservation works once and only with this journal. used is set before read, so a
        // failed later check still leaves the reservation consumed.
        sceneRequire(p.owner === owner && !p.used, "scene_protocol_dispatch_denied")
        p.used = true
        val entry = read(p.original)
        // Only a fresh entry can be dispatched: not yet sent, not cancelled, and with no response
        // recorded.
        sceneRequire(!entry.dispatched && !entry.cancelled && entry.metadata == null, "scene_protocol_dispatch_denied")
        val dispatched = entry.copy(dispatched = true)
        store.replace(dispatched, SceneSpeechCodec.encode(dispatched))
        current(check)
        // The permit carries the hash of these exact body bytes plus the reservation's
        // authorization.
        val body = SceneProtocolCanonical.encode(entry.original.body()).toByteArray()
        Pair(body, SceneProtocolDispatchPermit(
            client, entry.original.path, ServiceToolsModels.sha(body), check, p.authorization
        ))
    }

    /**
     * Runs without a check callback. Profile and audio cannot change once set. After unknown or
     * expired, only unknown or expired is accepted. After ready, only ready or expired is
     * accepted. For example, ready then expired passes, but ready then unknown fails.
     */
    fun remember(m: SceneSpeechMetadata) = store.transaction {
        val current = read(m.original)
        sceneRequire(current.dispatched && !current.cancelled, "scene_speech_original_changed")
        sceneRequire(current.metadata == null || current.metadata.profile == m.profile, "scene_speech_response_mismatch")
        sceneRequire(current.metadata?.status !in setOf("unknown", "expired") || m.status in setOf("unknown", "expired"), "scene_speech_response_mismatch")
        sceneRequire(current.metadata?.status != "ready" || m.status in setOf("ready", "expired"), "scene_speech_response_mismatch")
        sceneRequire(current.metadata?.audio == null || m.audio == null || current.metadata.audio == m.audio, "scene_speech_response_mismatch")
        val updated = current.copy(metadata = m)
        store.replace(updated, SceneSpeechCodec.encode(updated))
    }

    /**
     * cancelled is accepted only before any metadata and marks the entry. original_exists only
     * confirms the entry is not cancelled and stores nothing.
     */
    fun remember(c: SceneSpeechCancellation) = store.transaction {
        val current = read(c.original)
        when (c.status) {
            "cancelled" -> {
                sceneRequire(current.metadata == null, "scene_speech_response_mismatch")
                val updated = current.copy(cancelled = true)
                store.replace(updated, SceneSpeechCodec.encode(updated))
            }
            "original_exists" -> sceneRequire(!current.cancelled, "scene_speech_response_mismatch")
            else -> throw SceneProtocolException("scene_speech_response_invalid")
        }
    }

    /**
     * Builds a cancel request for the entry without changing it. The permit targets
     * path/requestId/cancel and takes its admission from the given account instead of a
     * reservation.
     */
    fun cancelPermit(
        o: SceneSpeechOriginal, account: SceneProtocolAccount, client: Any,
        explicit: Boolean, check: () -> Boolean
    ) = store.transaction {
        current(check)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        read(o)
        sceneRequire(
            account.tenantId == o.binding.tenantId &&
                account.tenantInstanceId == o.binding.tenantInstanceId,
            "scene_protocol_identity_changed"
        )
        val admission = SceneProtocolCreationAdmission.requireAccount(account)
        val body = SceneProtocolCanonical.encode(o.body()).toByteArray()
        Pair(body, SceneProtocolDispatchPermit(
            client, "${o.path}/${o.requestId}/cancel", ServiceToolsModels.sha(body), check, admission
        ))
    }

    fun beginPlayback(
        m: SceneSpeechMetadata, explicit: Boolean, check: () -> Boolean
    ) = store.transaction {
        current(check)
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val entry = read(m.original)
        // Playback needs the stored metadata to equal m, with status ready, audio present, the
        // entry not cancelled and no completed play. An unfinished earlier attempt is replaced by
        // a new attempt id.
        sceneRequire(
            entry.metadata == m && m.status == "ready" && m.audio != null &&
                !entry.cancelled && entry.playback?.completed != true, "scene_speech_playback_unavailable"
        )
        val record = SceneSpeechPlayRecord(
            UUID.randomUUID().toString(), m.audio!!.sha256, m.profile
        )
        val updated = entry.copy(playback = record)
        store.replace(updated, SceneSpeechCodec.encode(updated))
        current(check)
        SceneSpeechPlayPermit(owner, m.original, record)
    }

    fun completed(
        p: SceneSpeechPlayPermit, check: () -> Boolean
    ) = store.transaction {
        current(check)
        // A play permit is single use and is consumed even if the checks below fail.
        sceneRequire(p.owner === owner && !p.finished, "scene_speech_completion_denied")
        p.finished = true
        val entry = read(p.original)
        // The stored playback must still be this permit's record, so a later beginPlayback makes
        // earlier permits unusable. Audio hash and profile must still match.
        sceneRequire(
            entry.playback == p.record && !entry.cancelled && entry.metadata?.status == "ready" && entry.metadata.audio?.sha256 == p.record.audioHash && entry.metadata.profile == p.record.profile, "scene_speech_completion_denied"
        )
        // Once the record is marked completed, beginPlayback refuses this entry.
        val updated = entry.copy(playback = p.record.copy(completed = true))
        store.replace(updated, SceneSpeechCodec.encode(updated))
        current(check)
        SceneSpeechCompletion(
            p.original, p.record.attemptId, p.record.audioHash, p.record.profile
        )
    }

    /**
     * Rebuilds the completion from the stored play record, and fails unless a completed,
     * uncancelled playback exists.
     */
    fun completion(o: SceneSpeechOriginal, check: () -> Boolean) = store.transaction {
        current(check); val entry = read(o); val playback = entry.playback
        sceneRequire(!entry.cancelled && playback?.completed == true, "scene_speech_completion_denied")
        SceneSpeechCompletion(
            o, playback!!.attemptId, playback.audioHash, playback.profile
        )
    }
}
