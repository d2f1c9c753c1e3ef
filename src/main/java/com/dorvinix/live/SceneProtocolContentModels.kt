/*
 * Validates loosely typed scene-creation payloads into a SceneProtocolContent and builds the
 * rehearsal request map back from that content. parse checks exact key sets, contract versions,
 * the authorization and scope identities, and the script and product against an expectedContent
 * block. Optional saved voice and reply-policy envelopes are checked against their hashes and a
 * tenant-bound scope id. request starts from minimalSettings and merges in voice, report, rewrite,
 * reply, policy and other config settings; because Kotlin map plus lets the right side win, a
 * later map overrides earlier keys. Every failure surfaces as a SceneProtocolException carrying a
 * code string.
 */
package com.dorvinix.live

object SceneProtocolContentModels {
    /**
     * Requires content contract version 3, through the authorized capability check, and a
     * reply-policy contract version of exactly 1. The version must be boxed as Int or Long, so a
     * Double 1.0 is rejected.
     */
    fun replyPolicyCapability(m: Map<String, Any?>) {
        capability(m, authorized = true)
        sceneRequire(
            m["sceneReplyPolicyContractVersion"].let { (it is Int || it is Long) && (it as Number).toLong() == 1L },
            "scene_reply_policy_upgrade_required",
        )
    }
    /**
     * Accepts a reply-policy proof only with exactly these three keys, both hashes passing
     * SceneProtocolModels.hash and a revision inside number's range; any extra or missing key
     * fails.
     */
    fun expectedReplyPolicy(v: Map<String, Any?>): Map<String, Any?> {
        sceneRequire(
            v.keys == setOf("scopeId", "revision", "policyHash"),
            "scene_reply_policy_invalid",
        )
        SceneProtocolModels.hash(v["scopeId"]); number(v["revision"]); SceneProtocolModels.hash(v["policyHash"])
        return v.toMap()
    }
    /**
     * Parses the raw policy with KeywordDraftWire, recomputes its hash and requires it to equal
     * the proof's policyHash, so a policy edited after the proof was made fails as changed. The
     * result keeps keywordOnly and reduces each rule to five fields.
     */
    fun policySettings(
        value: Any?,
        proof: Map<String, Any?>,
    ): Map<String, Any?> {
        // The proof is checked before parsing, so a malformed proof fails as invalid even when the
        // policy itself would parse.
        expectedReplyPolicy(proof)
        // Any parse exception is collapsed into the single invalid code.
        val draft = try { KeywordDraftWire.policy(value) } catch (error: Exception) {
            throw SceneProtocolException("scene_reply_policy_invalid")
        }
        sceneRequire(
            KeywordDraftWire.policyHash(draft) == proof["policyHash"],
            "scene_reply_policy_changed",
        )
        return mapOf(
            "keywordOnly" to draft.keywordOnly,
            "keywordRules" to draft.rules.map { rule ->
                mapOf(
                    "id" to rule.id,
                    "keyword" to rule.keyword,
                    "match" to rule.match,
                    "priority" to rule.priority,
                    "text" to rule.text,
                )
            },
        )
    }
    /**
     * Checks a saved reply-policy envelope for an authorized account and returns the envelope
     * unchanged. The envelope must hold exactly the proof keys plus "policy".
     */
    private fun policy(value: Any?, account: SceneProtocolAccount?): Map<String, Any?> {
        sceneRequire(account?.authorizationId != null, "scene_protocol_authority_required")
        val envelope = SceneProtocolModels.map(value)
        sceneRequire(
            envelope.keys == setOf("scopeId", "revision", "policyHash", "policy"),
            "scene_reply_policy_invalid",
        )
        // Removing "policy" leaves exactly the proof shape, so the envelope's own fields serve as
        // the proof for policySettings.
        val expected = expectedReplyPolicy(envelope - "policy")
        // The scope id binds the saved policy to this tenant instance.
        sceneRequire(expected["scopeId"] == ServiceToolsModels.sha(ServiceToolsJson.encode(listOf(
            "kirin-reply-policy-scope-1", account!!.tenantId, account.tenantInstanceId,
        )).toByteArray(Charsets.UTF_8)), "scene_protocol_identity_changed")
        // This call runs only for its checks; its returned settings are not kept here.
        policySettings(envelope["policy"], expected)
        return envelope.toMap()
    }
    /**
     * Builds a Chinese, human-readable summary of a saved reply policy, where null means the scene
     * uses no saved rules. The policy is parsed again without a catch, so a parse error reaches
     * the caller as KeywordDraftWire's own exception.
     */
    fun policyDescription(value: Map<String, Any?>?): String {
        if (value == null) return "关键词规则：本场未采用已保存规则"
        val policy = KeywordDraftWire.policy(value["policy"])
        val mode = if (policy.keywordOnly) "仅关键词回复；未命中不回复" else
            "关键词优先，未命中先查资料，再由 AI 回复"
        // Rules are separated by blank lines; each shows keyword, localized match label and
        // priority, with the reply text on the next line. An empty rule list prints a fixed
        // placeholder.
        val rules = if (policy.rules.isEmpty()) "规则为空" else policy.rules.joinToString("\n\n") {
            val match = mapOf(
                "exact" to "完全匹配", "contains" to "包含",
                "startsWith" to "开头匹配", "endsWith" to "结尾匹配",
            )[it.match]
            "${it.keyword} · $match · 优先级 ${it.priority}\n${it.text}"
        }
        return "关键词规则版本：${value["revision"]}\n$mode\n$rules"
    }
    /**
     * Accepts only Int or Long values from 1 to 9,007,199,254,740,991 inclusive. For example, 0,
     * -3 and 5.0 all fail, while 5L returns 5.
     */
    private fun number(value: Any?): Long {
        sceneRequire(value is Int || value is Long, "scene_protocol_content_invalid")
        val result = (value as Number).toLong()
        sceneRequire(result in 1..9_007_199_254_740_991L, "scene_protocol_content_invalid")
        return result
    }
    /**
     * Checks the content contract version: 1 is required without authorization and 3 with it. For
     * example, an authorized caller sending 1 fails with scene_protocol_content_required.
     */
    fun capability(
        m: Map<String, Any?>,
        authorized: Boolean = false,
    ) {
        sceneRequire(
            m["sceneCreationContentContractVersion"] is Int ||
                m["sceneCreationContentContractVersion"] is Long,
            "scene_protocol_content_required",
        )
        sceneRequire(
            number(m["sceneCreationContentContractVersion"]) ==
                if (authorized) 3L else 1L,
            "scene_protocol_content_required",
        )
    }
    /**
     * Requires authorized content version 3, voice-assignment contract version 1, and a
     * sceneCreationContentVersions list that contains 4. A missing or non-list value is treated as
     * empty and fails.
     */
    fun voiceCapability(m: Map<String, Any?>) {
        capability(m, authorized = true)
        sceneRequire(m["sceneVoiceAssignmentContractVersion"].let { (it is Int || it is Long) && (it as Number).toLong() == 1L } &&
            (m["sceneCreationContentVersions"] as? List<*>).orEmpty().any {
                (it is Int || it is Long) && (it as Number).toLong() == 4L
            }, "scene_protocol_voice_required")
    }
    /**
     * Same checks as expectedReplyPolicy, with configHash in place of policyHash.
     */
    fun expectedVoice(v: Map<String, Any?>): Map<String, Any?> {
        sceneRequire(
            v.keys == setOf("scopeId", "revision", "configHash"),
            "scene_protocol_voice_invalid",
        )
        SceneProtocolModels.hash(v["scopeId"]); number(v["revision"]); SceneProtocolModels.hash(v["configHash"])
        return v.toMap()
    }
    /**
     * Parses the voice config and requires a voiceId and a hash equal to the proof's configHash.
     * draft.value() is merged over minimalSettings, so its keys replace the disabled defaults.
     */
    fun voiceSettings(
        config: Map<String, Any?>,
        proof: Map<String, Any?>,
    ): Map<String, Any?> {
        expectedVoice(proof)
        val draft = try { VoiceAssignmentDraftWire.config(config) } catch (error: Exception) {
            throw SceneProtocolException("scene_protocol_voice_invalid")
        }
        sceneRequire(
            draft.voiceId != null && draft.hash() == proof["configHash"],
            "scene_protocol_voice_invalid",
        )
        return minimalSettings() + draft.value()
    }
    /**
     * Mirrors policy for the saved voice envelope: authorized account, exact keys, a tenant-bound
     * scope id and a config whose hash matches.
     */
    private fun voices(value: Any?, account: SceneProtocolAccount?): Map<String, Any?> {
        sceneRequire(account?.authorizationId != null, "scene_protocol_authority_required")
        val envelope = SceneProtocolModels.map(value)
        sceneRequire(
            envelope.keys == setOf("scopeId", "revision", "configHash", "config"),
            "scene_protocol_voice_invalid",
        )
        val expected = expectedVoice(envelope - "config")
        // The scope id binds the saved voice assignment to this tenant instance.
        sceneRequire(expected["scopeId"] == ServiceToolsModels.sha(ServiceToolsJson.encode(listOf(
            "kirin-voice-assignment-scope-1", account!!.tenantId, account.tenantInstanceId,
        )).toByteArray(Charsets.UTF_8)), "scene_protocol_identity_changed")
        voiceSettings(SceneProtocolModels.map(envelope["config"]), expected)
        return envelope.toMap()
    }
    /**
     * Checks the expectedContent block: exactly four keys, a scriptId equal to the requested one,
     * and a valid revision. productId and productRevision must both be null or both valid; for
     * example, a null productId with productRevision 2 fails.
     */
    fun expected(m: Map<String, Any?>, scriptId: String): Map<String, Any?> {
        sceneRequire(m.keys == setOf(
            "scriptId", "scriptRevision", "productId", "productRevision",
        ), "scene_protocol_content_invalid")
        sceneRequire(SceneProtocolModels.id(m["scriptId"]) == scriptId, "scene_protocol_content_invalid")
        number(m["scriptRevision"])
        if (m["productId"] == null) sceneRequire(
            m["productRevision"] == null,
            "scene_protocol_content_invalid",
        ) else { SceneProtocolModels.id(m["productId"]); number(m["productRevision"]) }
        return m.toMap()
    }
    /**
     * Returns the value as a String after checking its type, validUnicode, and a length within
     * limit. String.length counts UTF-16 units, so a character outside the BMP uses two.
     */
    private fun text(value: Any?, limit: Int) = value.also {
        sceneRequire(
            it is String && it.length <= limit && ServiceToolsModels.validUnicode(it),
            "scene_protocol_content_invalid",
        )
    } as String

