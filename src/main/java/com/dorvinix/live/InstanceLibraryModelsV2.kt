/*
 * Checks v2 library page and revalidation responses before callers use them. page verifies the v2
 * envelope and turns its proof into a closable InstanceLibraryProofV2. It then passes the rest,
 * without the proof and relabeled as version 1, to InstanceLibraryModels.page. If that throws, the
 * proof is closed so its characters are wiped. revalidation requires the identity block to match
 * the account field by field and the server to report the same collection as valid.
 */
package com.dorvinix.live

object InstanceLibraryModelsV2 {
    private fun Any?.toStringMap(): Map<String, Any?> {
        creditRequire(this is Map<*, *> && keys.all { it is String }, "library_response_invalid")
        @Suppress("UNCHECKED_CAST") return this as Map<String, Any?>
    }

    /**
     * Accepts only Int or Long, so 2.0 or "2" fails even though it is numerically equal.
     */
    private fun Any?.exact(value: Long) = (this is Int || this is Long) && (this as Number).toLong() == value

    fun page(input: Map<String, Any?>, account: CreditInstanceAccount, collection: String): InstanceLibraryPageV2 {
        val value = input["value"].toStringMap()
        // The key set must match exactly, so any missing or extra key fails.
        creditRequire(value.keys == setOf("instanceLibraryContractVersion","collection","items","continuation","proof") &&
            value["instanceLibraryContractVersion"].exact(2), "library_response_invalid")
        val proof = InstanceLibraryProofV2.take(collection, value["proof"])
        try {
            // The proof key is removed and the version rewritten to 1 so the remaining page goes
            // through the version-1 parser.
            val page = InstanceLibraryModels.page(input + ("value" to value - "proof" + ("instanceLibraryContractVersion" to 1)), account, collection)
            return InstanceLibraryPageV2(page.items, page.continuation, proof)
        } catch (error: Exception) {
            proof.close()
            throw error
        }
    }

    fun revalidation(input: Map<String, Any?>, account: CreditInstanceAccount, collection: String) {
        creditRequire(input.keys == setOf("tenantProjectionContractVersion","identity","value") &&
            input["tenantProjectionContractVersion"].exact(1), "library_response_invalid")
        val identity = input["identity"].toStringMap()
        creditRequire(identity.keys == setOf("tenantId","tenantInstanceId","credentialId","role") &&
            identity["tenantId"] == account.tenantId && identity["tenantInstanceId"] == account.tenantInstanceId &&
            identity["credentialId"] == account.credentialId && identity["role"] == account.role, "library_identity_changed")
        val value = input["value"].toStringMap()
        creditRequire(value.keys == setOf("instanceLibraryRevalidationContractVersion","collection","valid") &&
            value["instanceLibraryRevalidationContractVersion"].exact(1) && value["collection"] == collection &&
            value["valid"] == true, "library_response_invalid")
    }
}
