/*
 * Every route runs guard first and goes on only when it returns null, so the contract, instance,
 * authorization and owner checks come before any body is read. The per-service State from s.area
 * links the steps. Approval stores a fresh random grant under the request id. Redeem clears that
 * grant before comparing the code hash or checking payment, so a failed attempt still uses up its
 * approval. A settled receipt or cancel stays in operations, so a repeat of that request id gets
 * the same outcome. Every success goes through reply, which wraps it in one identity envelope
 * marked no-store.
 */
package com.dorvinix.live.stub

// Stands in for the service's card redemption (CreditRedemptionApi, contract 3; contract 1 for
// reading an original operation): redemption status, approval, redeem, cancel and operation reads,
// checked against the caller's instance and authorization. It answers unpaid: every card code is
// refused unless a test sets `paid = true`; then a code not redeemed before is credited once.

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CreditRoutes {
    private const val UUID_PATTERN = "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"
    private val units = listOf("speech_characters", "audio_milliseconds", "model_tokens")

    /** What one card credits when the service is paid. */
    const val CARD_UNIT = "speech_characters"
    const val CARD_AMOUNT = 10_000L

    internal class Approval(val codeHash: String, var grant: String?)

    class State {
        internal val approvals = HashMap<String, Approval>()
        /** The settled operation of each request id: a redeem receipt or a redeem_cancel. */
        val operations = HashMap<String, JSONObject>()
        internal val redeemedCodes = HashSet<String>()
    }

    fun state(s: StubService): State = s.area("credits") { State() }

    fun install(s: StubService) {
        s.capabilities["creditInstanceContractVersion"] = 1
        s.route("GET", "/v1/credits/redemption-status") { r ->
            guard(s, r, post = false) ?: reply(s, JSONObject()
                .put("creditRedemptionContractVersion", 3)
                .put("configured", true)
                .put("enabled", true)
                .put("canRedeem", s.role == "owner")
                .put("units", JSONArray(units))
                .put("monetary", false)
                .put("paymentEnabled", false)
                .put("automaticRetry", false)
                .put("automaticMetering", false)
                .put("maxRequestBytes", 512)
                .put("recovery", "original_request_id")
                .put("approvalRequired", true)
                .put("durableIntentRequired", true)
                .put("authorizationRequired", true)
                .put("cancelContractVersion", 1))
        }
        s.route("POST", "/v1/credits/redemption-approval") { r ->
            guard(s, r, post = true) ?: intent(r)?.let { (requestId, codeHash) ->
                val approvals = state(s).approvals
                if (approvals[requestId]?.let { it.codeHash != codeHash } == true) {
                    return@route StubResponse.error(409, "request_conflict", "原编号已绑定另一张卡。")
                }
                val grant = hex(ByteArray(32).also(SecureRandom()::nextBytes))
                approvals[requestId] = Approval(codeHash, grant)
                reply(s, JSONObject().put("creditRedemptionContractVersion", 3).put("requestId", requestId)
                    .put("codeHash", codeHash).put("approvalGrant", grant).put("automaticRetry", false))
            } ?: invalid()
        }
        s.route("POST", "/v1/credits/redeem") { r -> guard(s, r, post = true) ?: redeem(s, r) }
        s.route("POST", "/v1/credits/redemption-cancel") { r ->
            if (r.header("X-Kirin-Credit-Cancel-Contract") != "1") return@route invalid()
            guard(s, r, post = true) ?: intent(r)?.let { (requestId, codeHash) ->
                val state = state(s)
                if (state.approvals[requestId]?.let { it.codeHash != codeHash } == true) {
                    return@route StubResponse.error(409, "request_conflict", "原编号已绑定另一张卡。")
                }
                // A request already settled answers with its outcome; otherwise it is closed, so a
                // late redeem of the same request id is refused.
                state.approvals[requestId]?.grant = null
                val outcome = state.operations.getOrPut(requestId) {
                    JSONObject().put("requestId", requestId).put("kind", "redeem_cancel").put("tenantId", s.tenantId)
                }
                reply(s, outcome)
            } ?: invalid()
        }
        s.route("GET", "/v1/credits/operations/($UUID_PATTERN)") { r ->
            val legacy = r.header("X-Kirin-Credit-Redemption-Contract") == "1"
            guard(s, r, post = false, legacy = legacy) ?: run {
                val outcome = state(s).operations[r.group(1)]
                    ?: return@route StubResponse.error(404, "operation_not_found", "没有这个原编号。")
                // Contract 1 knows receipts only.
                if (legacy && outcome.getString("kind") != "redeem") return@route StubResponse.error(404, "operation_not_found", "没有这个原编号。")
                reply(s, outcome)
            }
        }
    }

    private fun redeem(s: StubService, r: StubRequest): StubResponse {
        val body = runCatching { r.json() }.getOrNull() ?: return invalid()
        val requestId = body.optString("requestId")
        val code = body.optString("code")
        if (body.length() != 2 || !Regex(UUID_PATTERN).matches(requestId) || code.isEmpty()) return invalid()
        val state = state(s)
        val approval = state.approvals[requestId]
        val grant = r.header("X-Kirin-Credit-Approval-Grant")
        // The request id's settled outcome stands: a receipt is answered again, a cancel refuses.
        state.operations[requestId]?.let { done ->
            return if (done.getString("kind") == "redeem") reply(s, done)
            else StubResponse.error(409, "request_cancelled", "原请求已终止。")
        }
        if (approval == null || grant == null || approval.grant != grant) {
            return StubResponse.error(403, "approval_required", "兑换确认无效或已使用。")
        }
        approval.grant = null
        if (approval.codeHash != codeHash(code)) return StubResponse.error(409, "request_conflict", "卡码与确认不符。")
        if (!s.paid) return StubResponse.error(422, "card_refused", "卡码未被接受。")
        if (!state.redeemedCodes.add(approval.codeHash)) return StubResponse.error(409, "card_already_redeemed", "此卡已兑换。")
        val receipt = JSONObject().put("requestId", requestId).put("kind", "redeem").put("tenantId", s.tenantId)
            .put("cardId", UUID.nameUUIDFromBytes(approval.codeHash.toByteArray()).toString())
            .put("unit", CARD_UNIT).put("amount", CARD_AMOUNT).put("eventId", UUID.randomUUID().toString())
        state.operations[requestId] = receipt
        return reply(s, receipt)
    }

    /** The body {requestId, codeHash} of approval and cancel, or null when malformed. */
    private fun intent(r: StubRequest): Pair<String, String>? {
        val body = runCatching { r.json() }.getOrNull() ?: return null
        val requestId = body.optString("requestId")
        val codeHash = body.optString("codeHash")
        return if (body.length() == 2 && Regex(UUID_PATTERN).matches(requestId) && Regex("[a-f0-9]{64}").matches(codeHash)) {
            requestId to codeHash
        } else null
    }

    /** The keyless code hash the client approves (CreditApprovalV2). */
    fun codeHash(code: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("kirin-credit-approval-v2".toByteArray(Charsets.US_ASCII))
        digest.update(0)
        return hex(digest.digest(code.toByteArray(Charsets.US_ASCII)))
    }

    /** Null when the request is bound to this instance (and, for contract 3, this authorization). */
    private fun guard(s: StubService, r: StubRequest, post: Boolean, legacy: Boolean = false): StubResponse? {
        if (r.header("X-Kirin-Credit-Redemption-Contract") != (if (legacy) "1" else "3")) {
            return StubResponse.error(400, "unsupported_contract", "不支持的兑换协议。")
        }
        if (r.header("X-Kirin-Tenant-Projection-Contract") != "1" ||
            r.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId ||
            (!legacy && r.header("X-Kirin-Expected-Authorization") != CoreRoutes.authorizationId(s))
        ) return StubResponse.error(409, "identity_changed", "客户实例或授权已变化。")
        if (post && s.role != "owner") return StubResponse.error(403, "owner_required", "只有所有者可以兑换。")
        return null
    }

    private fun reply(s: StubService, value: JSONObject): StubResponse = StubResponse.json(200, JSONObject()
        .put("tenantProjectionContractVersion", 1)
        .put("identity", JSONObject().put("tenantId", s.tenantId).put("tenantInstanceId", s.tenantInstanceId)
            .put("credentialId", s.credentialId).put("role", s.role))
        .put("value", value)).header("Cache-Control", "no-store")

    private fun invalid() = StubResponse.error(400, "request_invalid", "请求格式无效。")

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
