/*
 * Holds the identifiers and descriptive values of a product draft, checks their formats and
 * consistency, and flattens them into a versioned field map. validate() raises a reason code
 * through creditRequire when a rule fails, while fields() does no checking.
 */
package com.dorvinix.live

internal data class ProductDraftOriginal(
    val endpointHash: String,
    val tenantId: String,
    val instanceId: String,
    val scopeId: String,
    val requestId: String,
    val requestHash: String,
    val sourceHash: String,
    val productId: String?,
    val revision: Long?,
    val termsHash: String,
    val variantCount: Int,
    val platform: String,
    val scenario: String,
) {
    fun validate() {
        // The results are discarded, so these calls act only as format checks.
        listOf(endpointHash, scopeId, requestHash, sourceHash, termsHash).forEach(CreditRedemptionModels::hash)
        listOf(instanceId, requestId).forEach(CreditRedemptionModels::id)
        // A null productId skips this check, and the pairing with revision is enforced below.
        productId?.let(CreditRedemptionModels::id)
        // productId and revision come together; revision must stay below 2^53 (safe integer range)
        creditRequire(productId == null && revision == null || productId != null && revision != null && revision in 1..((1L shl 53) - 1), "product_draft_invalid")
        // tenantId is 1 to 48 characters and starts with a lowercase letter, so "a" passes and
        // "1a" fails.
        creditRequire(tenantId.matches(Regex("[a-z][a-z0-9_-]{0,47}")) && variantCount in 1..3, "product_draft_invalid")
        creditRequire(platform.length in 1..80 && scenario.length in 1..80 && ServiceToolsModels.validUnicode(platform) && ServiceToolsModels.validUnicode(scenario), "product_draft_invalid")
        // The scope is recomputed from tenantId and instanceId, and a mismatch gets its own reason
        // code.
        creditRequire(scopeId == ProductDraftModels.digest(listOf("kirin-generalization-scope-1", tenantId, instanceId)), "product_draft_scope_changed")
    }
    /**
     * Null productId and revision stay in the map as null values.
     */
    fun fields(): Map<String, Any?> = mapOf("version" to 1, "endpointHash" to endpointHash, "tenantId" to tenantId, "instanceId" to instanceId, "scopeId" to scopeId, "requestId" to requestId, "requestHash" to requestHash, "sourceHash" to sourceHash, "productId" to productId, "revision" to revision, "termsHash" to termsHash, "variantCount" to variantCount, "platform" to platform, "scenario" to scenario)
}
