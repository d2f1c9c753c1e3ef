/*
 * Converts keyword reply drafts between KeywordDraft and platform JSON and checks every response
 * strictly. A response first passes projected, which checks the envelope version and the caller's
 * identity. Then snapshot or review checks exact field sets, version 1, inactive state and scope,
 * and recomputes the policy digest. review needs the snapshot read earlier, so snapshot must come
 * first. Any failure throws through require or error.
 */
package com.dorvinix.live

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 严格解析平台草稿信封；不接受未知字段。 */
object KeywordDraftWire {
    /**
     * Joins a fixed label with the tenant and instance ids, encodes the list as JSON and digests
     * it; the server's scopeId must equal this.
     */
    fun scope(account: CreditInstanceAccount): String =
        ServiceToolsModels.sha(ServiceToolsJson.encode(
            listOf("kirin-reply-policy-scope-1", account.tenantId, account.tenantInstanceId)
        ).toByteArray())

    /**
     * Validates first, so no digest is made for an invalid draft; linkedMapOf fixes the key order,
     * so equal drafts give equal digests.
     */
    fun policyHash(draft: KeywordDraft): String {
        KeywordDraftPolicy.validate(draft)
        return ServiceToolsModels.sha(ServiceToolsJson.encode(linkedMapOf(
            "keywordOnly" to draft.keywordOnly,
            "rules" to draft.rules.map { linkedMapOf("id" to it.id, "keyword" to it.keyword, "match" to it.match, "priority" to it.priority, "text" to it.text) }
        )).toByteArray())
    }

    private fun obj(v: Any?): Map<String, Any?> = GeneralizationDemoModels.map(v)
    /**
     * The map's key set must equal the given names, so any missing or extra field fails.
     */
    private fun Map<String, *>.fields(vararg keys: String) { require(keys == keys.toSet().let { keys } && this.keys == keys.toSet()) { "响应字段不匹配。" } }
    private fun integer(v: Any?, min: Long, max: Long): Long {
        // Only Int or Long pass, so a Double such as 3.0 is rejected; for example, priority 1000
        // passes and 1001 fails.
        require(v is Int || v is Long)
        val value = (v as Number).toLong()
        require(value in min..max)
        return value
    }
    /**
     * Only 64 lowercase hex characters pass; uppercase or any other length throws.
     */
    private fun hash(v: Any?): String = (v as? String)?.takeIf { Regex("[a-f0-9]{64}").matches(it) } ?: error("摘要或范围无效。")

    /**
     * The version must be 1 and all four identity fields must equal the account's, else the
     * response is refused; returns the inner value.
     */
    private fun projected(o: Map<String, Any?>, account: CreditInstanceAccount): Map<String, Any?> {
        o.fields("tenantProjectionContractVersion", "identity", "value")
        require(integer(o["tenantProjectionContractVersion"], 1, 1) == 1L)
        val identity = obj(o["identity"])
        identity.fields("tenantId", "tenantInstanceId", "credentialId", "role")
        require(identity["tenantId"] == account.tenantId && identity["tenantInstanceId"] == account.tenantInstanceId && identity["credentialId"] == account.credentialId && identity["role"] == account.role) { "客户或操作人已变化。" }
        return obj(o["value"])
    }

    /**
     * Field types are checked here before KeywordDraftPolicy.validate applies the content rules.
     */
    fun policy(v: Any?): KeywordDraft {
        val o = obj(v); o.fields("keywordOnly", "rules")
        val keywordOnly = o["keywordOnly"] as? Boolean ?: error("规则开关无效。")
        val rules = o["rules"] as? List<*> ?: error("规则无效。")
        val draft = KeywordDraft(keywordOnly, rules.map {
            val r = obj(it); r.fields("id", "keyword", "match", "priority", "text")
            val id = r["id"] as? String ?: error("编号无效。")
            val keyword = r["keyword"] as? String ?: error("关键词无效。")
            val match = r["match"] as? String ?: error("匹配方式无效。")
            val priority = integer(r["priority"], 0, 1_000).toInt()
            val text = r["text"] as? String ?: error("回复无效。")
            KeywordDraftRule(id, keyword, match, priority, text)
        })
        KeywordDraftPolicy.validate(draft); return draft
    }

    fun snapshot(response: Map<String, Any?>, account: CreditInstanceAccount): KeywordDraftSnapshot {
        val o = projected(response, account)
        o.fields("policyDraftContractVersion", "scopeId", "revision", "policy", "policyHash", "active")
        // A snapshot must be inactive and have contract version 1.
        require(integer(o["policyDraftContractVersion"], 1, 1) == 1L && o["active"] == false)
        val scopeId = hash(o["scopeId"]); val revision = integer(o["revision"], 0, 9_007_199_254_740_991)
        require(scopeId == scope(account)) { "草稿不属于当前客户实例。" }
        val draft = if (o["policy"] == null) null else policy(o["policy"])
        val currentHash = if (o["policyHash"] == null) null else hash(o["policyHash"])
        // Revision 0 means no draft, so policy and hash are both null; any later revision needs
        // both.
        require(if (revision == 0L) draft == null && currentHash == null else draft != null && currentHash != null)
        // A policy that does not match its stated digest is refused.
        require(draft == null || currentHash == policyHash(draft)) { "草稿内容摘要不一致，请重新读取。" }
        return KeywordDraftSnapshot(scopeId, revision, draft, currentHash)
    }

    /**
     * The server must echo the scope and revision of the earlier snapshot and the expected draft;
     * data class equality makes rule order count.
     */
    fun review(response: Map<String, Any?>, account: CreditInstanceAccount, old: KeywordDraftSnapshot, expected: KeywordDraft): KeywordDraftReview {
        val o = projected(response, account)
        o.fields("policyDraftContractVersion", "scopeId", "expectedRevision", "policy", "policyHash", "expiresAt", "reviewGrant", "reviewRequired", "active")
        require(integer(o["policyDraftContractVersion"], 1, 1) == 1L && o["reviewRequired"] == true && o["active"] == false)
        val scope = hash(o["scopeId"]); val revision = integer(o["expectedRevision"], 0, 9_007_199_254_740_991)
        val draft = policy(o["policy"])
        require(scope == scope(account) && scope == old.scope && revision == old.revision && draft == expected) { "审核客户或内容与输入不一致。" }
        val hash = hash(o["policyHash"]); require(hash == policyHash(draft)) { "审核内容摘要不一致，请重新读取。" }
        // expiresAt must be at least 1, and the grant must have the same 64-hex form as a digest.
        return KeywordDraftReview(scope, revision, draft, hash, integer(o["expiresAt"], 1, 9_007_199_254_740_991), hash(o["reviewGrant"]))
    }

    /**
     * Writes the same field names that policy reads back.
     */
    @Throws(JSONException::class)
    fun policyJson(draft: KeywordDraft): JSONObject {
        KeywordDraftPolicy.validate(draft)
        return JSONObject().put("keywordOnly", draft.keywordOnly).put("rules", JSONArray().apply { draft.rules.forEach { put(JSONObject().put("id", it.id).put("keyword", it.keyword).put("match", it.match).put("priority", it.priority).put("text", it.text)) } })
    }
}
