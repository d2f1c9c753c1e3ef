/*
 * Turns a filler description, given as a map or a JSONObject, into a checked FillerCue, and builds
 * the acknowledgement or failure request body for a cue. The JSONObject overload flattens the top
 * level and the two nested objects into plain maps, with JSON null mapped to Kotlin null, then
 * hands off to the map overload. The map overload checks the kind and status, the exact key sets,
 * the byte length and the version, then runs FillerPolicy.validate. Last, it checks that the cue
 * belongs to the caller's session and revisions. Every failed check throws
 * IllegalArgumentException.
 */
package com.dorvinix.live

import org.json.JSONObject

object FillerModels {
    private fun string(value: Map<String, Any?>, key: String): String =
        value[key] as? String ?: throw IllegalArgumentException("短语 $key 格式无效。")

    /**
     * Only Int or Long values pass, so a JSON Double such as 3.0 is rejected even when it is
     * whole.
     */
    private fun integer(value: Map<String, Any?>, key: String): Long =
        (value[key] as? Int)?.toLong() ?: value[key] as? Long
            ?: throw IllegalArgumentException("短语 $key 须为整数。")

    /**
     * Every key must be a String; a non-string key throws instead of being dropped.
     */
    private fun nested(value: Map<String, Any?>, key: String): Map<String, Any?> =
        (value[key] as? Map<*, *>)
            ?.mapKeys { it.key as? String ?: throw IllegalArgumentException("短语字段无效。") }
            ?: throw IllegalArgumentException("短语 $key 格式无效。")

    fun cue(
        value: Map<String, Any?>,
        sessionId: String,
        contentRevision: Long,
        pacingRevision: Long,
    ): FillerCue {
        require(value["kind"] == "pacing_filler" && value["status"] == "playing") {
            "当前不是可播放的缓存短语。"
        }
        val source = nested(value, "filler")
        val audio = nested(value, "audioSource")
        // The key sets must match exactly, so one extra or missing field rejects the whole cue.
        require(
            source.keys == setOf(
                "sessionId", "attemptId", "phraseId", "phraseVersion", "afterCueId",
                "contentRevision", "pacingRevision",
            ) &&
                audio.keys == setOf(
                    "kind", "assetId", "speechProfileId", "sha256", "byteLength",
                    "frameDurationMs", "path",
                )
        ) { "短语描述字段不完整或不受支持。" }
        require(audio["kind"] == "pacing_filler_cache") { "短语音频来源无法确认。" }
        val byteLength = integer(audio, "byteLength")
        val phraseVersion = integer(source, "phraseVersion")
        // The AUDIO_BYTES cap keeps the later toInt exact; only phrase version 1 is accepted.
        require(byteLength in 1L..FillerPolicy.AUDIO_BYTES.toLong() && phraseVersion == 1L) {
            "短语版本或字节数无效。"
        }
        // Unlike the integer fields, any Number is allowed here, so both 20 and 20.5 become a
        // Double.
        val duration = audio["frameDurationMs"] as? Number
            ?: throw IllegalArgumentException("短语时长格式无效。")
        val result = FillerCue(
            sessionId = string(source, "sessionId"),
            id = string(value, "id"),
            attemptId = string(source, "attemptId"),
            phraseId = string(source, "phraseId"),
            phraseVersion = phraseVersion.toInt(),
            afterCueId = string(source, "afterCueId"),
            contentRevision = integer(source, "contentRevision"),
            pacingRevision = integer(source, "pacingRevision"),
            text = string(value, "text"),
            voiceId = string(value, "voiceId"),
            assetId = string(audio, "assetId"),
            speechProfileId = string(audio, "speechProfileId"),
            sha256 = string(audio, "sha256"),
            byteLength = byteLength.toInt(),
            frameDurationMs = duration.toDouble(),
            path = string(audio, "path"),
        )
        FillerPolicy.validate(result)
        // This runs after validate, so the cue is already well formed before it is compared with
        // the caller's session and revision values.
        require(
            result.sessionId == sessionId && result.contentRevision == contentRevision &&
                result.pacingRevision == pacingRevision
        ) { "短语不属于当前场次或修订。" }
        return result
    }

    fun cue(
        value: JSONObject,
        sessionId: String,
        contentRevision: Long,
        pacingRevision: Long,
    ): FillerCue = cue(
        value.keys().asSequence().associateWith { key ->
            value.opt(key).takeIf { it != JSONObject.NULL }
        } + listOf("filler", "audioSource").associateWith { key ->
            value.optJSONObject(key)?.keys()?.asSequence()?.associateWith { child ->
                value.optJSONObject(key)?.opt(child)?.takeIf { it != JSONObject.NULL }
            }
        },
        sessionId,
        contentRevision,
        pacingRevision,
    )

    /**
     * The cue is checked again before the acknowledgement body is built from its identity and hash
     * fields.
     */
    fun completion(cue: FillerCue): Map<String, Any?> {
        FillerPolicy.validate(cue)
        return linkedMapOf(
            "cueId" to cue.id,
            "evidence" to "cloud_player_completion",
            "attemptId" to cue.attemptId,
            "assetId" to cue.assetId,
            "speechProfileId" to cue.speechProfileId,
            "sha256" to cue.sha256,
        )
    }

    /**
     * Throws unless requestId passes FillerPolicy.routeId and reason is one of
     * FillerPolicy.failureReasons.
     */
    fun failure(cue: FillerCue, requestId: String, reason: String): Map<String, Any?> {
        FillerPolicy.validate(cue)
        require(FillerPolicy.routeId(requestId) && reason in FillerPolicy.failureReasons) {
            "短语略过身份或原因无效。"
        }
        return linkedMapOf(
            "requestId" to requestId,
            "attemptId" to cue.attemptId,
            "assetId" to cue.assetId,
            "speechProfileId" to cue.speechProfileId,
            "reason" to reason,
        )
    }
}
