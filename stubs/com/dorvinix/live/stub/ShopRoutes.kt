/*
 * Serves the shop-authorization, branding and distribution routes from the ShopState that state
 * takes from the service's "shop" area, seeded with the tenant's name as displayName. Each route
 * first passes projected, which checks the contract and tenant-instance headers, and wraps its
 * value in envelope's identity block. Shop routes also need a proof handed out by the context
 * route, and the changing ones need the owner role. An attempt read through attempt turns expired
 * once past expiresAt, and pending finds the one still open that blocks a new attempt.
 * Distribution pages events newest first after a beforeEventId cursor and totals sales, refunds
 * and settlements into the outstanding amount.
 */
package com.dorvinix.live.stub

// The stand-in service's routes for the Doudian shop authorization (PlatformAuthApi), the tenant's
// branding (TenantBrandingClient) and the distributor's earnings ledger (DistributionClient).
// The shop sign-in itself happens on the platform's own page, which the stand-in does not play:
// an attempt it creates stays pending until it is cancelled, expires or the shop is disconnected.

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ShopState {
    // Shop authorization: the service's Doudian app is configured; no shop is connected.
    var ready = true
    var status = "not_authorized"
    val proofs = mutableSetOf<String>()
    val attempts = linkedMapOf<String, JSONObject>()

    // Branding: the tenant's name until a test sets another.
    var displayName = ""
    var tagline = ""
    var accentColor = "#D5B778"

    // Distribution: unlinked until [link]; events newest last.
    var distributorId: String? = null
    var policyRequestId: String? = null
    var commissionMinor = 0L
    val events = mutableListOf<JSONObject>()

    /** Links the tenant to a distributor under a commission policy. */
    fun link(commissionMinor: Long) {
        distributorId = UUID.randomUUID().toString()
        policyRequestId = UUID.randomUUID().toString()
        this.commissionMinor = commissionMinor
    }

    /** Records a ledger event: sale, refund or settlement. */
    fun record(kind: String, amountMinor: Long): JSONObject = JSONObject().put("eventId", UUID.randomUUID().toString())
        .put("kind", kind).put("amountMinor", amountMinor).put("createdAt", System.currentTimeMillis()).also { events += it }
}

object ShopRoutes {
    private const val ATTEMPT_MILLIS = 600_000L
    private val open = setOf("pending", "exchanging", "awaiting_confirmation")

    fun state(s: StubService): ShopState = s.area("shop") { ShopState().apply { displayName = s.tenantName } }

