package com.dorvinix.live.stub

// The stand-in service's core routes: health, the caller's account, the capability list and the
// paged script and product collections (ApiClient.collection, CollectionReadPolicy).

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object CoreRoutes {
    fun install(s: StubService) {
        // The app's playback contract (ServiceContractPolicy) and the versions of the core reads.
        s.capabilities["contractVersion"] = 15
        s.capabilities["accountIdentityContractVersion"] = 2
        s.capabilities["tenantProjectionContractVersion"] = 1
        s.capabilities["purchaseGuideContractVersion"] = 1
        s.capabilities["services"] = JSONObject()
            .put("llm", JSONObject().put("configured", true))
            .put("tts", JSONObject().put("configured", true))

        s.route("GET", "/health") { StubResponse.json(200, JSONObject().put("ok", true)) }
        // Identity reads are never cached (LiveLinkResolutionClient refuses them otherwise).
        s.route("GET", "/v1/capabilities") { StubResponse.json(200, JSONObject(s.capabilities)).header("Cache-Control", "no-store") }
        s.route("GET", "/v1/account") { request -> account(s, request.header("X-Kirin-Account-Contract")).header("Cache-Control", "no-store") }
        s.route("GET", "/v1/(scripts|products)") { request ->
            page(if (request.group(1) == "scripts") s.scripts else s.products, request.query)
        }
    }

    /** sha256 of [text] (UTF-8) or of [bytes], in lower-case hex. */
    fun hex(text: String): String = hex(text.toByteArray(Charsets.UTF_8))
    fun hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The account's authorization id (contract 3): a digest of instance, credential, role and token. */
    fun authorizationId(s: StubService): String = hex("${s.tenantInstanceId}:${s.credentialId}:${s.role}:${s.token}")

    /** No contract header: the plain account; 2 adds the instance; 3 adds the authorization id. */
    private fun account(s: StubService, contract: String?): StubResponse {
        val account = JSONObject().put("tenantId", s.tenantId).put("tenantName", s.tenantName)
            .put("credentialId", s.credentialId).put("role", s.role)
        if (contract == null) return StubResponse.json(200, account)
        if (contract != "2" && contract != "3") return StubResponse.error(400, "unsupported_contract", "不支持的账户协议。")
        account.put("accountContractVersion", contract.toInt()).put("tenantInstanceId", s.tenantInstanceId)
        if (contract == "3") account.put("authorizationId", authorizationId(s))
        return StubResponse.json(200, account).header("Cache-Control", "no-store")
    }

    /** One page of [items] as ApiClient.collection reads it; 409 collection_changed on a stale snapshot. */
    fun page(items: List<JSONObject>, query: Map<String, String>): StubResponse {
        val snapshot = hex(JSONArray(items).toString())
        if (query["snapshot"] != null && query["snapshot"] != snapshot) {
            return StubResponse.error(409, "collection_changed", "读取期间资料发生变化。")
        }
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 20)
        if (offset < 0 || offset > items.size) return StubResponse.error(400, "invalid_offset", "分页位置无效。")
        val slice = items.subList(offset, minOf(items.size, offset + limit))
        val next = offset + slice.size
        return StubResponse.json(200, JSONObject()
            .put("items", JSONArray(slice))
            .put("nextOffset", if (next < items.size) next else JSONObject.NULL)
            .put("total", items.size)
            .put("snapshot", snapshot))
    }
}
