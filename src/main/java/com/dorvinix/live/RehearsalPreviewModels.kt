/*
 * Parses and checks rehearsal preview payloads: a text candidate, audio metadata bound to that
 * candidate, a base64url header that repeats the metadata, and the audio bytes themselves. JSON is
 * parsed under a size limit, projected for the account through CreditV3Response, and held to an
 * exact key set with platformLiveVerified and audienceHeard false. Identifiers must match the
 * lowercase 8-4-4-4-12 hex pattern, and hashes must be 64 lowercase hex characters. The calls
 * follow in order: candidate, then metadata, then audioProjection and audio against that metadata;
 * query builds a request string from the same bound fields.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.net.URI
import java.util.Base64

internal object RehearsalPreviewModels {
    private val uid = Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")
    private val hex = Regex("[a-f0-9]{64}")
    private val candidateKeys = setOf(
        "claimId", "sessionId", "cueId", "sourceHash", "textHash", "text",
        "platformLiveVerified", "audienceHeard",
    )
    private val audioKeys = setOf(
        "requestId", "claimId", "sessionId", "cueId", "sourceHash", "textHash",
        "audioHash", "byteLength", "contentType", "platformLiveVerified", "audienceHeard",
    )

    fun id(v: String) = require(uid.matches(v)) { "preview_identifier_invalid" }
    fun route(v: String): String {
        require(Regex("[a-z][a-z0-9_-]{0,47}").matches(v)) { "preview_route_invalid" }
        return v
    }
    fun endpoint(v: String, debug: Boolean): String {
        val clean = Catalog.validateEndpoint(v, debug)
        val uri = URI(clean)
        val loopback = uri.scheme == "http" && uri.host in setOf("127.0.0.1", "10.0.2.2", "localhost") && debug
        require(uri.scheme == "https" || loopback) { "preview_https_required" }
        return clean
    }

    private fun hash(v: Any?): String = (v as? String)?.takeIf { hex.matches(it) }
        ?: throw IllegalArgumentException("preview_hash_invalid")
    private fun string(v: Any?): String = v as? String
        ?: throw IllegalArgumentException("Failed requirement.")
    private fun obj(v: Any?): Map<String, Any?> {
        // Rejects anything that is not a map and any map with a non-string key, so the unchecked
        // cast below holds.
        require(v is Map<*, *> && v.keys.all { k -> k is String })
        @Suppress("UNCHECKED_CAST")
        return v as Map<String, Any?>
    }

    fun parse(bytes: ByteArray): Map<String, Any?> = obj(StrictReleaseJson.parse(bytes, 64 * 1024))
    fun projected(bytes: ByteArray, account: CreditInstanceAccount): Map<String, Any?> =
        CreditV3Response.value(parse(bytes), account)

    fun candidate(bytes: ByteArray, account: CreditInstanceAccount): PreviewCandidate {
        val p = projected(bytes, account)
        require(p.keys == candidateKeys && p["platformLiveVerified"] == false && p["audienceHeard"] == false)
        val claim = string(p["claimId"])
        val session = string(p["sessionId"])
        val cue = string(p["cueId"])
        listOf(claim, session, cue).forEach(::id)
        val text = string(p["text"])
        // The text must be non-blank, at most 12,000 UTF-16 chars and valid Unicode according to
        // ServiceToolsModels.validUnicode.
        require(text.isNotBlank() && text.length <= 12_000 && ServiceToolsModels.validUnicode(text))
        val source = hash(p["sourceHash"])
        val textHash = hash(p["textHash"])
        // The server's textHash must equal the hash of the text's UTF-8 bytes, which ties the hash
        // to the text actually returned.
        require(ServiceToolsModels.sha(text.toByteArray()) == textHash) { "preview_text_mismatch" }
        return PreviewCandidate(claim, session, cue, source, textHash, text)
    }

    fun metadata(bytes: ByteArray, account: CreditInstanceAccount, requestId: String, candidate: PreviewCandidate): PreviewAudioMeta {
        id(requestId)
        val p = projected(bytes, account)
        require(p.keys == audioKeys && p["platformLiveVerified"] == false && p["audienceHeard"] == false)
        require(
            p["requestId"] == requestId && p["claimId"] == candidate.claimId &&
                p["sessionId"] == candidate.sessionId && p["cueId"] == candidate.cueId &&
                p["sourceHash"] == candidate.sourceHash && p["textHash"] == candidate.textHash &&
                p["contentType"] == "audio/mpeg"
        ) { "preview_binding_mismatch" }
        val raw = p["byteLength"]
        // Only Int or Long pass; a Double such as 3.0 is rejected even though it holds a whole
        // number.
        require(raw is Int || raw is Long)
        val length = (raw as Number).toLong()
        // The lower bound of 3 lets audio() read its first three bytes, and the upper bound keeps
        // toInt below from overflowing.
        require(length in 3L..8_388_608L)
        return PreviewAudioMeta(requestId, candidate, hash(p["audioHash"]), length.toInt())
    }

    fun audioProjection(header: String, account: CreditInstanceAccount, expected: PreviewAudioMeta) {
        // Only unpadded base64url characters are allowed, so a header containing "=", "+" or "/"
        // fails before decoding.
        require(header.length in 1..32_768 && header.matches(Regex("[A-Za-z0-9_-]+"))) {
            "preview_projection_invalid"
        }
        val decoded = try {
            Base64.getUrlDecoder().decode(header)
        } catch (_: Exception) {
            throw IllegalArgumentException("preview_projection_invalid")
        }
        // Parses the decoded header through metadata with the same request and candidate, and the
        // result must equal expected in every compared field.
        require(metadata(decoded, account, expected.requestId, expected.candidate) == expected) {
            "preview_binding_mismatch"
        }
    }

    fun audio(bytes: ByteArray, expected: PreviewAudioMeta) {
        // Length and hash are checked first, and metadata has already bounded the length to at
        // least 3, so the byte reads below stay in range.
        require(bytes.size == expected.byteLength && ServiceToolsModels.sha(bytes) == expected.audioHash) {
            "preview_audio_mismatch"
        }
        // Accept either an ID3 tag header or an MPEG frame sync.
        val id3 = bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()
        // Frame sync means the first byte is 0xFF and the top three bits of the second byte are
        // set, so 0xFF 0xFB passes and 0xFF 0x1B fails.
        val frame = (bytes[0].toInt() and 0xff) == 0xff && (bytes[1].toInt() and 0xe0) == 0xe0
        require(id3 || frame) { "preview_audio_invalid" }
    }

    /**
     * Values are appended unescaped in a fixed order; a given audioHash must pass the hash check
     * first, and a null one leaves out that parameter.
     */
    fun query(requestId: String, candidate: PreviewCandidate, audioHash: String? = null): String {
        id(requestId)
        audioHash?.let(::hash)
        return buildString {
            append("requestId=").append(requestId)
            append("&claimId=").append(candidate.claimId)
            append("&sessionId=").append(candidate.sessionId)
            append("&cueId=").append(candidate.cueId)
            append("&sourceHash=").append(candidate.sourceHash)
            append("&textHash=").append(candidate.textHash)
            if (audioHash != null) append("&audioHash=").append(audioHash)
        }
    }
}
