/*
 * Validates pacing filler cues and their audio against fixed limits, throwing
 * IllegalArgumentException with a user-facing message at the first broken rule. validate chains
 * the ID checks, the fixed phrase table, the size and duration bounds and audioPath. A cue
 * therefore passes only if its path is exactly the one derived from its own session and cue IDs.
 * sha256 and mp3Prefix let audio bytes be checked against a cue's lowercase hex hash and an MP3
 * header. isFiller classifies a segment kind together with its audio source.
 */
package com.dorvinix.live

import java.security.MessageDigest
import java.util.Locale

object FillerPolicy {
    const val CONTRACT = 13
    const val JSON_BYTES = 2 * 1024 * 1024
    /**
     * Upper bound for byteLength in validate (163840 bytes); zero-length audio is rejected too.
     */
    const val AUDIO_BYTES = 160 * 1024
    /**
     * validate requires a cue's text to equal this entry for its phraseId exactly, so an unknown
     * ID (null lookup) or edited text fails.
     */
    val phrases = linkedMapOf("next_detail" to "接着看。", "continue_topic" to "继续说。", "next_point" to "再看下一项。")
    val failureReasons = setOf("cache_unavailable", "invalid_audio", "playback_failed", "download_timeout", "output_mode_text", "user_skip")

    /**
     * Allows 1–100 ASCII letters, digits, underscores and hyphens, so an ID cannot add slashes
     * when placed in a path.
     */
    fun routeId(value: String) = Regex("[A-Za-z0-9_-]{1,100}").matches(value)
    /**
     * Lowercase only, matching the format sha256 below produces.
     */
    fun hashId(value: String) = value.matches(Regex("[a-f0-9]{64}"))
    /**
     * Rejects control characters below 32 and DEL but allows non-ASCII; length counts UTF-16
     * units.
     */
    fun voiceId(value: String) = value.length in 1..200 && value.all { it.code >= 32 && it.code != 127 }

    fun audioPath(sessionId: String, cueId: String): String {
        if (!routeId(sessionId) || !routeId(cueId)) throw IllegalArgumentException("短语场次或段落身份无效。")
        return "/v1/sessions/$sessionId/fillers/$cueId/audio"
    }

    fun validate(cue: FillerCue) {
        if (!routeId(cue.sessionId) || !routeId(cue.id) || !routeId(cue.attemptId) || !routeId(cue.afterCueId)) throw IllegalArgumentException("短语身份无效。")
        if (cue.phraseVersion != 1 || phrases[cue.phraseId] != cue.text || !voiceId(cue.voiceId)) throw IllegalArgumentException("短语内容或音色无效，未播放。")
        if (cue.contentRevision <= 0L || cue.pacingRevision <= 0L) throw IllegalArgumentException("短语修订无效。")
        if (!hashId(cue.assetId) || !hashId(cue.speechProfileId) || !hashId(cue.sha256)) throw IllegalArgumentException("短语音频身份无效。")
        // isFinite rejects NaN and infinities; duration must lie in (0, 2400].
        if (cue.byteLength !in 1..AUDIO_BYTES || !cue.frameDurationMs.isFinite() || cue.frameDurationMs <= 0 || cue.frameDurationMs > 2400) throw IllegalArgumentException("短语音频超出约定范围。")
        // Rebuilding the path ties the cue to its own session and cue ID.
        if (cue.path != audioPath(cue.sessionId, cue.id)) throw IllegalArgumentException("短语音频地址与当前场次不匹配。")
    }

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(Locale.ROOT, it) }

    // Accepts an ID3 tag header or an MPEG frame sync.
    fun mp3Prefix(bytes: ByteArray) = bytes.size >= 3 && ((bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()) || ((bytes[0].toInt() and 255) == 255 && (bytes[1].toInt() and 224) == 224))

    /**
     * A null kind is not in the set below, so it throws rather than returning false.
     */
    fun isFiller(kind: String?, audioSourceKind: String?): Boolean {
        if (kind == "pacing_filler") {
            if (audioSourceKind != "pacing_filler_cache") throw IllegalArgumentException("短语音频来源无法确认。")
            return true
        }
        if (kind !in setOf("script", "reply", "welcome", "like", "like_question", "follow", "gift", "fan_join", "participation", "report", "strong", "manual")) throw IllegalArgumentException("未知段落类型，未降级合成。")
        if (!audioSourceKind.isNullOrBlank()) throw IllegalArgumentException("未知音频来源，未降级合成。")
        return false
    }
}
