/*
 * Checks server responses about scene speech against the request that produced them and turns them
 * into typed results. Each public parser first checks that the original and the account agree on
 * tenant, then unwraps the response through SceneProtocolModels. It then demands an exact key set
 * and contract version and checks the echoed request identifiers in the shared helper before it
 * reads any status-specific fields. Every failed check goes through sceneRequire with a reason
 * code. The capability checks are separate and read only the advertised contract versions.
 */
package com.dorvinix.live

object SceneSpeechModels {
    /**
     * Requires both the speech and cancellation contract versions to be exactly 1. Only an Int or
     * Long is accepted, so a Double 1.0 or a missing key fails.
     */
    fun capability(caps: Map<String, Any?>) {
        listOf(
            "sceneSpeechContractVersion",
            "sceneSpeechCancellationContractVersion"
        ).forEach {
            val version = caps[it]
            // The type test short-circuits before the cast, so the Number cast runs only on Int or
            // Long values.
            sceneRequire((version is Int || version is Long) && (version as Number).toLong() == 1L,
                "scene_speech_upgrade_required")
        }
    }
    /**
     * Playback needs the base capabilities plus playback contract version 1. The base check runs
     * first, so its error code is the one raised when both are missing.
     */
    fun playbackCapability(caps: Map<String, Any?>) {
        capability(caps)
        val version = caps["sceneSpeechPlaybackContractVersion"]
        sceneRequire((version is Int || version is Long) && (version as Number).toLong() == 1L,
            "scene_speech_playback_upgrade_required")
    }

    fun metadata(response: Map<String, Any?>, account: SceneProtocolAccount, o: SceneSpeechOriginal): SceneSpeechMetadata {
        requireAccount(o, account)
        val v = SceneProtocolModels.unwrap(response, account)
        // An exact key match rejects missing and extra fields alike, so a response with one
        // additional key fails even if every other value matches.
        sceneRequire(
            v.keys == setOf(
                "sceneSpeechContractVersion", "requestId", "creationRequestId", "scopeId",
                "creationRequestHash", "requestHash", "cueHash", "voiceId", "speechProfileId",
                "status", "audio", "automaticRetry"
            ),
            "scene_speech_response_invalid"
        )
        val version = v["sceneSpeechContractVersion"]
        sceneRequire((version is Int || version is Long) && (version as Number).toLong() == 1L,
            "scene_speech_response_invalid")
        shared(v, o)
        // Metadata also checks the echoed voice. Transcript compares only the cue hash, and
        // cancellation compares neither.
        sceneRequire(v["cueHash"] == o.cueHash && v["voiceId"] == o.voiceId,
            "scene_speech_response_mismatch")
        // A non-string or missing status becomes empty and then fails the allowed-set check.
        val status = (v["status"] as? String).orEmpty()
        sceneRequire(status in setOf("generating", "unknown", "ready", "expired"),
            "scene_speech_response_invalid")
        val audio = v["audio"]
        // Ready requires audio, and audio may appear only with generating or ready. So generating
        // may carry audio or not, while unknown and expired must carry none.
        val parsed = if (audio == null) {
            sceneRequire(status != "ready", "scene_speech_response_invalid")
            null
        } else {
            sceneRequire(status in setOf("generating", "ready"), "scene_speech_response_invalid")
            val m = SceneProtocolModels.map(audio)
            sceneRequire(
                m.keys == setOf("sha256", "byteLength", "contentType", "rate") &&
                    m["contentType"] == "audio/mpeg" && o.rate.matches(m["rate"]),
                "scene_speech_response_invalid"
            )
            val size = m["byteLength"]
            // Byte length must lie in 3..8,388,608 (8 MiB), so the toInt below cannot overflow;
            // for example, 8,388,609 is rejected.
            sceneRequire((size is Int || size is Long) && (size as Number).toLong() in 3L..8_388_608L,
                "scene_speech_response_invalid")
            SceneSpeechAudio(SceneProtocolModels.hash(m["sha256"]), (size as Number).toInt())
        }
        return SceneSpeechMetadata(o, SceneProtocolModels.hash(v["speechProfileId"]), status, parsed)
    }

