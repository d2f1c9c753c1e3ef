/*
 * Runs speech-synthesis reads and actions for a scene record, with each action checked against the
 * account that started it. Most public methods first call actor, which rereads the record's
 * account, admits it and refreshes capabilities. They then do one journal read or server call and
 * call actor again, failing if the account is different. Server replies are decoded by
 * SceneSpeechModels and usually stored with journal.remember. The current callback is polled
 * between steps, so an abandoned flow stops at its next check. generate and acknowledge require
 * explicit to be true, while cancel passes the flag on to the journal.
 */
package com.dorvinix.live

class SceneSpeechFlow(
    private val api: SceneProtocolApi,
    private val scenes: SceneProtocolFlow,
    private val journal: SceneSpeechJournal,
    private val decode: (ByteArray) -> Map<String, Any?>,
    private val current: () -> Boolean,
) {
    private fun check() = sceneRequire(current(), "scene_protocol_cancelled")
    private fun capability() {
        // Calls check on both sides of the capabilities request, so a cancellation that arrives
        // while it is in flight is still caught.
        check(); SceneSpeechModels.capability(decode(api.get("/v1/capabilities", current = current))); check()
    }
    private fun actor(record: SceneProtocolRecord): SceneProtocolAccount {
        // rereadFor is used rather than the account stored on the record, and a record with no
        // account fails with authority_required.
        check(); val account = scenes.rereadFor(record).account
            ?: throw SceneProtocolException("scene_protocol_authority_required")
        // Each actor call costs one capabilities request on top of the account reread.
        SceneProtocolCreationAdmission.requireAccount(account); capability(); return account
    }
    fun entries(record: SceneProtocolRecord): kotlin.collections.List<SceneSpeechEntry> {
        // The account is captured before the journal read and compared after it, so a switch of
        // account during the read discards the result.
        val expected = actor(record); val value = journal.entries(record, current)
        sceneRequire(actor(record) == expected, "scene_protocol_identity_changed"); return value
    }
    fun history(review: SceneProtocolPlayback, request: SceneSpeechPageRequest = SceneSpeechPageRequest(), selected: SceneSpeechOriginal? = null): SceneSpeechHistory {
        val expected = actor(review.record)
        // History also requires that the playback review was created for the account now in force.
        sceneRequire(expected == review.account, "scene_protocol_identity_changed")
        val value = journal.history(review.record, review.cueHash, request, selected, current)
        sceneRequire(actor(review.record) == expected, "scene_protocol_identity_changed"); return value
    }
    fun latest(record: SceneProtocolRecord, cue: String): SceneSpeechEntry? {
        val expected = actor(record); val value = journal.latest(record, cue, current)
        sceneRequire(actor(record) == expected, "scene_protocol_identity_changed"); return value
    }
    fun entry(record: SceneProtocolRecord, original: SceneSpeechOriginal): SceneSpeechEntry {
        // requireOriginal runs before any network call, so an original that belongs to another
        // record fails early.
        original.requireOriginal(record); val expected = actor(record); val value = journal.entry(original, current)
        sceneRequire(actor(record) == expected, "scene_protocol_identity_changed"); return value
    }
    fun generate(review: SceneProtocolPlayback, rate: SceneSpeechRate, explicit: Boolean): SceneSpeechMetadata {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val expected = actor(review.record)
        val playback = scenes.playback(review.record)
        // All four fields are compared against a freshly read playback, so a stale review is
        // refused before anything is reserved.
        sceneRequire(expected == review.account && playback.account == expected && playback.token == review.token && playback.cueHash == review.cueHash, "scene_protocol_identity_changed")
        val reservation = journal.begin(playback, rate, true, current)
        // dispatch returns the serialized request together with the permit that authorizes posting
        // it.
        val (requestBytes, permit) = journal.dispatch(reservation, api.clientKey, current)
        // The finally block zeroes the request bytes whether the post succeeds or throws.
        return try {
            // remember runs before the identity recheck, so the metadata is stored even if the
            // later check fails.
            SceneSpeechModels.metadata(decode(api.post(reservation.original.path, requestBytes, permit, expected, current)), expected, reservation.original)
                .also { journal.remember(it) }.also { sceneRequire(actor(review.record) == expected, "scene_protocol_identity_changed") }.also { check() }
        } finally { requestBytes.fill(0) }
    }
    fun query(record: SceneProtocolRecord, original: SceneSpeechOriginal): SceneSpeechMetadata {
        original.requireOriginal(record); val expected = actor(record)
        // The original must resolve to a journal entry before the server is queried.
        journal.entry(original, current)
        val value = SceneSpeechModels.metadata(decode(api.get(original.query, expected, current)), expected, original)
        journal.remember(value)
        sceneRequire(actor(record) == expected, "scene_protocol_identity_changed"); check(); return value
    }
    fun transcript(record: SceneProtocolRecord, original: SceneSpeechOriginal): SceneSpeechTranscript {
        original.requireOriginal(record); val expected = actor(record)
        journal.entry(original, current)
        // replace changes every "?", so "a?b" becomes "a/transcript?b"; unlike query, the
        // transcript is not remembered in the journal.
        val value = SceneSpeechModels.transcript(decode(api.get(original.query.replace("?", "/transcript?"), expected, current)), expected, original)
        sceneRequire(actor(record) == expected, "scene_protocol_identity_changed"); check(); return value
    }
    fun cancellation(record: SceneProtocolRecord, original: SceneSpeechOriginal): SceneSpeechCancellation {
        original.requireOriginal(record); val expected = actor(record)
        journal.entry(original, current)
        val cancellation = SceneSpeechModels.cancellation(decode(api.get(original.cancellationQuery, expected, current)), expected, original)
        journal.remember(cancellation); sceneRequire(actor(record) == expected, "scene_protocol_identity_changed"); check(); return cancellation
    }
    fun cancel(record: SceneProtocolRecord, original: SceneSpeechOriginal, explicit: Boolean): SceneSpeechCancellation {
        original.requireOriginal(record); val expected = actor(record)
        // The journal decides whether cancellation is allowed, using the explicit flag and the
        // expected account.
        val (requestBytes, permit) = journal.cancelPermit(original, expected, api.clientKey, explicit, current)
        return try {
            // The cancel endpoint is the original's path followed by "/", its requestId and
            // "/cancel".
            SceneSpeechModels.cancellation(decode(api.post(original.path + "/" + original.requestId + "/cancel", requestBytes, permit, expected, current)), expected, original)
                .also { journal.remember(it) }.also { sceneRequire(actor(record) == expected, "scene_protocol_identity_changed") }.also { check() }
        } finally { requestBytes.fill(0) }
    }
    /**
     * Fails unless the metadata is ready, is recorded in the journal without cancellation, and
     * still matches the server for the same account.
     */
    fun validate(record: SceneProtocolRecord, metadata: SceneSpeechMetadata, expected: SceneProtocolAccount) {
        check(); metadata.original.requireOriginal(record)
        sceneRequire(metadata.status == "ready" && metadata.audio != null, "scene_speech_audio_unavailable")
        // The account is checked before and after the server revalidation, so a switch at either
        // point fails.
        sceneRequire(SceneProtocolModels.authorizedAccount(decode(api.get("/v1/account", current = current))) == expected, "scene_protocol_identity_changed")
        val entry = journal.entry(metadata.original, current)
        sceneRequire(!entry.cancelled && entry.metadata == metadata, "scene_speech_original_changed")
        // With query "a?b", this produces "a/validation?b&expectedAudioHash=" followed by the
        // audio hash.
        val query = metadata.original.query.replace("?", "/validation?") + "&expectedAudioHash=${metadata.audio!!.sha256}"
        val revalidated = SceneSpeechModels.metadata(decode(api.get(query, expected, current)), expected, metadata.original)
        // The comparison uses data equality, so any changed field counts as changed audio.
        sceneRequire(revalidated == metadata, "scene_speech_audio_changed")
        sceneRequire(SceneProtocolModels.authorizedAccount(decode(api.get("/v1/account", current = current))) == expected, "scene_protocol_identity_changed")
        check()
    }
    fun download(review: SceneProtocolPlayback, metadata: SceneSpeechMetadata): SceneSpeechPlayable {
        val expected = actor(review.record)
        sceneRequire(expected == review.account, "scene_protocol_identity_changed")
        SceneSpeechModels.playbackCapability(decode(api.get("/v1/capabilities", current = current)))
        val playback = scenes.playback(review.record)
        sceneRequire(playback.account == expected && playback.token == review.token && playback.cueHash == review.cueHash, "scene_protocol_control_changed")
        // A pending control, one with no result, blocks download, while a record without a control
        // passes.
        playback.record.control?.let { sceneRequire(it.result != null, "scene_protocol_control_pending") }
        metadata.original.requireCurrent(playback)
        // The metadata must match a fresh read before the audio is fetched.
        sceneRequire(query(playback.record, metadata.original) == metadata, "scene_speech_audio_changed")
        validate(playback.record, metadata, expected)
        // The download handle is closed if any later check fails; on success it is handed to
        // SceneSpeechPlayable.
        val download = api.audio(metadata, expected, current)
        return try {
            // The projection sent with the audio must decode to the same metadata, and then
            // validate runs again.
            sceneRequire(SceneSpeechModels.metadata(decode(download.projection), expected, metadata.original) == metadata, "scene_speech_audio_changed")
            validate(playback.record, metadata, expected); check(); SceneSpeechPlayable(playback, metadata, download)
        } catch (error: Throwable) { download.close(); throw error }
    }
    fun acknowledge(review: SceneProtocolPlayback, original: SceneSpeechOriginal, explicit: Boolean): SceneProtocolPlayback {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        original.requireCurrent(review)
        val completion = journal.completion(original, current)
        val metadata = journal.entry(original, current).metadata
            ?: throw SceneProtocolException("scene_speech_audio_unavailable")
        // The completion's profile and audio hash must match the stored metadata.
        sceneRequire(metadata.profile == completion.profile && metadata.audio?.sha256 == completion.audioHash, "scene_speech_completion_denied")
        // Validation uses review.account directly, because this method does not call actor.
        validate(review.record, metadata, review.account)
        return scenes.ackSpeech(review, completion, true)
    }
}
