/*
 * Turns parsed response maps into config, snapshot and review objects and rejects any missing or
 * extra keys, wrong types or out-of-range numbers. Both snapshot and review unwrap the payload
 * through CreditV3Response.value and require contract version 2 and active false. They also
 * recompute the scope digest from the account, so a payload for another tenant instance is
 * refused.
 */
package com.dorvinix.live

object VoiceAssignmentDraftWire {
    private fun obj(v: Any?) = GeneralizationDemoModels.map(v)
    /**
     * Exact set equality: one extra key fails just like a missing one.
     */
    private fun fields(v: Map<String, Any?>, vararg keys: String) =
        require(v.keys == keys.toSet()) { "声音配置响应字段不匹配。" }
    // Only Long or Int values are accepted.
    private fun num(v: Any?, min: Long = 0, max: Long = 9_007_199_254_740_991L): Long {
        require(v is Long || v is Int)
        return (v as Number).toLong().also { require(it in min..max) }
    }
    /**
     * Only lowercase hex is accepted, so a 64-character uppercase digest fails.
     */
    private fun hash(v: Any?) = (v as? String)?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
        ?: error("配置摘要无效。")
    /**
     * The scope is a digest of a JSON list holding a fixed label, the tenant id and the tenant
     * instance id.
     */
    fun scope(account: CreditInstanceAccount) = ServiceToolsModels.sha(ServiceToolsJson.encode(listOf(
        "kirin-voice-assignment-scope-1", account.tenantId, account.tenantInstanceId)).toByteArray(Charsets.UTF_8))
    fun config(v: Any?): VoiceAssignmentConfig {
        val m = obj(v); fields(m, "voiceId", "cohost"); val c = obj(m["cohost"]); fields(c, "enabled", "voiceIds", "rotateMinutes")
        // The voiceId key must be present, but its value may be null.
        require(m["voiceId"] == null || m["voiceId"] is String)
        val enabled = c["enabled"] as? Boolean ?: error("开关无效。")
        val voices = (c["voiceIds"] as? List<*> ?: error("音色列表无效。")).map {
            it as? String ?: error("音色无效。")
        }
        return VoiceAssignmentConfig(m["voiceId"] as? String, enabled, voices,
            num(c["rotateMinutes"], 1, 60).toInt()).also { it.validate() }
    }
    fun snapshot(response: Map<String, Any?>, account: CreditInstanceAccount): VoiceAssignmentSnapshot {
        val m = CreditV3Response.value(response, account)
        fields(m, "voiceAssignmentDraftContractVersion", "scopeId", "revision", "config", "configHash", "active")
        require(num(m["voiceAssignmentDraftContractVersion"], 2, 2) == 2L && m["active"] == false)
        val scope = hash(m["scopeId"]); require(scope == scope(account)) { "配置不属于当前客户。" }
        val revision = num(m["revision"]); val cfg = m["config"]?.let(::config); val draftHash = m["configHash"]?.let(::hash)
        // Revision 0 means no draft, so config and hash must both be null. Any later revision
        // needs both, with the hash matching the config's own hash.
        require(if (revision == 0L) cfg == null && draftHash == null else cfg != null && draftHash == cfg.hash()) { "声音配置内容未确认。" }
        return VoiceAssignmentSnapshot(scope, revision, cfg, draftHash)
    }
    fun review(response: Map<String, Any?>, account: CreditInstanceAccount,
               old: VoiceAssignmentSnapshot, expected: VoiceAssignmentConfig): VoiceAssignmentReview {
        val m = CreditV3Response.value(response, account)
        fields(m, "voiceAssignmentDraftContractVersion", "scopeId", "expectedRevision", "config", "configHash",
            "expiresAt", "reviewGrant", "reviewRequired", "active")
        require(num(m["voiceAssignmentDraftContractVersion"], 2, 2) == 2L &&
            m["active"] == false && m["reviewRequired"] == true)
        val scope = hash(m["scopeId"]); val revision = num(m["expectedRevision"]); val cfg = config(m["config"]); val draftHash = hash(m["configHash"])
        // The review must keep the old snapshot's scope and revision and repeat the sent config
        // exactly.
        require(scope == scope(account) && scope == old.scope && revision == old.revision && cfg == expected && draftHash == cfg.hash()) {
            "审核客户或内容已变化。"
        }
        // expiresAt must be at least 1.
        return VoiceAssignmentReview(scope, revision, cfg, draftHash, num(m["expiresAt"], 1), hash(m["reviewGrant"]))
    }
}
