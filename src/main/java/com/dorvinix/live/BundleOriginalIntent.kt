/*
 * Builds validated, immutable request descriptors for four bundle operations: plan, prepare, bind
 * and delete. Each public factory checks its domain preconditions and assembles an ordered body
 * map. It then hands the map to req, which checks role and ids, encodes the body as compact JSON
 * with enc and caps it at 4096 bytes. The private constructor forces every instance through these
 * factories. Callers can hash or send the body and use acceptsBeforeIo to confirm that the
 * captured context still matches before doing I/O.
 */
package com.dorvinix.live

data class BundleOriginalIntent private constructor(
    val context: BundleRequestContext,
    val requestId: String,
    val kind: String,
    val method: String,
    val path: String,
    val body: String,
    val windowId: String?,
    val resourceId: String?
) {
    /**
     * Recomputed on every access from the same bytes that bytes() returns.
     */
    val payloadSha256: String get() = BundleChecks.sha(body.toByteArray())
    /**
     * True only while the given context equals the one captured when the intent was built.
     */
    fun acceptsBeforeIo(current: BundleRequestContext) = context == current
    fun bytes(): ByteArray = body.toByteArray()

    companion object {
        // Serializes the request body as compact JSON.
        private fun enc(v: Any?): String = when (v) {
            null -> "null"
            is String -> "\"" + v.flatMap { when (it) {
                '"' -> "\\\"".toList(); '\\' -> "\\\\".toList(); in '\u0000'..'\u001F' -> "\\u${it.code.toString(16).padStart(4, '0')}".toList(); else -> listOf(it)
            } }.joinToString("") + "\""
            is Boolean, is Int, is Long -> v.toString()
            is Double -> { require(kotlin.math.abs(v) <= Double.MAX_VALUE); v.toString() }
            is List<*> -> v.joinToString(",", "[", "]", transform = ::enc)
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { enc(it.key as String) + ":" + enc(it.value) }
            else -> error("unsupported_body")
        }
        // Shared builder: window and resource are optional and are checked as ids only when
        // present.
        private fun req(context: BundleRequestContext, role: BundleRole, requestId: String, kind: String, method: String, path: String, body: Map<String, Any?>, window: String? = null, resource: String? = null): BundleOriginalIntent {
            // Viewers can never build an intent, and the body's requestId field must equal requestId.
            require(role != BundleRole.VIEWER && BundleChecks.id(requestId) && body["requestId"] == requestId)
            require((window == null || BundleChecks.id(window)) && (resource == null || BundleChecks.id(resource)))
            // Only owners may build delete intents; editors are limited to the other kinds.
            require(kind != "delete" || role == BundleRole.OWNER)
            // The limit counts encoded bytes, not characters.
            val encoded = enc(body); require(encoded.toByteArray().size <= 4096); return BundleOriginalIntent(context, requestId, kind, method, path, encoded, window, resource) }
        fun plan(context: BundleRequestContext, role: BundleRole, requestId: String, window: BundleWindow, scriptId: String, scriptRevision: Long, productRevision: Long?, voices: List<BundleVoice>): BundleOriginalIntent {
            // The window must have uses left, and there must be one to four voices with distinct
            // voiceIds.
            require(BundleChecks.id(window.id) && window.used < window.limit && BundleChecks.id(scriptId) && BundleChecks.positive(scriptRevision) && (productRevision == null || BundleChecks.positive(productRevision)) && voices.size in 1..4 && voices.map { it.voiceId }.toSet().size == voices.size && voices.all { BundleChecks.voice(it.voiceId) && BundleChecks.rate(it.rate) })
            // A null productRevision is kept and encoded as JSON null.
            return req(context, role, requestId, "plan", "POST", "/v1/audio-bundles", linkedMapOf("requestId" to requestId, "windowId" to window.id, "scriptId" to scriptId, "scriptRevision" to scriptRevision, "productRevision" to productRevision, "voices" to voices.map { mapOf("voiceId" to it.voiceId, "rate" to it.rate) }), window.id)
        }
        fun prepare(context: BundleRequestContext, role: BundleRole, requestId: String, resource: BundleResource, explicitFeeConsent: Boolean): BundleOriginalIntent {
            // Prepare needs explicit fee consent on a planned, not yet prepared and not deleted
            // bundle.
            require(explicitFeeConsent && resource.state == "planned" && resource.prepareRequestId == null && resource.deletion == null)
            return req(context, role, requestId, "prepare", "POST", "/v1/audio-bundles/${resource.id}/prepare", linkedMapOf("requestId" to requestId, "expectedPlanRevision" to 1, "planHash" to resource.planHash, "offerId" to resource.offer.offerId, "chargeConsent" to mapOf("accepted" to true, "statementVersion" to "audio_bundle_tts_v1")), resource = resource.id) }
        fun bind(context: BundleRequestContext, role: BundleRole, requestId: String, window: BundleWindow, resource: BundleResource, reviewed: BundleSnapshot): BundleOriginalIntent {
            // The reviewed snapshot is validated before its status is read.
            reviewed.validate(); require(reviewed.status in setOf("ready", "paused") && resource.state == "ready" && resource.deletion == null && window.used < window.limit)
            // The resourceId here is the session id, and a missing binding sends
            // expectedBindingEpoch as null.
            return req(context, role, requestId, "bind", "POST", "/v1/sessions/${reviewed.sessionId}/audio-bundle", linkedMapOf("requestId" to requestId, "windowId" to window.id, "bundleId" to resource.id, "expectedContentRevision" to reviewed.contentRevision, "expectedBundleRevision" to resource.revision, "expectedBindingEpoch" to reviewed.binding?.bindingEpoch), window.id, reviewed.sessionId) }
        fun delete(context: BundleRequestContext, role: BundleRole, requestId: String, resource: BundleResource, explicitConfirmation: Boolean): BundleOriginalIntent {
            require(explicitConfirmation && resource.deletion == null)
            // The expected revision ties the deletion to the bundle revision the caller last saw.
            return req(context, role, requestId, "delete", "DELETE", "/v1/audio-bundles/${resource.id}", linkedMapOf("requestId" to requestId, "expectedRevision" to resource.revision, "confirmation" to mapOf("deleteLocalAssets" to true, "possibleChargesUnderstood" to true, "historyPolicy" to "latest_64_or_30_days_v1")), resource = resource.id)
        }
    }
}
