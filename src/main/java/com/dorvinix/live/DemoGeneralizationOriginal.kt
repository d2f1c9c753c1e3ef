/*
 * Holds the nine fields that identify a generalization demo request, validates them, and turns
 * them into the versioned map that the journal writes.
 */
package com.dorvinix.live

data class DemoGeneralizationOriginal(
    val endpointHash: String,
    val tenantId: String,
    val instanceId: String,
    val scopeId: String,
    val requestId: String,
    val requestHash: String,
    val sourceHash: String,
    val scriptId: String,
    val revision: Long
) {
    fun validate() {
        listOf(endpointHash, scopeId, requestHash, sourceHash).forEach(CreditRedemptionModels::hash)
        listOf(instanceId, requestId, scriptId).forEach(CreditRedemptionModels::id)
        creditRequire(
            tenantId.matches(Regex("[a-z][a-z0-9_-]{0,47}")) && revision in 1 until 9_007_199_254_740_992L,
            "generalization_demo_invalid"
        )
        // scopeId must equal the digest of the fixed label, tenantId and instanceId, so it cannot
        // vary independently of those two fields.
        creditRequire(
            scopeId == GeneralizationDemoModels.digest(listOf("kirin-generalization-scope-1", tenantId, instanceId)),
            "generalization_demo_scope_changed"
        )
    }

    /**
     * These key names form the record layout that the journal writes and later parses back through
     * GeneralizationDemoModels.original.
     */
    fun fields(): Map<String, Any> = mapOf(
        "version" to 1,
        "endpointHash" to endpointHash,
        "tenantId" to tenantId,
        "instanceId" to instanceId,
        "scopeId" to scopeId,
        "requestId" to requestId,
        "requestHash" to requestHash,
        "sourceHash" to sourceHash,
        "scriptId" to scriptId,
        "revision" to revision
    )
}
