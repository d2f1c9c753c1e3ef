/*
 * Holds the identity of one audition request and checks that it is consistent. validate throws
 * through creditRequire when a hash, id or tenant is malformed, or when the stored scope differs
 * from the digest of tenant and instance. fields exports the same values as a map tagged version
 * 1.
 */
package com.dorvinix.live

data class VoiceAuditionOriginal(
    val endpointHash: String,
    val tenantId: String,
    val instanceId: String,
    val scopeId: String,
    val requestId: String,
    val requestHash: String,
) {
    fun validate() {
        listOf(endpointHash, scopeId, requestHash).forEach(CreditRedemptionModels::hash)
        listOf(instanceId, requestId).forEach(CreditRedemptionModels::id)
        // The tenant must start with a lowercase letter and be 1 to 48 characters long.
        creditRequire(Regex("[a-z][a-z0-9_-]{0,47}").matches(tenantId), "audition_invalid")
        // The scope is recomputed here, so changing tenantId or instanceId without a matching
        // scopeId fails with audition_scope_changed.
        creditRequire(
            scopeId == ProductDraftModels.digest(listOf("kirin-voice-audition-scope-1", tenantId, instanceId)),
            "audition_scope_changed",
        )
    }

    fun fields(): Map<String, Any?> = mapOf(
        "version" to 1,
        "endpointHash" to endpointHash,
        "tenantId" to tenantId,
        "instanceId" to instanceId,
        "scopeId" to scopeId,
        "requestId" to requestId,
        "requestHash" to requestHash,
    )
}
