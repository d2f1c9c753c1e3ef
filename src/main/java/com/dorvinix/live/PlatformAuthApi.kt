/*
 * Calls a remote service's shop-authorization endpoints through a transport and turns the JSON
 * replies into ShopAuthorization and ShopAuthAttempt values. bind must succeed first, because it
 * stores the binding that json requires. Every other public method goes through json, which sends
 * projection headers and the binding's proof. json also re-reads the current account before and
 * after each request. Status checks, content-type checks and parsing for all requests happen in
 * raw.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import org.json.JSONObject

internal class PlatformAuthApi(private val transport: LiveCheckTransport) {
    /**
     * Set only by a successful bind and reused by every later json call; it stays null until then,
     * so those calls fail.
     */
    private var binding: ShopAuthBinding? = null
    private val base = "/v1/platforms/doudian"

    /**
     * Rejects non-2xx replies and non-JSON content types before parsing, so callers only ever
     * receive a parsed map.
     */
    private fun raw(path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Map<String, Any?> {
        val response = transport.request(path, body?.toString()?.toByteArray(StandardCharsets.UTF_8), headers = headers)
        if (response.code !in 200..299) {
            val error = runCatching { JSONObject(String(response.bytes, StandardCharsets.UTF_8)).optJSONObject("error") }.getOrNull()
            // The server's error message is capped at 500 characters; a blank message or an
            // unreadable body falls back to a generic text that includes the HTTP code.
            throw ApiException(response.code, error?.optString("message")?.takeIf { it.isNotBlank() }?.take(500) ?: "服务请求失败（HTTP ${response.code}）。", error?.optString("code"))
        }
        // Media-type parameters are dropped and case is ignored, so "Application/JSON;
        // charset=utf-8" is accepted as "application/json".
        val type = response.type.substringBefore(';').trim()
        if (!type.equals("application/json", true)) {
            throw IllegalArgumentException("服务返回了不受支持的数据。")
        }
        return GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 2097152, 8192))
    }

    /**
     * Fetches the signed-in account, asking for version 2 of the account contract in a header.
     */
    private fun current() = CreditInstanceModels.account(
        raw("/v1/account", headers = mapOf("X-Kirin-Account-Contract" to "2"))
    )

    /**
     * Tells the server which contract versions the client expects and which tenant instance this
     * account belongs to.
     */
    private fun projectionHeaders(account: CreditInstanceAccount) = mapOf(
        "X-Kirin-Shop-Auth-Contract" to "1",
        "X-Kirin-Tenant-Projection-Contract" to "1",
        "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId
    )

    /**
     * Returns expected unchanged if its account still matches; otherwise, when expected is null,
     * it fetches a fresh proof.
     */
    fun bind(expected: ShopAuthBinding?): ShopAuthBinding {
        val capabilities = raw("/v1/capabilities")
        if (!InstanceLiveCheckProjection.exact(capabilities["accountIdentityContractVersion"], 2L) ||
            !InstanceLiveCheckProjection.exact(capabilities["tenantProjectionContractVersion"], 1L) ||
            !InstanceLiveCheckProjection.exact(capabilities["instanceShopAuthContractVersion"], 1L)
        ) throw IllegalArgumentException("服务缺少客户实例店铺授权协议，请升级服务。")
        // A missing key passes, but any present value other than the boolean false is rejected,
        // including null or the string "false".
        if (capabilities.containsKey("unsafeLegacyIdentity") && capabilities["unsafeLegacyIdentity"] != false) {
            throw IllegalArgumentException("服务仍使用旧身份模式，请升级后重新核对店铺授权。")
        }
        val account = current()
        // A stale binding whose account differs from the live one is refused instead of being
        // reused.
        if (expected != null && expected.account != account) {
            throw IllegalArgumentException("客户或操作人已改变，请关闭页面后重新核对。")
        }
        val result = expected ?: run {
            val projected = CreditV3Response.value(raw(
                "$base/context", headers = projectionHeaders(account)
            ), account)
            if (!InstanceLiveCheckProjection.exact(projected["shopAuthContextContractVersion"], 1L)) {
                throw IllegalArgumentException("身份协议不匹配。")
            }
            val proof = projected["proof"] as? String
                ?: throw IllegalArgumentException("客户身份凭证缺失。")
            // The proof must be exactly 43 characters, each a letter, a digit, an underscore or a
            // hyphen.
            if (!proof.matches(Regex("[A-Za-z0-9_-]{43}"))) {
                throw IllegalArgumentException("客户身份凭证无效。")
            }
            // The account is read again after the proof arrives, so a proof is never paired with
            // an account that changed during the request.
            if (current() != account) {
                throw IllegalArgumentException("客户或操作人已改变，请重新读取。")
            }
            ShopAuthBinding(account, proof)
        }
        // The binding is stored only after every check passes; a failure leaves the previous
        // binding in place.
        binding = result
        return result
    }

    private fun json(path: String, body: JSONObject? = null): JSONObject {
        val value = binding ?: throw IllegalArgumentException("请先核对客户身份。")
        val account = value.account
        // This check and the one after the request both compare the live account with the bound
        // one, so a switch before or during the call causes a throw instead of returning that
        // data.
        if (current() != account) {
            throw IllegalArgumentException("客户或操作人已改变，请重新读取。")
        }
        val headers = projectionHeaders(account) + mapOf("X-Kirin-Shop-Auth-Proof" to value.proof)
        val payload = CreditV3Response.value(raw(path, body, headers), account)
        if (current() != account) {
            throw IllegalArgumentException("客户或操作人已改变，请重新读取。")
        }
        return JSONObject(payload)
    }

    /**
     * A missing or JSON-null key gives null; any other value must be a string that Instant.parse
     * accepts, or the call throws.
     */
    private fun time(value: JSONObject, key: String) =
        if (value.isNull(key) || !value.has(key)) null else Instant.parse(value.getString(key)).toEpochMilli()

    /**
     * A null object gives null; a present subject with a blank or oversized id or name is
     * rejected.
     */
    private fun subject(value: JSONObject?) = value?.let {
        ShopSubject(it.getString("id"), it.getString("name")).also { subject ->
            if (subject.id.isBlank() || subject.id.length > 256 ||
                subject.name.isBlank() || subject.name.length > 2000
            ) throw IllegalArgumentException("店铺信息不完整，请重新读取。")
        }
    }

    private fun authorization(value: JSONObject): ShopAuthorization {
        // optInt yields 0 for a missing version, so an absent contractVersion fails the minimum of
        // 10.
        if (value.optInt("contractVersion") < 10 ||
            value.optString("platform") != "douyin" ||
            value.optString("channel") != "doudian_shop"
        ) throw IllegalArgumentException("请升级麒麟服务后使用店铺授权。")
        val current = value.getJSONObject("authorization")
        val status = current.getString("status")
        if (status !in PlatformAuthPolicy.authorizationStates) {
            throw IllegalArgumentException("服务返回了无法识别的店铺授权状态。")
        }
        val subject = subject(current.optJSONObject("subject"))
        val expiresAt = time(current, "expiresAt")
        val verifiedAt = time(current, "verifiedAt")
        // Only the authorized state requires both a subject and an expiry; other states may lack
        // them.
        if (status == "authorized" && (subject == null || expiresAt == null)) {
            throw IllegalArgumentException("店铺授权信息不完整，请重新核验。")
        }
        val pending = if (value.isNull("pendingAttemptId") || !value.has("pendingAttemptId")) {
            null
        } else {
            PlatformAuthPolicy.opaqueId(value.getString("pendingAttemptId"))
        }
        // A pending attempt id of our own and a flag for someone else's pending attempt cannot
        // both be set.
        val otherPending = if (value.has("otherAttemptPending")) value.getBoolean("otherAttemptPending") else false
        if (otherPending && pending != null) {
            throw IllegalArgumentException("店铺申请状态不一致，请重新读取。")
        }
        return ShopAuthorization(
            configured = value.getJSONObject("configuration").getBoolean("ready"),
            status = status,
            subject = subject,
            expiresAt = expiresAt,
            verifiedAt = verifiedAt,
            pendingAttemptId = pending,
            otherAttemptPending = otherPending
        )
    }

    private fun attempt(value: JSONObject): ShopAuthAttempt {
        val id = PlatformAuthPolicy.opaqueId(value.getString("id"))
        val status = value.getString("status")
        if (status !in PlatformAuthPolicy.attemptStates) {
            throw IllegalArgumentException("无法识别当前授权申请状态，请重新读取。")
        }
        val subject = subject(value.optJSONObject("subject"))
        // Confirmation needs a candidate shop, so this status without a subject is rejected.
        if (status == "awaiting_confirmation" && subject == null) {
            throw IllegalArgumentException("候选店铺信息缺失，不能确认连接。")
        }
        return ShopAuthAttempt(
            id = id,
            status = status,
            authorizationUrl = if (value.isNull("authorizationUrl") || !value.has("authorizationUrl")) {
                null
            } else {
                PlatformAuthPolicy.officialURL(value.getString("authorizationUrl"))
            },
            expiresAt = time(value, "expiresAt")
                ?: throw IllegalArgumentException("授权申请缺少有效期限。"),
            subject = subject,
            error = value.optJSONObject("error")
                ?.optString("message")
                ?.take(500)
                ?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * URLEncoder writes spaces as "+", which is only valid in query strings, so they are turned
     * into "%20" for a path segment.
     */
    private fun attemptPath(id: String) = "$base/attempts/${
        URLEncoder.encode(PlatformAuthPolicy.opaqueId(id), "UTF-8").replace("+", "%20")
    }"

    /**
     * A 404 is rethrown with an upgrade message and code "service_upgrade_required"; any other
     * exception passes through unchanged.
     */
    fun status(): ShopAuthorization = try {
        authorization(json(base))
    } catch (error: ApiException) {
        if (error.code == 404) {
            throw ApiException(
                404,
                "请升级到支持店铺授权的麒麟服务。",
                "service_upgrade_required"
            )
        }
        throw error
    }

    fun begin(): ShopAuthAttempt = attempt(json("$base/attempts", JSONObject()))

    fun attempt(id: String): ShopAuthAttempt = attempt(json(attemptPath(id)))

    /**
     * The server's reply to a confirm is parsed as the shop's authorization, not as the attempt.
     */
    fun confirm(id: String, subjectId: String) = authorization(
        json("${attemptPath(id)}/confirm", JSONObject().put("subjectId", subjectId))
    )

    fun cancel(id: String): ShopAuthAttempt = attempt(json("${attemptPath(id)}/cancel", JSONObject()))

    fun refresh() = authorization(json("$base/refresh", JSONObject()))

    fun disconnect() = authorization(json("$base/disconnect", JSONObject()))
}