    /**
     * Accepts transcript versions 1 to 3, and each version allows its own set of statuses. Only
     * version 3 adds reason to the required keys.
     */
    fun transcript(response: Map<String, Any?>, account: SceneProtocolAccount, o: SceneSpeechOriginal): SceneSpeechTranscript {
        requireAccount(o, account)
        val v = SceneProtocolModels.unwrap(response, account)
        val rawVersion = v["sceneSpeechTranscriptContractVersion"]
        // With rawVersion 3 the expected keys include reason, so a version 1 or 2 response that
        // carries reason fails the key match.
        sceneRequire(v.keys == setOf(
            "sceneSpeechTranscriptContractVersion", "requestId", "creationRequestId", "scopeId",
            "creationRequestHash", "requestHash", "cueHash", "status", "sourceText", "text",
            "textHash", "automaticRetry"
        ) + if (rawVersion == 3 || rawVersion == 3L) setOf("reason") else emptySet(), "scene_rewrite_transcript_invalid")
        sceneRequire((rawVersion is Int || rawVersion is Long) && (rawVersion as Number).toLong() in 1L..3L,
            "scene_rewrite_transcript_invalid")
        shared(v, o)
        sceneRequire(v["cueHash"] == o.cueHash, "scene_rewrite_transcript_changed")
        val status = (v["status"] as? String).orEmpty()
        val sourceText = v["sourceText"]
        val text = v["text"]
        val version = (rawVersion as Number).toLong()
        // Committed statuses must carry text and its hash, and every other status must carry
        // neither.
        val committed = setOf("rewritten", "answered", "asked", "fallback")
        sceneRequire(when (version) {
            1L -> status in setOf("not_rewritten", "pending", "rewritten")
            2L -> status in setOf("pending", "answered")
            else -> status in setOf("pending", "asked", "fallback")
        }, "scene_rewrite_transcript_invalid")
        // Only not_rewritten omits source text. Every other status needs non-blank, valid Unicode
        // source text of at most 3000 chars.
        sceneRequire(if (status == "not_rewritten") {
            sourceText == null
        } else {
            sourceText is String && sourceText.isNotBlank() && sourceText.length <= 3000 &&
                ServiceToolsModels.validUnicode(sourceText)
        }, "scene_rewrite_transcript_invalid")
        sceneRequire(if (status in committed) {
            // Text is capped at 1200 chars, and textHash must equal ServiceToolsModels.sha over
            // its UTF-8 bytes.
            text is String && text.isNotBlank() && text.length <= 1200 &&
                ServiceToolsModels.validUnicode(text) && v["textHash"] ==
                ServiceToolsModels.sha(text.toByteArray(Charsets.UTF_8))
        } else text == null && v["textHash"] == null, "scene_rewrite_transcript_invalid")
        // Version 3 ties reason to status: pending needs reserved, asked needs generated, and
        // other statuses need a listed reason that is neither of those. Fallback also requires
        // text identical to sourceText.
        if (version == 3L) {
            val reason = v["reason"]
            sceneRequire(
                reason in SceneQuestionConfig.reasons && when (status) {
                    "pending" -> reason == "reserved"
                    "asked" -> reason == "generated"
                    else -> reason != "reserved" && reason != "generated"
                } && (status != "fallback" || text == sourceText),
                "scene_question_transcript_invalid"
            )
        }
        // The checks above leave sourceText and text as either String or null.
        return SceneSpeechTranscript(o, status, sourceText as String?, text as String?)
    }

    fun cancellation(
        response: Map<String, Any?>, account: SceneProtocolAccount, o: SceneSpeechOriginal
    ): SceneSpeechCancellation {
        requireAccount(o, account)
        val v = SceneProtocolModels.unwrap(response, account)
        sceneRequire(
            v.keys == setOf(
                "sceneSpeechCancellationContractVersion", "requestId", "creationRequestId",
                "scopeId", "creationRequestHash", "requestHash", "status", "automaticRetry"
            ),
            "scene_speech_response_invalid"
        )
        val version = v["sceneSpeechCancellationContractVersion"]
        sceneRequire((version is Int || version is Long) && (version as Number).toLong() == 1L,
            "scene_speech_response_invalid")
        shared(v, o)
        val status = (v["status"] as? String).orEmpty()
        // Only cancelled and original_exists are accepted. Cancellation compares no cue hash or
        // voice.
        sceneRequire(status in setOf("cancelled", "original_exists"), "scene_speech_response_invalid")
        return SceneSpeechCancellation(o, status)
    }

    /**
     * Compares the echoed identifiers and the request hash from o.hash(), and requires
     * automaticRetry to be exactly false. A missing key reads as null and fails.
     */
    private fun shared(v: Map<String, Any?>, o: SceneSpeechOriginal) {
        sceneRequire(
            v["requestId"] == o.requestId && v["creationRequestId"] == o.creationId &&
                v["scopeId"] == o.binding.scopeId && v["creationRequestHash"] == o.creationHash &&
                v["requestHash"] == o.hash() && v["automaticRetry"] == false,
            "scene_speech_response_mismatch"
        )
    }

    /**
     * Validates the original and the account before any response field is read, then requires the
     * tenant and tenant instance to match.
     */
    private fun requireAccount(o: SceneSpeechOriginal, a: SceneProtocolAccount) {
        o.validate()
        SceneProtocolCreationAdmission.requireAccount(a)
        sceneRequire(o.binding.tenantId == a.tenantId && o.binding.tenantInstanceId == a.tenantInstanceId,
            "scene_protocol_identity_changed")
    }
}
