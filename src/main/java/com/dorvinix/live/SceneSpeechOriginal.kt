/*
 * Describes a speech request tied to an earlier session-creation request and checks it against
 * server state. validate checks every field, and requireOriginal and requireCurrent add checks
 * against the stored record and the live playback. body, hash, path and the two query strings
 * build what is sent. body and hash both call validate, so building a request from bad fields
 * fails before anything is produced.
 */
package com.dorvinix.live

data class SceneSpeechOriginal(
    val binding: SceneProtocolBinding,
    val creationId: String,
    val creationHash: String,
    val sessionId: String,
    val requestId: String,
    val token: String,
    val cueHash: String,
    val voiceId: String,
    val rate: SceneSpeechRate,
    val replacesId: String?,
) {
    fun validate() {
        binding.key
        listOf(creationId, sessionId, requestId).forEach(SceneProtocolModels::id)
        listOf(creationHash, token, cueHash).forEach(SceneProtocolModels::hash)
        replacesId?.let(SceneProtocolModels::id)
        // The voice id must be non-blank, at most 150 characters, valid Unicode and free of
        // control characters below 0x20 and of DEL. A replacesId equal to requestId is rejected.
        sceneRequire(binding.team && voiceId.isNotBlank() && voiceId.length <= 150 &&
            ServiceToolsModels.validUnicode(voiceId) &&
            voiceId.none { it.code < 0x20 || it.code == 0x7f } &&
            replacesId != requestId, "scene_speech_invalid_original")
        rate.json()
    }

    fun requireOriginal(record: SceneProtocolRecord) {
        validate()
        // A null receipt fails here, since its sessionId then cannot equal the non-null sessionId.
        sceneRequire(record.binding == binding && record.requestId == creationId &&
            record.expectedServerHash == creationHash && record.receipt?.sessionId == sessionId &&
            !record.resolved, "scene_speech_original_changed")
    }

    fun body(): Map<String, Any?> {
        validate()
        return mapOf(
            "requestId" to requestId,
            "expectedScope" to binding.scopeId,
            "expectedRequestHash" to creationHash,
            "expectedToken" to token,
            "expectedCueHash" to cueHash,
            "rate" to rate,
            "replacesRequestId" to replacesId,
            "confirmed" to true,
        )
    }

    /**
     * The hash covers the whole body under a fixed domain tag, so changing any field, rate
     * included, changes it.
     */
    fun hash(): String = ServiceToolsModels.sha(SceneProtocolCanonical.encode(mapOf(
        "domain" to "kirin-scene-speech-1",
        "creationRequestId" to creationId,
        "request" to body(),
    )).toByteArray(Charsets.UTF_8))

    val path: String
        get() = "/v1/session-creations/$creationId/speech"

    /**
     * Reads hash() on every access, which revalidates all fields each time.
     */
    val query: String
        get() = "$path/$requestId?expectedScope=${binding.scopeId}" +
            "&expectedRequestHash=$creationHash&expectedSpeechHash=${hash()}"

    val cancellationQuery: String
        get() = "$path/$requestId/cancellation?expectedScope=${binding.scopeId}" +
            "&expectedRequestHash=$creationHash&expectedSpeechHash=${hash()}"

    fun requireCurrent(view: SceneProtocolPlayback) {
        requireOriginal(view.record)
        sceneRequire(view.supported && view.observation.session["status"] == "running" &&
            view.token == token && view.cueHash == cueHash, "scene_speech_cue_changed")
        // The running cue must still use this voiceId.
        sceneRequire(SceneProtocolModels.map(view.observation.session["currentCue"])["voiceId"] == voiceId,
            "scene_speech_cue_changed")
    }
}