    fun install(s: StubService) {
        s.capabilities["instanceShopAuthContractVersion"] = 1
        val base = "/v1/platforms/doudian"

        s.route("GET", "$base/context") { request ->
            projected(s, request, "X-Kirin-Shop-Auth-Contract") ?: run {
                val proof = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
                state(s).proofs += proof
                envelope(s, JSONObject().put("shopAuthContextContractVersion", 1).put("proof", proof))
            }
        }
        s.route("GET", base) { request -> shop(s, request, false) { envelope(s, authorization(s)) } }
        s.route("POST", "$base/attempts") { request ->
            shop(s, request, true) {
                val shop = state(s)
                when {
                    !shop.ready -> StubResponse.error(409, "shop_auth_not_configured", "店铺授权尚未配置。")
                    pending(s) != null -> StubResponse.error(409, "attempt_pending", "已有未完成的授权申请。")
                    else -> {
                        val id = UUID.randomUUID().toString()
                        // No authorizationUrl: the sign-in page is the platform's own.
                        val attempt = JSONObject().put("id", id).put("status", "pending")
                            .put("expiresAt", System.currentTimeMillis() + ATTEMPT_MILLIS)
                        shop.attempts[id] = attempt
                        envelope(s, wire(attempt))
                    }
                }
            }
        }
        s.route("GET", "$base/attempts/([^/]+)") { request ->
            shop(s, request, false) { attempt(s, request.group(1))?.let { envelope(s, wire(it)) } ?: missing() }
        }
        s.route("POST", "$base/attempts/([^/]+)/cancel") { request ->
            shop(s, request, true) {
                val attempt = attempt(s, request.group(1)) ?: return@shop missing()
                if (attempt.getString("status") !in open) return@shop StubResponse.error(409, "attempt_closed", "这次授权申请已结束。")
                attempt.put("status", "cancelled")
                envelope(s, wire(attempt))
            }
        }
        s.route("POST", "$base/attempts/([^/]+)/confirm") { request ->
            shop(s, request, true) {
                // Only an attempt the platform handed a shop for may be confirmed; without the
                // platform's sign-in the stand-in's attempts never get one.
                if (attempt(s, request.group(1)) == null) missing()
                else StubResponse.error(409, "attempt_not_awaiting_confirmation", "这次申请还没有可确认的店铺。")
            }
        }
        s.route("POST", "$base/refresh") { request ->
            shop(s, request, true) {
                if (state(s).status == "not_authorized") StubResponse.error(409, "shop_not_authorized", "尚未连接店铺。")
                else envelope(s, authorization(s))
            }
        }
        s.route("POST", "$base/disconnect") { request ->
            shop(s, request, true) {
                val shop = state(s)
                shop.attempts.values.filter { it.getString("status") in open }.forEach { it.put("status", "cancelled") }
                shop.status = "not_authorized"
                envelope(s, authorization(s))
            }
        }

        s.route("GET", "/v1/branding") { request ->
            val refused = projected(s, request, "X-Kirin-Branding-Contract")
            if (refused != null) return@route noStore(refused)
            val shop = state(s)
            val branding = linkedMapOf("displayName" to shop.displayName, "tagline" to shop.tagline, "accentColor" to shop.accentColor)
            val canonical = "[" + quote("kirin-tenant-branding-1") + ",{" +
                branding.entries.joinToString(",") { (key, value) -> quote(key) + ":" + quote(value) } + "}]"
            noStore(envelope(s, JSONObject().put("brandingContractVersion", 1).put("revision", CoreRoutes.hex(canonical))
                .put("branding", JSONObject(branding)).put("logoAsset", "kirin-gold").put("independentPackage", false)))
        }

        s.route("GET", "/v1/distribution") { request -> noStore(distribution(s, request)) }
    }

    private fun distribution(s: StubService, request: StubRequest): StubResponse {
        projected(s, request, "X-Kirin-Distribution-Contract")?.let { return it }
        if (request.header("X-Kirin-Expected-Authorization") != CoreRoutes.authorizationId(s)) {
            return StubResponse.error(409, "authorization_changed", "客户授权已变化。")
        }
        if (s.role != "owner") return StubResponse.error(403, "owner_required", "仅限账户管理员。")
        val shop = state(s)
        val distributor = shop.distributorId ?: return StubResponse.error(404, "distributor_not_linked", "本客户尚未关联分销身份。")
        val limit = request.query["limit"]?.toIntOrNull()?.takeIf { it in 1..20 }
            ?: return StubResponse.error(400, "invalid_limit", "分页数量无效。")
        val newest = shop.events.asReversed()
        val start = when (val before = request.query["beforeEventId"]) {
            null -> 0
            else -> newest.indexOfFirst { it.getString("eventId") == before }.takeIf { it >= 0 }?.plus(1)
                ?: return StubResponse.error(400, "invalid_cursor", "分页位置无效。")
        }
        val items = newest.drop(start).take(limit)
        fun sum(kind: String) = shop.events.filter { it.getString("kind") == kind }.sumOf { it.getLong("amountMinor") }
        val earned = sum("sale")
        val reversed = sum("refund")
        val settled = sum("settlement")
        return envelope(s, JSONObject()
            .put("distributionContractVersion", 1)
            .put("authorizationId", CoreRoutes.authorizationId(s))
            .put("summary", JSONObject().put("distributorId", distributor).put("currency", "CNY")
                .put("commissionMinor", shop.commissionMinor).put("policyRequestId", shop.policyRequestId)
                .put("earnedMinor", earned).put("reversedMinor", reversed).put("settledMinor", settled)
                .put("outstandingMinor", earned - reversed - settled))
            .put("items", JSONArray(items.map { JSONObject(it.toString()) }))
            .put("nextBeforeEventId", if (items.size == limit && start + limit < newest.size) items.last().getString("eventId") else JSONObject.NULL))
    }