    /**
     * Validates a raw payload against the account, binding and requested script, then packs it
     * into SceneProtocolContent.
     */
    fun parse(
        raw: Map<String, Any?>,
        account: SceneProtocolAccount?,
        binding: SceneProtocolBinding,
        scriptId: String,
        useSavedVoices: Boolean = false,
        useSavedReplyPolicy: Boolean = false,
    ): SceneProtocolContent {
        SceneProtocolModels.id(scriptId)
        val value = SceneProtocolModels.unwrap(raw, account)
        val authorized = account?.authorizationId != null
        // The allowed key set grows with the flags: authorization adds reviewGrant and
        // authorizationId, and each saved-data flag adds its envelope key. Any extra or missing
        // key fails.
        val keys = setOf(
            "sceneCreationContentContractVersion", "scopeId", "script", "product",
            "expectedContent",
        ) + (if (authorized) setOf("reviewGrant", "authorizationId") else emptySet<String>()) +
            (if (useSavedVoices) setOf("voiceAssignment") else emptySet<String>()) +
            (if (useSavedReplyPolicy) setOf("replyPolicy") else emptySet<String>())
        sceneRequire(value.keys == keys, "scene_protocol_content_invalid")
        // With saved voices the version must be 4 and the account authorized; otherwise capability
        // expects 1 or 3. So a saved-voice payload at version 3 fails.
        sceneRequire(if (useSavedVoices) authorized && number(
            value["sceneCreationContentContractVersion"]
        ) == 4L else {
            capability(value, authorized); true
        }, "scene_protocol_content_required")
        val reviewGrant: String?
        if (authorized) {
            // The payload's authorizationId must equal the account's. reviewGrant is only checked
            // for hash format here.
            val authorizationId = SceneProtocolModels.hash(value["authorizationId"])
            sceneRequire(
                authorizationId == account!!.authorizationId,
                "scene_protocol_identity_changed",
            )
            reviewGrant = SceneProtocolModels.hash(value["reviewGrant"])
        } else { reviewGrant = null }
        sceneRequire(value["scopeId"] == binding.scopeId, "scene_protocol_identity_changed")
        val script = SceneProtocolModels.map(value["script"])
        val expected = expected(SceneProtocolModels.map(value["expectedContent"]), scriptId)
        // The script must match the expected id and revision, and must carry a productId key, even
        // a null one, equal to the expected productId.
        sceneRequire(script["id"] == scriptId &&
            number(script["revision"]) == number(expected["scriptRevision"]) &&
            script.containsKey("productId") && script["productId"] == expected["productId"],
            "scene_protocol_content_invalid",
        )
        text(script["title"], 200); text(script["content"], 50_000)
        sceneRequire(script["platform"] in Catalog.platforms.keys &&
            script["scenario"] in Catalog.scenarios.keys, "scene_protocol_content_invalid")
        // A missing product is allowed only when no product is expected. Otherwise its id and
        // revision must match, and knowledgeText may reach 2 × 1024 × 1024 = 2,097,152 characters.
        val product = if (value["product"] == null) null else SceneProtocolModels.map(value["product"])
        if (product == null) sceneRequire(
            expected["productId"] == null,
            "scene_protocol_content_invalid",
        ) else {
            sceneRequire(product["id"] == expected["productId"] &&
                number(product["revision"]) == number(expected["productRevision"]),
                "scene_protocol_content_invalid",
            )
            text(product["name"], 200); text(product["facts"], 20_000)
            text(product["knowledgeText"], 2 * 1024 * 1024)
        }
        // voices and policy run only when their flags are set, and each checks authorization
        // again.
        return SceneProtocolContent(
            account, binding, script, product, expected, reviewGrant,
            if (useSavedVoices) voices(value["voiceAssignment"], account) else null,
            replyPolicy = if (useSavedReplyPolicy) policy(value["replyPolicy"], account) else null,
        )
    }
    /**
     * Baseline settings with every feature off; request merges later maps over these keys.
     */
    fun minimalSettings(): Map<String, Any?> = mapOf(
        "welcome" to false, "like" to false, "follow" to false, "gift" to false,
        "autoReply" to false, "fansClub" to false, "strongInteraction" to false,
        "reportIntervalSeconds" to 0, "reportMode" to "interval",
        "rewriteMode" to "off", "replyMode" to "rules", "scriptLoop" to false,
        "voiceId" to "", "voiceRotation" to "sequential",
        "voiceRoles" to mapOf("script" to emptyList<String>(), "reply" to emptyList<String>(),
            "interaction" to emptyList<String>(), "report" to emptyList<String>()),
        "quietHours" to mapOf("enabled" to false),
        "participation" to mapOf("enabled" to false),
        "likeQuestions" to mapOf("enabled" to false),
        "purchaseGuide" to mapOf(
            "enabled" to false,
            "confirmed" to false,
            "keywords" to emptyList<String>(),
            "text" to "",
        ),
        "pacing" to mapOf("enabled" to false, "fillers" to mapOf("enabled" to false)),
    )
    /**
     * 0 turns the report off; any other value must lie between 300 and 86,400 seconds. For
     * example, 299 fails and 600 returns 600.
     */
    fun reportSeconds(value: Any?): Int {
        sceneRequire(value is Int || value is Long, "scene_report_interval_invalid")
        val seconds = (value as Number).toLong()
        sceneRequire(seconds == 0L || seconds in 300L..86400L, "scene_report_interval_invalid")
        return seconds.toInt()
    }
    /**
     * A config's own description takes precedence. Otherwise minutes use integer division, so 600
     * seconds reads as 10 and 630 also as 10.
     */
    fun reportDescription(seconds: Int, config: SceneReportConfig? = null): String {
        config?.description?.let { return it }
        return if (seconds == 0) "报时：关闭" else
            "报时：每 ${seconds / 60} 分钟，在当前段落播完后播报北京时间"
    }
    /**
     * When disabled this returns an empty map, so the merge keeps minimalSettings' "off". The
     * style is checked before trimming, so surrounding spaces count toward the 1,500 limit but are
     * stripped from the output.
     */
    fun rewriteSettings(
        enabled: Boolean,
        style: String,
        limit: Int,
    ): Map<String, Any?> {
        if (!enabled) return emptyMap()
        sceneRequire(style.isNotBlank() && style.length <= 1500 && ServiceToolsModels.validUnicode(style) &&
            limit in 1..10_000, "scene_rewrite_settings_invalid")
        return mapOf(
            "rewriteMode" to "realtime", "rewriteStyle" to style.trim(),
            "maxAiRequests" to limit,
        )
    }
    /**
     * Validates a settings map and rebuilds it through the other overload, so any accepted map
     * comes back in the same shape, with a trimmed style and an Int limit.
     */
    fun rewriteSettings(settings: Map<String, Any?>): Map<String, Any?> {
        sceneRequire(
            settings["rewriteMode"] in setOf("off", "realtime"),
            "scene_rewrite_settings_invalid",
        )
        if (settings["rewriteMode"] == "off") return emptyMap()
        val style = settings["rewriteStyle"] as? String ?: throw SceneProtocolException(
            "scene_rewrite_settings_invalid",
        )
        val limit = settings["maxAiRequests"]
        sceneRequire(
            (limit is Int || limit is Long) && (limit as Number).toLong() in 1..10_000,
            "scene_rewrite_settings_invalid",
        )
        return rewriteSettings(
            enabled = true,
            style = style,
            limit = (limit as Number).toInt(),
        )
    }
    /**
     * Reuses the rewrite checks but drops rewriteMode, so turning on replies does not turn on
     * rewriting. keywordOnly false can later be overridden by policySettings.
     */
    fun replySettings(enabled: Boolean, style: String, limit: Int): Map<String, Any?> {
        if (!enabled) return emptyMap()
        return rewriteSettings(true, style, limit).minus("rewriteMode") + mapOf(
            "replyAtBoundary" to true, "autoReply" to true,
            "replyMode" to "ai", "keywordOnly" to false,
            "replyMergeWindowSeconds" to 0,
        )
    }
    /**
     * Inverse of the three-argument overload. Without replyAtBoundary true the result is empty,
     * and any proof passed in is rejected.
     */
    fun replySettings(
        settings: Map<String, Any?>,
        proof: Map<String, Any?>? = null,
    ): Map<String, Any?> {
        if (settings["replyAtBoundary"] != true) {
            sceneRequire(proof == null, "scene_reply_policy_invalid")
            return emptyMap()
        }
        val style = settings["rewriteStyle"] as? String
            ?: throw SceneProtocolException("scene_reply_settings_invalid")
        val limit = settings["maxAiRequests"]
        sceneRequire(
            (limit is Int || limit is Long) && (limit as Number).toLong() in 1..10_000,
            "scene_reply_settings_invalid",
        )
        // keywordOnly may be true only when a proof is supplied. The merge window must be 0,
        // accepted as either Int or Long.
        sceneRequire(settings["autoReply"] == true &&
            settings["replyMode"] == "ai" &&
            (proof != null || settings["keywordOnly"] == false) &&
            (settings["replyMergeWindowSeconds"] == 0 ||
                settings["replyMergeWindowSeconds"] == 0L),
            "scene_reply_settings_invalid",
        )
        // Policy settings come last, so their keywordOnly replaces the false set by the reply
        // overload.
        return replySettings(
            true,
            style,
            (limit as Number).toInt(),
        ) + if (proof == null) emptyMap<String, Any?>() else policySettings(mapOf(
            "keywordOnly" to settings["keywordOnly"],
            "rules" to settings["keywordRules"],
        ), proof)
    }
    /**
     * Builds the rehearsal request from validated content, echoing the voice and reply-policy
     * proofs so they can be checked again.
     */
    fun request(content: SceneProtocolContent): Map<String, Any?> {
        val voiceAssignment = content.voiceAssignment
        val expectedVoices = voiceAssignment?.let { expectedVoice(it - "config") }
        val replyPolicy = content.replyPolicy
        val expectedReplyPolicy = replyPolicy?.let {
            // A saved reply policy is allowed only when replies are enabled.
            sceneRequire(content.replyEnabled, "scene_reply_policy_invalid")
            expectedReplyPolicy(it - "policy")
        }
        // The merge order matters: each later map overrides earlier keys, from the voice or
        // minimal base through report, rewrite, reply, policy, interaction, idle and question
        // settings.
        val settings = (
            if (voiceAssignment == null) minimalSettings() else voiceSettings(
                SceneProtocolModels.map(voiceAssignment["config"]),
                expectedVoices!!,
            )
        ) + mapOf(
            "scriptLoop" to content.scriptLoop,
            "reportIntervalSeconds" to reportSeconds(content.reportIntervalSeconds),
        ) + run {
            val config = content.reportConfig
            if (config == null) emptyMap<String, Any?>() else {
                // A report config must agree with the content's interval, so the two values cannot
                // diverge in the request.
                sceneRequire(
                    config.intervalSeconds == content.reportIntervalSeconds,
                    "scene_report_settings_invalid",
                )
                // settings() may return null, which counts as no extra keys.
                config.settings() ?: emptyMap<String, Any?>()
            }
        } + rewriteSettings(
            content.rewriteEnabled, content.rewriteStyle, content.maxAiRequests,
        ) + replySettings(
            content.replyEnabled, content.rewriteStyle, content.maxAiRequests,
        ) + (if (replyPolicy == null) emptyMap<String, Any?>()
        else policySettings(replyPolicy["policy"], expectedReplyPolicy!!)) +
            (content.interactionConfig?.settings() ?: emptyMap<String, Any?>()) +
            (content.idleConfig?.settings() ?: emptyMap<String, Any?>()) +
            (content.questionConfig?.settings(content.maxAiRequests)
                ?: emptyMap<String, Any?>())
        val account = content.account
        // For an authorized account, the review grant and authorization id are added after passing
        // the hash check again.
        return mapOf(
            "scriptId" to content.expected["scriptId"], "mode" to "rehearsal",
            "settings" to settings, "expectedContent" to content.expected,
        ) + (if (account?.authorizationId == null) emptyMap<String, Any?>() else mapOf(
            "reviewGrant" to SceneProtocolModels.hash(content.reviewGrant),
            "expectedAuthorizationId" to SceneProtocolModels.hash(account.authorizationId),
        )) + (if (expectedVoices == null) emptyMap<String, Any?>() else mapOf(
            "expectedVoiceAssignment" to expectedVoices
        )) + (if (expectedReplyPolicy == null) emptyMap<String, Any?>() else mapOf(
            "expectedReplyPolicy" to expectedReplyPolicy
        ))
    }
}
