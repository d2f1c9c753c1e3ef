/*
 * Checks credit service responses wrapped in a tenant projection envelope before any field inside
 * them is used. value accepts only envelope version 1 whose identity block matches the caller's
 * account on every field, then returns the inner value map. approval builds on value to check a
 * version 3 redemption approval against the stored record and code hash before turning its grant
 * into a CreditApprovalGrant.
 */
package com.dorvinix.live

internal object CreditV3Response {
    private fun map(v: Any?): Map<String, Any?> {
        // Only maps whose keys are all Strings pass, so the unchecked cast cannot yield a map with
        // other key types; an empty map passes.
        creditRequire(v is Map<*, *> && v.keys.all { it is String }, "credit_response_invalid")
        @Suppress("UNCHECKED_CAST")
        return v as Map<String, Any?>
    }

    fun value(response: Map<String, Any?>, account: CreditInstanceAccount): Map<String, Any?> {
        val version = response["tenantProjectionContractVersion"]
        // Key sets are compared with ==, so any extra or missing key fails, and the version must
        // be an integer type equal to 1, so 1.0 is rejected.
        creditRequire(response.keys == setOf("tenantProjectionContractVersion", "identity", "value") &&
            (version is Int || version is Long) && (version as Number).toLong() == 1L,
            "credit_response_invalid")
        val identity = map(response["identity"])
        creditRequire(identity.keys == setOf("tenantId", "tenantInstanceId", "credentialId", "role") &&
            identity["tenantId"] == account.tenantId && identity["tenantInstanceId"] == account.tenantInstanceId &&
            identity["credentialId"] == account.credentialId && identity["role"] == account.role,
            "credit_identity_changed")
        return map(response["value"])
    }

    fun approval(
        response: Map<String, Any?>,
        account: CreditInstanceAccount,
        record: CreditInstanceRecord,
        hash: String,
    ): CreditApprovalGrant {
        val value = value(response, account)
        val version = value["creditRedemptionContractVersion"]
        // automaticRetry must be exactly false; a missing, null or true value fails.
        creditRequire(value.keys == setOf(
            "creditRedemptionContractVersion", "requestId", "codeHash", "approvalGrant", "automaticRetry",
        ) && (version is Int || version is Long) && (version as Number).toLong() == 3L &&
            value["requestId"] == record.requestId && value["codeHash"] == hash &&
            value["automaticRetry"] == false, "credit_response_invalid")
        return CreditApprovalGrant.fromResponse(value["approvalGrant"], record.endpointHash, account, record.requestId, hash)
    }
}
