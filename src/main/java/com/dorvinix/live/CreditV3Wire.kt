/*
 * Converts version 3 credit wire data into the models used for earlier contract versions, and
 * builds request bodies and headers. identity and status check the v3-only fields, remove them and
 * relabel the version so CreditInstanceModels and CreditRedemptionModels can parse what remains.
 * outcome reads a response as either a redeem receipt or a cancel confirmation. headers decides
 * which paths and methods each role may use and which requests carry an approval grant.
 */
package com.dorvinix.live

internal object CreditV3Wire {
    fun identity(raw: Map<String, Any?>): CreditV3Identity {
        creditRequire(raw.keys == setOf(
            "accountContractVersion", "tenantId", "tenantName", "tenantInstanceId",
            "credentialId", "role", "authorizationId",
        ), "credit_instance_contract_required")
        val contract = raw["accountContractVersion"]
        creditRequire((contract is Int || contract is Long) && (contract as Number).toLong() == 3L,
            "credit_instance_contract_required")
        // A missing or non-String authorizationId throws credit_authorization_epoch_required.
        val authorization = raw["authorizationId"] as? String
            ?: throw CreditIssue("credit_authorization_epoch_required")
        // The return value is ignored, so only what this call checks or throws has an effect.
        CreditRedemptionModels.hash(authorization)
        // authorizationId is removed and the version becomes 2, so the seven-key v3 map reaches
        // the account parser as a six-key map with accountContractVersion 2.
        return CreditV3Identity(
            CreditInstanceModels.account(raw - "authorizationId" + ("accountContractVersion" to 2)),
            authorization,
        )
    }

    fun status(raw: Map<String, Any?>, identity: CreditV3Identity): CreditRedemptionStatus {
        val value = CreditV3Response.value(raw, identity.account)
        val additions = setOf(
            "approvalRequired", "durableIntentRequired", "cancelContractVersion",
            "authorizationRequired",
        )
        // Unlike the envelope check, extra keys are not rejected here; these four must be present
        // and all three flags must be true.
        creditRequire(additions.all(value::containsKey) && value["approvalRequired"] == true &&
            value["durableIntentRequired"] == true && value["authorizationRequired"] == true,
            "credit_v3_contract_required")
        val redemption = value["creditRedemptionContractVersion"]
        val cancel = value["cancelContractVersion"]
        creditRequire((redemption is Int || redemption is Long) && (redemption as Number).toLong() == 3L &&
            (cancel is Int || cancel is Long) && (cancel as Number).toLong() == 1L,
            "credit_v3_contract_required")
        // The four v3 fields are removed and the redemption version is relabelled 1 before
        // parsing, and the account passed on has no tenantInstanceId.
        return CreditRedemptionModels.status(
            value - additions + ("creditRedemptionContractVersion" to 1),
            CreditAccount(identity.account.tenantId, identity.account.credentialId, identity.account.role),
        )
    }

    fun outcome(
        raw: Map<String, Any?>,
        identity: CreditV3Identity,
        original: CreditInstanceRecord,
    ): CreditV3Outcome {
        // The stored record must belong to the same tenant and instance before the response is
        // read.
        creditRequire(original.tenantId == identity.account.tenantId &&
            original.tenantInstanceId == identity.account.tenantInstanceId, "credit_identity_changed")
        val value = CreditV3Response.value(raw, identity.account)
        // A redeem response goes to the receipt parser as the whole raw envelope, not just the
        // inner value.
        if (value["kind"] == "redeem") {
            return CreditV3Outcome(CreditInstanceModels.receipt(raw, identity.account, original.requestId))
        }
        creditRequire(
            value.keys == setOf("requestId", "kind", "tenantId") &&
                value["kind"] == "redeem_cancel" && value["requestId"] == original.requestId &&
                value["tenantId"] == original.tenantId,
            "credit_response_invalid",
        )
        // A cancel outcome carries no receipt, only the true flag.
        return CreditV3Outcome(null, true)
    }

    fun body(id: String, hash: String): ByteArray {
        CreditRedemptionModels.id(id); CreditRedemptionModels.hash(hash)
        // The id and hash go into the JSON text as-is, after the checks above.
        return """{"requestId":"$id","codeHash":"$hash"}""".toByteArray(Charsets.US_ASCII)
    }

    @Throws(CreditIssue::class)
    fun headers(path: String, method: String, identity: CreditV3Identity?, grant: String?): Map<String, String> {
        // The account lookup is the only path allowed without an identity, and only as a GET with
        // no grant.
        if (path == "/v1/account") {
            creditRequire(method == "GET" && identity == null && grant == null, "credit_request_invalid")
            return mapOf("X-Kirin-Account-Contract" to "3")
        }
        if (identity == null) throw CreditIssue("credit_instance_binding_required")
        CreditRedemptionModels.id(identity.account.tenantInstanceId)
        CreditRedemptionModels.hash(identity.authorization)
        val writePath = method == "POST" && path in setOf(
            "/v1/credits/redemption-approval", "/v1/credits/redeem", "/v1/credits/redemption-cancel",
        )
        // Operation paths must end in a lowercase hyphenated UUID, and matches requires the whole
        // path to fit.
        val getPath = method == "GET" && (path == "/v1/credits/redemption-status" ||
            Regex("""/v1/credits/operations/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}""").matches(path))
        // A request cannot be both GET and POST, so read paths are open to any role while write
        // paths need owner; for example a viewer's POST to /v1/credits/redeem fails but its GET of
        // redemption-status passes.
        creditRequire(if (getPath) !writePath || identity.account.role == "owner"
        else writePath && identity.account.role == "owner", "credit_request_invalid")
        return buildMap {
            put("X-Kirin-Tenant-Projection-Contract", "1")
            put("X-Kirin-Expected-Tenant-Instance", identity.account.tenantInstanceId)
            put("X-Kirin-Expected-Authorization", identity.authorization)
            // Only redeem carries an approval grant, and it must be present; every other path must
            // pass null.
            if (path == "/v1/credits/redeem") {
                creditRequire(grant != null, "credit_approval_required")
                CreditRedemptionModels.hash(grant!!)
                put("X-Kirin-Credit-Approval-Grant", grant)
            } else {
                creditRequire(grant == null, "credit_request_invalid")
            }
            // Cancel requests also declare the cancel contract version.
            if (path == "/v1/credits/redemption-cancel") put("X-Kirin-Credit-Cancel-Contract", "1")
        }
    }
}
