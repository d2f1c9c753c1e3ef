/*
 * Turns decoded maps from the credit redemption service into typed account, status and receipt
 * objects, and checks stored redemption records before use. Every check goes through
 * creditRequire, so the first failed rule throws CreditIssue: "credit_response_invalid" by
 * default, "credit_record_invalid" for ids, hashes and record fields. Maps must carry exactly the
 * listed keys. The hash helpers derive an endpoint hash, then an owner key from that hash plus a
 * tenant.
 */
package com.dorvinix.live

import java.security.MessageDigest

internal object CreditRedemptionModels {
    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, so an uppercase id is rejected.
     */
    fun id(v: String) = creditRequire(Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(v), "credit_record_invalid")
    fun hash(v: String) = creditRequire(Regex("[a-f0-9]{64}").matches(v), "credit_record_invalid")
    /**
     * The key sets must be equal, so a missing key or any extra key rejects the map.
     */
    private fun fields(m: Map<String, Any?>, vararg names: String) = creditRequire(m.keys == names.toSet())
    private fun str(v: Any?, regex: String): String {
        creditRequire(v is String && Regex(regex).matches(v))
        return v as String
    }
    private fun bool(v: Any?): Boolean {
        creditRequire(v is Boolean)
        return v as Boolean
    }
    /**
     * Only boxed Int or Long values pass, so a Double 1.0 fails even though it is numerically 1.
     */
    private fun exactInteger(v: Any?, expected: Long) = (v is Int || v is Long) && (v as Number).toLong() == expected

    fun account(m: Map<String, Any?>): CreditAccount {
        fields(m, "tenantId", "tenantName", "credentialId", "role")
        val tenantId = str(m["tenantId"], "[a-z][a-z0-9_-]{0,47}")
        val credentialId = str(m["credentialId"], "[a-z][a-z0-9_-]{0,47}")
        // tenantName only has to be a String; its value is not kept in CreditAccount.
        creditRequire(m["tenantName"] is String)
        val role = str(m["role"], "owner|operator|viewer")
        return CreditAccount(tenantId, credentialId, role)
    }

    fun status(m: Map<String, Any?>, account: CreditAccount): CreditRedemptionStatus {
        // The key check runs on the map returned by CreditMeteringPolicy.baseFields, not on m
        // itself.
        fields(CreditMeteringPolicy.baseFields(m), "creditRedemptionContractVersion", "configured", "enabled", "canRedeem", "units", "monetary", "paymentEnabled", "automaticMetering", "maxRequestBytes", "automaticRetry", "recovery")
        creditRequire(exactInteger(m["creditRedemptionContractVersion"], 1) && exactInteger(m["maxRequestBytes"], 512) && m["units"] == ServiceToolsModels.units && m["recovery"] == "original_request_id")
        creditRequire(CreditMeteringPolicy.supported(m))
        // Each of these must be present and boolean false; a true value or a missing key throws.
        listOf("monetary", "paymentEnabled", "automaticRetry").forEach { creditRequire(!bool(m[it])) }
        val configured = bool(m["configured"])
        val enabled = bool(m["enabled"])
        val canRedeem = bool(m["canRedeem"])
        creditRequire(!enabled || configured)
        // For example, configured and enabled with role "operator" must report canRedeem false, or
        // the response is rejected.
        creditRequire(canRedeem == (configured && enabled && account.role == "owner"))
        return CreditRedemptionStatus(configured, enabled, canRedeem)
    }

    fun receipt(m: Map<String, Any?>, tenant: String, requestId: String): CreditRedemptionReceipt {
        fields(m, "requestId", "kind", "tenantId", "cardId", "unit", "amount", "eventId")
        // The receipt must echo the request id and tenant supplied by the caller.
        creditRequire(m["kind"] == "redeem" && m["requestId"] == requestId && m["tenantId"] == tenant)
        val cardId = m["cardId"] as? String ?: throw CreditIssue("credit_response_invalid")
        val eventId = m["eventId"] as? String ?: throw CreditIssue("credit_response_invalid")
        // A non-String id fails above with the response code, while a malformed id string fails
        // here with "credit_record_invalid".
        id(requestId); id(cardId); id(eventId)
        val amount = m["amount"]
        creditRequire(amount is Int || amount is Long)
        val value = (amount as Number).toLong()
        // The range is inclusive, so 1 and 1,000,000,000,000 pass, while 0 or negatives fail.
        creditRequire(value in 1L..1_000_000_000_000L)
        val unit = m["unit"] as? String ?: throw CreditIssue("credit_response_invalid")
        creditRequire(unit in ServiceToolsModels.units)
        return CreditRedemptionReceipt(requestId, tenant, cardId, unit, value, eventId)
    }

    fun validate(r: CreditRedemptionRecord) {
        id(r.requestId); id(r.originEpoch); hash(r.endpointHash); hash(r.codeHash)
        // originNamespace must be exactly 20 lowercase hex characters.
        creditRequire(Regex("[a-z][a-z0-9_-]{0,47}").matches(r.tenantId) && Regex("[a-z][a-z0-9_-]{0,47}").matches(r.originCredentialId) && Regex("[a-f0-9]{20}").matches(r.originNamespace), "credit_record_invalid")
        // A record without a receipt is valid once its own fields pass.
        r.receipt?.let {
            creditRequire(it.requestId == r.requestId && it.tenantId == r.tenantId)
            id(it.cardId); id(it.eventId)
            creditRequire(it.unit in ServiceToolsModels.units && it.amount in 1L..1_000_000_000_000L)
        }
    }

    // Constant-time comparison of the two hash strings
    fun sameHash(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(Charsets.US_ASCII), b.toByteArray(Charsets.US_ASCII))
    /**
     * The endpoint is normalized or rejected by Catalog.validateEndpoint before its UTF-8 bytes
     * are hashed.
     */
    fun endpointHash(endpoint: String) = ServiceToolsModels.sha(Catalog.validateEndpoint(endpoint, false).toByteArray(Charsets.UTF_8))
    /**
     * The newline keeps pairs apart, and the tenant pattern never allows a newline.
     */
    fun ownerKey(endpointHash: String, tenant: String) = ServiceToolsModels.sha("$endpointHash\n$tenant".toByteArray(Charsets.UTF_8))
}