    /** Checks the tenant-projection headers and the area's contract header; null when they hold. */
    private fun projected(s: StubService, request: StubRequest, contract: String): StubResponse? = when {
        request.header(contract) != "1" || request.header("X-Kirin-Tenant-Projection-Contract") != "1" ->
            StubResponse.error(400, "unsupported_contract", "不支持的协议版本。")
        request.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId ->
            StubResponse.error(409, "tenant_instance_changed", "客户实例已变化。")
        else -> null
    }

    /** A shop call: projection headers, a proof this service issued, and the owner role for changes. */
    private fun shop(s: StubService, request: StubRequest, change: Boolean, answer: () -> StubResponse): StubResponse {
        projected(s, request, "X-Kirin-Shop-Auth-Contract")?.let { return it }
        if (request.header("X-Kirin-Shop-Auth-Proof") !in state(s).proofs) {
            return StubResponse.error(401, "shop_auth_proof_invalid", "客户身份凭证无效。")
        }
        if (change && s.role != "owner") return StubResponse.error(403, "owner_required", "仅限账户管理员。")
        return answer()
    }

    /** The attempt by id, past its expiry marked expired. */
    private fun attempt(s: StubService, id: String): JSONObject? = state(s).attempts[id]?.also {
        if (it.getString("status") in open && it.getLong("expiresAt") <= System.currentTimeMillis()) it.put("status", "expired")
    }

    private fun pending(s: StubService): JSONObject? =
        state(s).attempts.keys.toList().mapNotNull { attempt(s, it) }.firstOrNull { it.getString("status") in open }

    private fun missing() = StubResponse.error(404, "attempt_not_found", "授权申请不存在。")

    private fun wire(attempt: JSONObject) = JSONObject(attempt.toString())
        .put("expiresAt", Instant.ofEpochMilli(attempt.getLong("expiresAt")).toString())

    private fun authorization(s: StubService): JSONObject {
        val shop = state(s)
        val value = JSONObject().put("contractVersion", 10).put("platform", "douyin").put("channel", "doudian_shop")
            .put("configuration", JSONObject().put("ready", shop.ready))
            .put("authorization", JSONObject().put("status", shop.status).put("subject", JSONObject.NULL)
                .put("expiresAt", JSONObject.NULL).put("verifiedAt", JSONObject.NULL))
        pending(s)?.let { value.put("pendingAttemptId", it.getString("id")) }
        return value
    }

    private fun envelope(s: StubService, value: JSONObject) = StubResponse.json(200, JSONObject()
        .put("tenantProjectionContractVersion", 1)
        .put("identity", JSONObject().put("tenantId", s.tenantId).put("tenantInstanceId", s.tenantInstanceId)
            .put("credentialId", s.credentialId).put("role", s.role))
        .put("value", value))

    private fun noStore(response: StubResponse) = response.header("Cache-Control", "no-store")

    /** JSON string as the app's canonical encoder writes it (ServiceToolsJson). */
    private fun quote(value: String) = buildString {
        append('"')
        value.forEach { c ->
            append(when (c) {
                '\\' -> "\\\\"; '"' -> "\\\""; '\n' -> "\\n"; '\r' -> "\\r"; '\t' -> "\\t"
                else -> if (c.code < 0x20) "\\u%04x".format(c.code) else c.toString()
            })
        }
        append('"')
    }
}
