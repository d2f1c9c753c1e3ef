/*
 * Ties a library write to an endpoint hash, a tenant and a tenant instance. The scope id has to be
 * derived from the tenant fields, so it cannot be chosen freely. `aad` builds its string only
 * after validation passes.
 */
package com.dorvinix.live

data class LibraryWriteBinding(
    val endpointHash: String,
    val tenantId: String,
    val tenantInstanceId: String,
    val scopeId: String
) {
    fun validate() {
        CreditRedemptionModels.hash(endpointHash)
        CreditRedemptionModels.hash(scopeId)
        CreditRedemptionModels.id(tenantInstanceId)
        // Lowercase letter first, then up to 47 of a-z, 0-9, _ or -, so 1 to 48 characters in
        // total.
        creditRequire(tenantId.matches(Regex("[a-z][a-z0-9_-]{0,47}")), "library_write_binding_invalid")
        // scopeId must equal the sha of the canonical list of fixed label, tenantId and
        // tenantInstanceId.
        creditRequire(
            scopeId == ServiceToolsModels.sha(
                SceneProtocolCanonical.encode(
                    listOf("kirin-library-write-scope-1", tenantId, tenantInstanceId)
                ).toByteArray(Charsets.UTF_8)
            ),
            "library_write_binding_invalid"
        )
    }

    /**
     * Recomputed and revalidated on every read; an invalid binding throws instead of returning a
     * string.
     */
    val aad: String
        get() {
            validate()
            return "kirin-library-write-journal-1:${CreditInstanceModels.scope(endpointHash, tenantId, tenantInstanceId)}:$scopeId"
        }
}
