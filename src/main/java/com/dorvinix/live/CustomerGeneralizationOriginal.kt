/*
 * Holds the identifying fields of one generalization request, checks them in validate() and
 * exports them as a map through fields().
 */
package com.dorvinix.live

data class CustomerGeneralizationOriginal(
    val endpointHash: String,
    val tenantId: String,
    val instanceId: String,
    val scopeId: String,
    val requestId: String,
    val requestHash: String,
    val sourceHash: String,
    val scriptId: String,
    val revision: Long,
    val termsHash: String,
    val variantCount: Int
) {
    fun validate() {
        // Passes the hash-shaped fields to CreditRedemptionModels::hash and the id-shaped fields
        // to CreditRedemptionModels::id before the range checks.
        listOf(endpointHash, scopeId, requestHash, sourceHash, termsHash).forEach(CreditRedemptionModels::hash)
        listOf(instanceId, requestId, scriptId).forEach(CreditRedemptionModels::id)
        creditRequire(
            Regex("[a-z][a-z0-9_-]{0,47}").matches(tenantId) &&
                revision in 1..<9_007_199_254_740_992 &&
                variantCount in 1..3,
            "generalization_demo_invalid"
        )
        // scopeId must equal the digest of the fixed label, tenantId and instanceId, so changing
        // the tenant or the instance invalidates an existing scopeId.
        val digest = GeneralizationCustomerModels.digest(
            listOf("kirin-generalization-scope-1", tenantId, instanceId)
        )
        creditRequire(scopeId == digest, "generalization_demo_scope_changed")
    }

    /**
     * Puts a constant version entry of 1 alongside all eleven properties.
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
        "revision" to revision,
        "termsHash" to termsHash,
        "variantCount" to variantCount
    )
}
