/*
 * Loads, previews and saves the reply-policy draft over a LiveCheckTransport, with each request
 * pinned to the current tenant instance by headers. Each operation re-reads the account through
 * ReplyPreviewClient before or after the request and rejects the result if it changed, so a result
 * is not attributed to a different customer or operator. Saving takes a review returned by prepare
 * and checks the server's receipt against it.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import org.json.JSONObject

class KeywordDraftClient(private val transport: LiveCheckTransport) {
    private fun json(path: String, headers: Map<String, String>, body: JSONObject? = null): Map<String, Any?> {
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
        // The request body bytes are zeroed after sending, even when the request throws.
        val response = try { transport.request(path, payload, headers = headers) } finally { payload?.fill(0) }
        return try {
            // Only a 200 JSON response marked no-store is accepted, and the response bytes are
            // wiped afterwards whether or not parsing succeeds.
            require(response.code == 200 && response.type.substringBefore(';').trim().equals("application/json", true) && response.cacheControl.split(',').any { it.trim().equals("no-store", true) }) { "服务未确认请求。" }
            GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 2 * 1024 * 1024, 8192))
        } finally { response.bytes.fill(0) }
    }

    /**
     * Only owner or operator roles may edit.
     */
    private fun account(): CreditInstanceAccount =
        ReplyPreviewClient(transport).account().also { require(it.role in setOf("owner", "operator")) { "当前操作人没有编辑权限。" } }

    private fun headers(account: CreditInstanceAccount) = mapOf(
        "X-Kirin-Tenant-Projection-Contract" to "1",
        "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
        "X-Kirin-Reply-Policy-Draft-Contract" to "1",
    )

    fun load(): Pair<CreditInstanceAccount, KeywordDraftSnapshot> {
        val before = account()
        val snapshot = KeywordDraftWire.snapshot(json("/v1/reply-policy-draft", headers(before)), before)
        require(account() == before) { "客户或操作人已变化。" }
        return before to snapshot
    }

    fun prepare(account: CreditInstanceAccount, old: KeywordDraftSnapshot, draft: KeywordDraft): KeywordDraftReview {
        KeywordDraftPolicy.validate(draft)
        require(this.account() == account) { "客户或操作人已变化。" }
        // expectedScope and expectedRevision tie the request to the snapshot the edit started
        // from.
        val body = JSONObject().put("expectedScope", old.scope).put("expectedRevision", old.revision).put("policy", KeywordDraftWire.policyJson(draft))
        return KeywordDraftWire.review(json("/v1/reply-policy-draft/prepare", headers(account), body), account, old, draft).also { require(this.account() == account) { "客户或操作人已变化。" } }
    }

    fun save(account: CreditInstanceAccount, review: KeywordDraftReview): KeywordDraftSnapshot {
        require(this.account() == account) { "客户已变化，请重新读取。" }
        val body = JSONObject().put("expectedScope", review.scope).put("expectedRevision", review.revision).put("policy", KeywordDraftWire.policyJson(review.policy)).put("policyHash", review.hash).put("expiresAt", review.expiresAt).put("reviewGrant", review.grant).put("confirmed", true)
        val saved = KeywordDraftWire.snapshot(json("/v1/reply-policy-draft/save", headers(account), body), account)
        // The receipt must show the reviewed scope, policy and hash at exactly the next revision;
        // for example, a review at revision 7 must come back as revision 8.
        require(saved.scope == review.scope && saved.revision == review.revision + 1L && saved.policy == review.policy && saved.hash == review.hash) { "保存回执不匹配，请重新读取核对。" }
        require(this.account() == account) { "客户或操作人已变化，请重新读取核对。" }
        return saved
    }
}
