/*
 * Builds and checks a one-off "stop" operation for a scene creation that the server has already
 * confirmed. prepare takes a SceneProtocolRecord whose receipt must still match it, and derives a
 * fixed request id and request hash from the creation binding. It also builds the body to send to
 * path. verify then checks that the server's reply echoes exactly those values. Because the id and
 * hash depend only on the record, preparing again for the same record gives the same request.
 */
package com.dorvinix.live

import java.time.Instant
import java.time.format.DateTimeFormatterBuilder

internal class SceneProtocolStop private constructor(
    val original: SceneProtocolRecord,
    val requestId: String,
    val requestHash: String,
    val body: Map<String, Any?>,
) {
    /**
     * Addressed by the original creation's request id, not by the stop's own derived id.
     */
    val path = "/v1/session-creations/${original.requestId}/playback/operations"
    /**
     * Any failed check throws SceneProtocolException("scene_protocol_stop_mismatch").
     */
    fun verify(response: Map<String, Any?>, account: SceneProtocolAccount) {
        val v = SceneProtocolModels.unwrap(response, account)
        // The reply needs exactly these keys, no more and no fewer, and the contract version must
        // be an integral 1. The session id must equal the original receipt's sessionId.
        sceneRequire(v.keys == setOf("scenePlaybackContractVersion", "requestId", "creationRequestId", "scopeId",
            "creationRequestHash", "requestHash", "action", "status", "sessionId", "createdAt", "automaticRetry") &&
            v["scenePlaybackContractVersion"].let { it is Int || it is Long } &&
            (v["scenePlaybackContractVersion"] as Number).toLong() == 1L &&
            v["requestId"] == requestId && v["creationRequestId"] == original.requestId &&
            v["scopeId"] == original.binding.scopeId && v["creationRequestHash"] == original.expectedServerHash &&
            v["requestHash"] == requestHash && v["action"] == "stop" && v["status"] == "applied" &&
            v["sessionId"] == original.receipt?.sessionId && v["automaticRetry"] == false,
            "scene_protocol_stop_mismatch")
        // The reply time is parsed and formatted again with three fractional digits, and the text
        // must not change, so ".5Z" or ".500000Z" is rejected. Parse errors also become a
        // mismatch.
        try {
            val created = v["createdAt"] as? String ?: throw SceneProtocolException("scene_protocol_stop_mismatch")
            // createdAt must be an ISO instant with exactly millisecond precision
            sceneRequire(DateTimeFormatterBuilder().appendInstant(3).toFormatter().format(Instant.parse(created)) == created, "scene_protocol_stop_mismatch")
        } catch (_: Exception) { throw SceneProtocolException("scene_protocol_stop_mismatch") }
    }
    companion object {
        /**
         * An integral 1 is accepted as Int or Long; a missing key, 1.0, or any other version is
         * rejected.
         */
        fun requireCapability(caps: Map<String, Any?>) = sceneRequire(caps["scenePlaybackContractVersion"].let { (it is Int || it is Long) && (it as Number).toLong() == 1L }, "scene_protocol_stop_unsupported")
        /**
         * Fails with scene_protocol_original_changed unless the record is unresolved and its
         * receipt still says "created" for the same request, scope and hash.
         */
        fun prepare(r: SceneProtocolRecord): SceneProtocolStop {
            val receipt = r.receipt ?: throw SceneProtocolException("scene_protocol_original_changed")
            sceneRequire(!r.resolved && receipt.status == "created" && receipt.requestId == r.requestId &&
                receipt.scopeId == r.binding.scopeId && receipt.requestHash == r.expectedServerHash, "scene_protocol_original_changed")
            // These calls only check format; their results are not kept.
            SceneProtocolModels.id(r.requestId)
            SceneProtocolModels.id(receipt.sessionId)
            SceneProtocolModels.hash(r.expectedServerHash)
            SceneProtocolModels.hash(r.binding.scopeId)
            val binding = mapOf("creationRequestId" to r.requestId, "scopeId" to r.binding.scopeId, "creationRequestHash" to r.expectedServerHash)
            // Deterministic UUID-shaped request id derived from the original creation binding
            val id = (ServiceToolsModels.sha(SceneProtocolCanonical.encode(binding + mapOf("domain" to "kirin-original-stop-1")).toByteArray()).take(32).toCharArray().also {
                // Sets the version digit to 8 and forces the variant digit into 8..b. For example,
                // 'f' (15): 15 and 3 is 3, or 8 is 11, which gives 'b'.
                it[12] = '8'; it[16] = "0123456789abcdef"[(it[16].digitToInt(16) and 3) or 8]
            }.concatToString()).replace(Regex("(........)(....)(....)(....)(............)"), "$1-$2-$3-$4-$5")
            val op = mapOf("action" to "stop", "expectedToken" to null, "cueHash" to null, "evidence" to null, "audioHash" to null)
            // The hash covers both the binding and the operation, so the server can link the stop
            // to the exact creation.
            val requestHash = ServiceToolsModels.sha(SceneProtocolCanonical.encode(binding + ("request" to op)).toByteArray())
            return SceneProtocolStop(r, id, requestHash, op + mapOf("requestId" to id, "expectedScope" to r.binding.scopeId, "expectedRequestHash" to r.expectedServerHash))
        }
    }
}
