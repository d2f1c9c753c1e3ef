/*
 * Validates server maps for the instance-bound credit contract and turns them into account, status
 * and receipt models. Status and receipt bodies are unwrapped from a projection whose identity
 * must match an account already parsed by account. scope derives a journal key, validate checks
 * stored records, and headers picks the contract headers for each request.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object CreditInstanceModels {
    /**
     * Only Int or Long values count, so 2.0 or "2" fails even though the number is equal.
     */
    private fun exact(value: Any?, expected: Long) = (value is Int || value is Long) && (value as Number).toLong() == expected
    /**
     * The key set must equal the listed names exactly, so a missing or an extra key fails.
     */
    private fun fields(m: Map<String, Any?>, vararg keys: String) = creditRequire(m.keys == keys.toSet())
    /**
     * matches requires the whole string to fit the pattern, not just a substring of it.
     */
    private fun word(value: Any?, regex: String): String = creditRequire(value is String && regex.toRegex().matches(value)).let { value as String }
    private fun map(value: Any?): Map<String, Any?> = creditRequire(value is Map<*, *> && value.keys.all { it is String }).let { value as Map<String, Any?> }

    fun capabilities(m: Map<String, Any?>) = creditRequire(exact(m["accountIdentityContractVersion"], 2) && exact(m["creditInstanceContractVersion"], 1), "credit_instance_contract_required")

    fun account(m: Map<String, Any?>): CreditInstanceAccount {
        // This is checked before the field-set test, so a missing tenantInstanceId reports the
        // contract error rather than the generic field-set failure.
        creditRequire("tenantInstanceId" in m, "credit_instance_contract_required")
        fields(m, "accountContractVersion", "tenantId", "tenantName", "tenantInstanceId", "credentialId", "role")
        creditRequire(exact(m["accountContractVersion"], 2), "credit_instance_contract_required")
        val tenantId = word(m["tenantId"], "[a-z][a-z0-9_-]{0,47}")
        val credentialId = word(m["credentialId"], "[a-z][a-z0-9_-]{0,47}")
        // A non-string instance id is a contract error, while a non-string tenantName below counts
        // as an invalid response.
        val tenantInstanceId = m["tenantInstanceId"] as? String ?: throw CreditIssue("credit_instance_contract_required")
        CreditRedemptionModels.id(tenantInstanceId)
        val tenantName = m["tenantName"] as? String ?: throw CreditIssue("credit_response_invalid")
        // Display name: 1..100 chars, not blank, no control characters
        creditRequire(tenantName.length in 1..100 && tenantName.isNotBlank() && tenantName.none { it.code < 0x20 || it.code == 0x7f })
        return CreditInstanceAccount(tenantId, tenantName, tenantInstanceId, credentialId, word(m["role"], "owner|operator|viewer"))
    }

    private fun projection(m: Map<String, Any?>, expected: CreditInstanceAccount): Map<String, Any?> {
        fields(m, "tenantProjectionContractVersion", "identity", "value")
        creditRequire(exact(m["tenantProjectionContractVersion"], 1))
        map(m["identity"]).also { i ->
            fields(i, "tenantId", "tenantInstanceId", "credentialId", "role")
            // The comparison uses ==, so a role of a different type or case also counts as a
            // changed identity.
            creditRequire(i["tenantId"] == expected.tenantId && i["tenantInstanceId"] == expected.tenantInstanceId && i["credentialId"] == expected.credentialId && i["role"] == expected.role, "credit_identity_changed")
        }
        return map(m["value"])
    }

    /**
     * tenantName and tenantInstanceId are dropped when building the CreditAccount that is passed
     * on.
     */
    fun status(m: Map<String, Any?>, expected: CreditInstanceAccount) =
        CreditRedemptionModels.status(projection(m, expected), CreditAccount(expected.tenantId, expected.credentialId, expected.role))

    fun receipt(m: Map<String, Any?>, expected: CreditInstanceAccount, requestId: String) =
        CreditInstanceReceipt(expected.tenantInstanceId, CreditRedemptionModels.receipt(projection(m, expected), expected.tenantId, requestId))

    fun scope(endpointHash: String, tenant: String, instance: String): String {
        CreditRedemptionModels.hash(endpointHash); creditRequire(Regex("[a-z][a-z0-9_-]{0,47}").matches(tenant), "credit_record_invalid"); CreditRedemptionModels.id(instance)
        // Domain tag followed by length-prefixed fields, then hashed
        return ByteArrayOutputStream().also { b -> DataOutputStream(b).use { out ->
            out.write("kirin-credit-instance-journal-v2".toByteArray(Charsets.US_ASCII))
            // writeInt writes 4 bytes big-endian, so tenant "acme" becomes 00 00 00 04 followed by
            // its bytes; as a result, ab+c and a+bc produce different input.
            listOf(endpointHash, tenant, instance).forEach { s -> s.toByteArray(Charsets.UTF_8).also { out.writeInt(it.size); out.write(it) } }
        } }.toByteArray().let(ServiceToolsModels::sha)
    }

    fun validate(r: CreditInstanceRecord) {
        creditRequire(r.redemptionVersion == null || r.redemptionVersion == 3, "credit_record_invalid")
        // A null version marks an unredeemed record: not cancelled and no verified hash. For
        // version 3, cancelled and receipt exclude each other, and verifiedCodeHash is present
        // exactly when either one holds; for example, a receipt with no verified hash fails.
        if (r.redemptionVersion == null) creditRequire(!r.cancelled && r.verifiedCodeHash == null, "credit_record_invalid")
        else { creditRequire(!r.cancelled || r.receipt == null, "credit_record_invalid"); creditRequire((r.cancelled || r.receipt != null) == (r.verifiedCodeHash != null), "credit_record_invalid"); r.verifiedCodeHash?.also(CreditRedemptionModels::hash) }
        CreditRedemptionModels.id(r.tenantInstanceId); CreditRedemptionModels.validate(CreditRedemptionRecord(r.requestId, r.tenantId, r.endpointHash, r.originNamespace, r.originEpoch, r.originCredentialId, r.codeHash, r.receipt?.value))
        // This runs after the base checks, so a receipt bound to another instance is rejected even
        // when it is otherwise valid.
        creditRequire(r.receipt == null || r.receipt.tenantInstanceId == r.tenantInstanceId, "credit_journal_scope")
    }

    /**
     * Capabilities and account GETs must be sent while account is null, and other allowed paths
     * need an account. For example, GET /v1/account with an account set falls through to else and
     * throws.
     */
    fun headers(path: String, method: String, account: CreditInstanceAccount?): Map<String, String> = when {
        path == "/v1/capabilities" && method == "GET" && account == null -> emptyMap()
        path == "/v1/account" && method == "GET" && account == null -> mapOf("X-Kirin-Account-Contract" to "2")
        path != "/v1/account" && CreditRedemptionApi.allowed(path, method) && account != null -> {
            CreditRedemptionModels.id(account.tenantInstanceId); mapOf("X-Kirin-Tenant-Projection-Contract" to "1", "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId)
        }
        else -> throw CreditIssue("credit_instance_binding_required")
    }
}
