/*
 * Checks the JSON payloads of a voice-clone service against an exact expected shape and turns them
 * into typed clone models. A JSONObject goes through json() into nested maps, and envelope unwraps
 * a single-key wrapper first. Then status, upload, resource, operation, offer and list check each
 * key set with fields, read each value with a small typed reader, and apply rules that span
 * fields. Any mismatch reaches invalid(), which throws IllegalArgumentException, and a wrong
 * contract version in status throws VoiceCloneException instead. digest and sampleJson work in the
 * other direction, hashing bytes and serializing a sample.
 */
package com.dorvinix.live

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VoiceCloneModels {
    // Largest integer a JSON number keeps exactly (2^53 - 1).
    private const val MAX_INT = 9_007_199_254_740_991L

    /**
     * Returns Nothing, so readers can use it after an elvis operator or inside a condition, and
     * every shape failure throws the same message.
     */
    private fun invalid(): Nothing =
        throw IllegalArgumentException("音色服务资料格式无法确认，请刷新原操作。")

    /**
     * Formats each byte as two lowercase hex digits with Locale.ROOT, so a 32-byte SHA-256 result
     * becomes 64 characters; a byte 0x0a becomes "0a".
     */
    fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { byte -> "%02x".format(Locale.ROOT, byte) }

    /**
     * Returns null for ids without the prefix; for prefixed ids it strips the prefix and returns
     * the uuid only if VoiceClonePolicy accepts it, otherwise require throws.
     */
    fun aliasResource(voiceId: String): String? {
        if (!voiceId.startsWith("kirin-clone:")) return null
        val resourceId = voiceId.removePrefix("kirin-clone:")
        require(VoiceClonePolicy.uuid(resourceId)) { "音色服务资料格式无法确认，请刷新原操作。" }
        return resourceId
    }

    /**
     * The unchecked cast rests on the check that every key is a String; the values are not checked
     * here.
     */
    private fun Any?.map(): Map<String, Any?> {
        if (this !is Map<*, *> || this.keys.any { it !is String }) invalid()
        @Suppress("UNCHECKED_CAST")
        return this as Map<String, Any?>
    }

    /**
     * The key set must match exactly, so a missing key and an extra key both fail; a key whose
     * value is JSON null still counts as present.
     */
    private fun Map<String, Any?>.fields(vararg keys: String) {
        if (this.keys != keys.toSet()) invalid()
    }

    /**
     * Rejects non-strings, blank values, values over max, leading or trailing whitespace, and any
     * control character including tab and newline.
     */
    private fun Any?.text(max: Int = 200): String {
        val value = this as? String
        if (value.isNullOrBlank() || value.length > max || value != value.trim() ||
            value.any { it.code < 0x20 || it.code == 0x7F }
        ) invalid()
        return value
    }

    /**
     * Unlike text, allows newline and tab and does not require trimmed edges.
     */
    private fun Any?.multiline(max: Int): String {
        val value = this as? String
        if (value.isNullOrBlank() || value.length > max ||
            value.any { (it.code < 0x20 && it != '\n' && it != '\t') || it.code == 0x7F }
        ) invalid()
        return value
    }

    /**
     * Null passes through as null; anything else must meet all of the text rules.
     */
    private fun Any?.nullableText(max: Int = 200): String? = if (this == null) null else text(max)

    /**
     * The regex allows at most 80 characters, the same as the length limit, and needs a leading
     * lowercase letter, so "quota_full" passes and "Quota" fails.
     */
    private fun Any?.code(): String? = nullableText(80)?.also {
        if (!Regex("[a-z][a-z0-9_]{0,79}").matches(it)) invalid()
    }

    /**
     * Accepts only a real Boolean, so the string "true" or the number 1 fails.
     */
    private fun Any?.bool(): Boolean = this as? Boolean ?: invalid()

    /**
     * Only Int or Long is accepted, so 1.0 fails even though it is integral; the default range
     * starts at 1, so 0 and negatives fail unless min is lowered.
     */
    private fun Any?.number(min: Long = 1L, max: Long = MAX_INT): Long {
        if (this !is Int && this !is Long) invalid()
        return (this as Number).toLong().takeIf { it in min..max } ?: invalid()
    }

    private fun Any?.uuid(): String = text(36).also { if (!VoiceClonePolicy.uuid(it)) invalid() }

    private fun Any?.request(): String =
        text(80).also { if (!VoiceClonePolicy.requestId.matches(it)) invalid() }

    private fun Any?.hash(): String = text(64).also { if (!VoiceClonePolicy.hash.matches(it)) invalid() }

    /**
     * The text must be one of the allowed values, compared exactly.
     */
    private fun Any?.one(allowed: Set<String>): String = text().takeIf(allowed::contains) ?: invalid()

    fun json(value: JSONObject): Map<String, Any?> {
        // Nested objects become maps; array elements are converted one level deep only.
        fun convert(item: Any?): Any? = when (item) {
            // JSONObject.NULL becomes null, so nullable readers treat an explicit JSON null as
            // absent.
            null, JSONObject.NULL -> null
            is JSONObject -> json(item)
            is JSONArray -> (0 until item.length()).map { index ->
                when (val element = item.get(index)) {
                    is JSONObject -> json(element)
                    JSONObject.NULL -> null
                    else -> element
                }
            }
            else -> item
        }
        // linkedMapOf keeps the key order of the source object.
        return linkedMapOf<String, Any?>().also { out ->
            value.keys().asSequence().forEach { key ->
                out[key] = convert(value.get(key))
            }
        }
    }

    /**
     * For rate 16000, frames must fall in 160000..4800000, and byteLength must then be at least 44
     * + 2 * frames, for example 320044 bytes for 160000 frames.
     */
    fun sample(value: Any?): VoiceCloneSample {
        val wire = value.map()
        wire.fields("byteLength", "sha256", "sampleRate", "frames")
        // The range check admits 22050, but takeIf narrows the value to exactly 16000 or 24000.
        val rate = wire["sampleRate"].number(16000, 24000).toInt()
            .takeIf { it == 16000 || it == 24000 } ?: invalid()
        val frames = wire["frames"].number(10L * rate, 300L * rate)
        return VoiceCloneSample(
            wire["byteLength"].number(44 + 2 * frames, VoiceClonePolicy.MAX_SAMPLE_BYTES),
            wire["sha256"].hash(),
            rate,
            frames
        )
    }

    fun status(value: Map<String, Any?>): CloneStatus {
        value.fields(
            "cloneContractVersion", "configured", "provider", "region",
            "model", "reason", "canManage", "consent", "limits", "window"
        )
        // Throws its own exception type, not invalid(), so callers can tell a contract mismatch
        // apart from a malformed payload.
        if (value["cloneContractVersion"].number() != VoiceClonePolicy.CONTRACT.toLong()) {
            throw VoiceCloneException("unsupported_contract")
        }
        val consent = value["consent"].map().also { wire ->
            wire.fields("version", "text", "textHash", "purpose")
        }.let {
            CloneConsent(
                it["version"].text(),
                it["text"].multiline(4096),
                it["textHash"].hash(),
                it["purpose"].text()
            )
        }
        // The consent text is hashed as UTF-8 with digest and compared to textHash as a string, so
        // any change to the text makes the whole status fail.
        if (consent.version != "kirin-cloud-clone-consent-v1" ||
            consent.purpose != "upload_clone_and_current_customer_livestream" ||
            digest(consent.text.toByteArray(Charsets.UTF_8)) != consent.textHash
        ) invalid()
        // The limits are checked against fixed constants but are not stored in the result.
        value["limits"].map().also { wire ->
            wire.fields("sampleMaxBytes", "minDurationMs", "maxDurationMs", "sampleRates", "resourceLimit")
            if (wire["sampleMaxBytes"].number() != VoiceClonePolicy.MAX_SAMPLE_BYTES ||
                wire["minDurationMs"].number() != 10_000L ||
                wire["maxDurationMs"].number() != 300_000L ||
                wire["resourceLimit"].number() != 20L ||
                (wire["sampleRates"] as? List<*>)?.takeIf { it.size == 2 }
                    ?.map { it.number() }?.toSet() != setOf(16_000L, 24_000L)
            ) invalid()
        }
        // The key must be present, but a null value gives a null window.
        val window = value["window"]?.let { raw ->
            raw.map().also { it.fields("id", "expiresAt") }.let {
                CloneWindow(it["id"].request(), it["expiresAt"].number())
            }
        }
        val configured = value["configured"].bool()
        val provider = value["provider"].nullableText()
        val region = value["region"].nullableText()
        val model = value["model"].nullableText()
        // && binds tighter than ||. Provider and region may each be null or their single accepted
        // value, and a configured status needs both of those values plus a non-null model.
        if (provider != null && provider != "minimax" ||
            region != null && region != "cn" ||
            configured && (provider != "minimax" || region != "cn" || model == null)
        ) invalid()
        return CloneStatus(
            configured,
            value["canManage"].bool(),
            provider,
            region,
            model,
            value["reason"].code(),
            consent,
            window
        )
    }

    fun upload(value: Map<String, Any?>): CloneUpload {
        value.fields("id", "requestId", "state", "revision", "expiresAt", "sample")
        val state = value["state"].one(
            setOf(
                "awaiting_sample", "uploading", "sample_ready",
                "consumed", "cancelled", "expired", "failed"
            )
        )
        val id = value["id"]?.uuid()
        val sample = value["sample"]?.let(this::sample)
        // id and sample come as a pair: both present, or both null and only in the cancelled
        // state. A cancelled upload with an id but no sample fails.
        if (id == null || sample == null) {
            if (state != "cancelled" || id != null || sample != null) invalid()
        }
        return CloneUpload(
            id, value["requestId"].request(), state,
            value["revision"].number(), value["expiresAt"].number(), sample
        )
    }

    fun resource(value: Map<String, Any?>): CloneResource {
        value.fields(
            "id", "name", "state", "revision", "available", "voiceId",
            "locale", "createdAt", "updatedAt", "lastError", "cleanupPending"
        )
        val id = value["id"].uuid()
        val state = value["state"].one(
            setOf(
                "creating", "created_unactivated", "activating", "active",
                "create_unknown", "activation_unknown", "failed",
                "revoked", "delete_pending", "deleted"
            )
        )
        val available = value["available"].bool()
        val voiceId = value["voiceId"].nullableText()
        // A resource is available only when it is active and its voiceId is exactly the prefix
        // plus its id, the form aliasResource takes apart. An unavailable resource must have a
        // null voiceId.
        if (available && (state != "active" || voiceId != "kirin-clone:$id") ||
            !available && voiceId != null
        ) invalid()
        val locale = value["locale"].text()
        if (locale != "und") invalid()
        val createdAt = value["createdAt"].number()
        val updatedAt = value["updatedAt"].number()
        // Equal timestamps are allowed; only an update before creation fails.
        if (updatedAt < createdAt) invalid()
        return CloneResource(
            id,
            value["name"].text(),
            state,
            value["revision"].number(),
            available,
            voiceId,
            locale,
            createdAt,
            updatedAt,
            value["lastError"].code(),
            value["cleanupPending"].bool()
        )
    }

    /**
     * v2 only chooses which audio path template the returned audio path must match.
     */
    fun operation(value: Map<String, Any?>, v2: Boolean = false): CloneOperation {
        value.fields(
            "requestId", "kind", "resourceId", "status", "code",
            "dispatched", "remoteOutcome", "billingState", "audio"
        )
        val requestId = value["requestId"].request()
        val kind = value["kind"].one(setOf("create", "activate", "revoke", "delete", "cancel"))
        val resourceId = value["resourceId"]?.uuid()
        val status = value["status"].one(
            setOf("pending", "completed", "cancelled", "failed", "outcome_unknown", "cleanup_pending")
        )
        // Only a cancelled operation may have no resource.
        if (resourceId == null && status != "cancelled") invalid()
        val remote = value["remoteOutcome"].one(setOf("not_sent", "confirmed", "unknown"))
        val billing = value["billingState"].one(
            setOf("not_applicable", "not_sent", "possible_charge", "confirmed_success")
        )
        // A cancel must be fully inert: dispatched must be literally false (null fails), nothing
        // is sent or billed, and there is no audio.
        if (kind == "cancel" &&
            (status != "cancelled" || resourceId != null || value["dispatched"] != false ||
                remote != "not_sent" || billing != "not_applicable" || value["audio"] != null)
        ) invalid()
        // Audio is allowed only on a completed activate whose remote outcome and billing are both
        // confirmed, and its path must equal the expected one.
        val audio = value["audio"]?.let { raw ->
            raw.map().also { it.fields("path", "expiresAt", "byteLength", "mimeType", "sha256") }.let {
                val expectedPath = if (v2) {
                    "/v2/voice-clones/operations/$requestId/audio"
                } else {
                    VoiceCloneApi.audioPath(requestId)
                }
                if (kind != "activate" || status != "completed" ||
                    remote != "confirmed" || billing != "confirmed_success" ||
                    it["path"].text() != expectedPath ||
                    it["mimeType"].text() != "audio/mpeg"
                ) invalid()
                CloneAudio(
                    expectedPath,
                    it["expiresAt"].number(),
                    it["byteLength"].number(1, VoiceCloneApi.AUDIO_BYTES.toLong()).toInt(),
                    it["sha256"].hash()
                )
            }
        }
        // dispatched may stay null here, except for cancel operations, which were checked above.
        return CloneOperation(
            requestId, kind, resourceId, status, value["code"].code(),
            value["dispatched"]?.bool(), remote, billing, audio
        )
    }

    fun offer(value: Map<String, Any?>): CloneOffer {
        value.fields(
            "id", "resourceId", "resourceRevision", "expiresAt",
            "model", "text", "feeNotice", "feeNoticeVersion", "chargesRequired"
        )
        // The offer must require charges; the flag is checked but not stored.
        if (!value["chargesRequired"].bool()) invalid()
        return CloneOffer(
            value["id"].uuid(),
            value["resourceId"].uuid(),
            value["resourceRevision"].number(),
            value["expiresAt"].number(),
            value["model"].text(),
            value["text"].multiline(4096),
            value["feeNotice"].multiline(4096),
            value["feeNoticeVersion"].text()
        )
    }

    fun list(value: Map<String, Any?>): List<CloneResource> {
        value.fields("items", "resourceLimit")
        if (value["resourceLimit"].number() != 20L) invalid()
        // Allows at most 20 items, matching resourceLimit, and each item is checked fully by
        // resource.
        val items = (value["items"] as? List<*> ?: invalid())
            .also { if (it.size > 20) invalid() }
            .map { resource(it.map()) }
        // Duplicate resource ids fail even when every item is valid by itself.
        if (items.map { it.id }.toSet().size != items.size) invalid()
        return items
    }

    /**
     * The outer object must have exactly the one named key, and its value must be an object.
     */
    fun envelope(value: JSONObject, key: String): Map<String, Any?> {
        val envelope = json(value)
        envelope.fields(key)
        return envelope[key].map()
    }

    /**
     * Writes the same four keys that sample requires, so its output meets the key set check that
     * sample applies.
     */
    @Throws(JSONException::class)
    fun sampleJson(value: VoiceCloneSample): JSONObject = JSONObject()
        .put("byteLength", value.byteLength)
        .put("sha256", value.sha256)
        .put("sampleRate", value.sampleRate)
        .put("frames", value.frames)
}
