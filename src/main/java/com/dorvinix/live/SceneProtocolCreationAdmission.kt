/*
 * Gates creation of rehearsal scenes. enabled reports whether loaded content and its account allow
 * creation. requireAccount checks an account and returns its authorization id. requireRequest
 * validates a creation request against that id. Failed checks go through sceneRequire with a code
 * string, and notice holds a fixed message string.
 */
package com.dorvinix.live

internal object SceneProtocolCreationAdmission {
    const val notice =
        "审核本客户的话术与商品后，可创建演练场次。启动演练后，可单独生成并播放本段语音。创建或确认结果不明时，按原编号查询。平台开播需另行操作。"
    /**
     * Exactly 64 lowercase hex characters; matches() needs the whole string to fit, so uppercase
     * or shorter values fail.
     */
    private val hash = Regex("[a-f0-9]{64}")

    /**
     * True only when content and its account exist, the role is owner or operator, the
     * authorization id and review grant are both 64-char hex, and the binding's tenant and tenant
     * instance equal the account's; null content gives false.
     */
    fun enabled(content: SceneProtocolContent? = null): Boolean {
        val account = content?.account
        return content != null && account != null && account.role in setOf("owner", "operator") &&
            account.authorizationId?.matches(hash) == true &&
            content.reviewGrant?.matches(hash) == true &&
            content.binding.tenantId == account.tenantId &&
            content.binding.tenantInstanceId == account.tenantInstanceId
    }

    fun requireAccount(account: SceneProtocolAccount?): String {
        // A null account makes allowed false, since its role is then null and not in the set.
        val allowed = account?.role in setOf("owner", "operator") &&
            account?.authorizationId?.matches(hash) == true
        sceneRequire(allowed, "scene_protocol_authority_required")
        // The return value is dropped, so only the call's own checks matter here.
        SceneProtocolModels.id(account!!.tenantInstanceId)
        return account.authorizationId!!
    }

    @Suppress("NestedBlockDepth")
    fun requireRequest(request: Map<String, Any?>, authorizationId: String) {
        val assignmentKey = "expectedVoiceAssignment"
        val replyKey = "expectedReplyPolicy"
        val hasAssignment = request.containsKey(assignmentKey)
        val hasReply = request.containsKey(replyKey)
        // The key set must equal the six fixed keys plus each optional expected key exactly when
        // present, so an extra or missing key fails. For example, the six keys plus
        // expectedReplyPolicy pass, but adding any unknown key does not. Mode must be rehearsal,
        // and expectedAuthorizationId must equal the caller's id.
        val ok = authorizationId.matches(hash) &&
            request.keys ==
            setOf("scriptId", "mode", "settings", "expectedContent", "reviewGrant", "expectedAuthorizationId") +
            (if (hasAssignment) setOf(assignmentKey) else emptySet()) +
            (if (hasReply) setOf(replyKey) else emptySet()) &&
            request["mode"] == "rehearsal" &&
            request["expectedAuthorizationId"] == authorizationId &&
            request["reviewGrant"] is String && (request["reviewGrant"] as String).matches(hash)
        sceneRequire(ok, "scene_protocol_authority_required")
        // Checks expectedContent against scriptId; the result is not kept.
        SceneProtocolContentModels.expected(SceneProtocolModels.map(request["expectedContent"]), SceneProtocolModels.id(request["scriptId"]))
        val raw = SceneProtocolModels.map(request["settings"])
        // scriptLoop must be an actual Boolean; a string such as "true" is rejected.
        sceneRequire(raw["scriptLoop"] is Boolean, "scene_protocol_request_unsupported")
        // Rebuild the settings from their supported parts; the request must carry exactly these.
        val minimal = if (hasAssignment) {
            SceneProtocolContentModels.voiceSettings(
                mapOf("voiceId" to raw["voiceId"], "cohost" to raw["cohost"]),
                SceneProtocolModels.map(request["expectedVoiceAssignment"]),
            )
        } else {
            SceneProtocolContentModels.minimalSettings()
        }
            .plus(
                mapOf(
                    "scriptLoop" to raw["scriptLoop"],
                    "reportIntervalSeconds" to SceneProtocolContentModels.reportSeconds(raw["reportIntervalSeconds"]),
                ),
            )
            .plus(SceneReportConfig.requestExtras(raw))
            .plus(SceneProtocolContentModels.rewriteSettings(raw))
            .plus(SceneProtocolContentModels.replySettings(raw, if (hasReply) SceneProtocolModels.map(request[replyKey]) else null))
            .let { value ->
                value.plus(SceneInteractionConfig.from(raw)?.settings() ?: emptyMap())
            }
            .let { value -> value.plus(SceneIdleConfig.from(raw)?.settings() ?: emptyMap<String, Any?>()) }
            .let { value ->
                val questions = SceneQuestionConfig.from(raw)?.settings((raw["maxAiRequests"] as Number).toInt()) ?: emptyMap<String, Any?>()
                value.plus(questions)
            }
        // Compares canonical encodings, so the submitted settings must hold exactly the rebuilt
        // keys and values. Any unsupported or differently normalized field makes the two encodings
        // differ.
        sceneRequire(SceneProtocolCanonical.encode(request["settings"]) == SceneProtocolCanonical.encode(minimal), "scene_protocol_request_unsupported")
    }
}
