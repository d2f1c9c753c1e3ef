package com.dorvinix.live.stub

// Stands in for the service's signed release channel (GET /v1/updates/release, read by
// UpdateEnvelopeTransport). The app ships no release key, so the stand-in holds none of its own:
// it answers 404 until a test hands it a signing key and the release fields, and then signs the
// envelope itself (ECDSA P-256 over "KIRIN-RELEASE-V1\n" + keyId + "\n" + payload).

import java.security.PrivateKey
import java.security.Signature
import java.util.Base64

object UpdateRoutes {
    class State {
        var key: PrivateKey? = null
        var keyId = "test-key"
        /** Payload fields less platform and channel, which come from the request. */
        val release = linkedMapOf<String, Any?>()
    }

    fun state(s: StubService): State = s.area("updates") { State() }

    fun install(s: StubService) {
        s.route("GET", "/v1/updates/release") { request ->
            val state = state(s)
            val key = state.key
            val channel = request.query["channel"]
            when {
                request.query["platform"] != "android" || channel !in setOf("stable", "development") ->
                    StubResponse.error(400, "invalid_release_query", "发布查询无效。")
                key == null || state.release.isEmpty() -> StubResponse.error(404, "no_release", "没有发布信息。")
                else -> StubResponse.bytes(200, "application/json", envelope(key, state.keyId,
                    state.release + mapOf("schemaVersion" to 1, "platform" to "android", "channel" to channel)))
            }
        }
    }

    /** The canonical envelope: compact JSON, keys sorted, payload and signature base64url. */
    fun envelope(key: PrivateKey, keyId: String, payload: Map<String, Any?>): ByteArray {
        val payloadBytes = canonical(payload).toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update("KIRIN-RELEASE-V1\n$keyId\n".toByteArray(Charsets.US_ASCII))
            update(payloadBytes)
            sign()
        }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return canonical(mapOf(
            "format" to "kirin-release-v1",
            "keyId" to keyId,
            "payload" to b64.encodeToString(payloadBytes),
            "signature" to b64.encodeToString(signature),
        )).toByteArray(Charsets.UTF_8)
    }

    private fun canonical(value: Any?): String = when (value) {
        null -> "null"
        is Boolean, is Int, is Long -> value.toString()
        is String -> buildString {
            append('"')
            for (c in value) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c == '\b' -> append("\\b")
                c == '\u000c' -> append("\\f")
                c.code < 0x20 -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
        is List<*> -> value.joinToString(",", "[", "]") { canonical(it) }
        is Map<*, *> -> value.entries.sortedBy { it.key as String }
            .joinToString(",", "{", "}") { canonical(it.key) + ":" + canonical(it.value) }
        else -> error("not JSON: $value")
    }
}
