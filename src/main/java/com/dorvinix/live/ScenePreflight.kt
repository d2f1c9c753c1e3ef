/*
 * Parses a scene preflight response from the server into a ready flag and an optional reason code,
 * and turns that result into user-facing text. parse first unwraps the response for the account.
 * It then demands the exact key set and checks every echoed identifier against the local record
 * and token. It also requires that paid work, platform verification and audience verification are
 * all reported as false. Any mismatch is rejected with scene_preflight_invalid, so only a response
 * that matches this session produces a ScenePreflight.
 */
package com.dorvinix.live

internal data class ScenePreflight(val ready: Boolean, val reason: String?) {
    val description: String
        get() = buildString {
            appendLine(
                if (ready) {
                    "本场语音与AI配置检查通过。"
                } else {
                    // Several reason codes share one message. Any code that is not listed falls to
                    // the else message, and so does a null reason when ready is false, which only
                    // happens if the object is built directly, because parse forbids it.
                    when (reason) {
                        "provider_timeout" ->
                            "云服务暂未完成核验，请检查服务连接后手动重试。"

                        "provider_rejected" ->
                            "云服务暂未完成核验，请检查服务连接后手动重试。"

                        "provider_busy" ->
                            "云服务暂未完成核验，请检查服务连接后手动重试。"

                        "voice_catalog_unavailable" ->
                            "供应商音色目录暂不可用，请恢复连接后重新检查。"

                        "voice_unavailable" ->
                            "本场有音色已失效，请重新选择主播或副播声音并创建新场次。"

                        "provider_not_configured" ->
                            "正式云语音尚未配置，请在服务端接入语音服务。"

                        "provider_unreachable" ->
                            "云服务暂未完成核验，请检查服务连接后手动重试。"

                        "tts_not_configured" ->
                            "正式云语音尚未配置，请在服务端接入语音服务。"

                        "llm_not_configured" ->
                            "本场开启了AI功能，请先在服务端配置大模型。"

                        "scene_voice_assignment_presenter_required" ->
                            "本场未配置主播声音，请保存音色配置并在新场次中应用。"

                        "scene_playback_not_startable" ->
                            "本场已经结束，请创建新场次。"

                        else ->
                            "本场暂不满足播报条件，请核对场次配置与服务版本。"
                    }
                },
            )
            // This second sentence is appended every time, whatever ready is.
            append("本次未生成语音或调用大模型；音质、平台连接和观众收声仍需试听与实播核验。")
        }

    internal companion object {
        fun parse(
            response: Map<String, Any?>,
            account: SceneProtocolAccount,
            record: SceneProtocolRecord,
            token: String,
        ): ScenePreflight {
            val map = SceneProtocolModels.unwrap(response, account)
            // The key sets must be equal, so both a missing field and an extra field fail. A key
            // whose value is null still counts as present.
            sceneRequire(
                map.keys ==
                    setOf(
                        "scenePreflightContractVersion",
                        "creationRequestId",
                        "scopeId",
                        "creationRequestHash",
                        "sessionId",
                        "token",
                        "ready",
                        "reason",
                        "paidWork",
                        "platformVerified",
                        "audienceVerified",
                    ),
                "scene_preflight_invalid",
            )
            // If record.receipt is null, sessionId in the map must also be null to match. The
            // three flags are compared with ==, so a string "false" fails where the Boolean false
            // passes.
            sceneRequire(
                InstanceLiveCheckProjection.exact(map["scenePreflightContractVersion"], 1L) &&
                    map["creationRequestId"] == record.requestId &&
                    map["scopeId"] == record.binding.scopeId &&
                    map["creationRequestHash"] == record.expectedServerHash &&
                    map["sessionId"] == record.receipt?.sessionId &&
                    map["token"] == token &&
                    map["paidWork"] == false &&
                    map["platformVerified"] == false &&
                    map["audienceVerified"] == false,
                "scene_preflight_invalid",
            )
            // A ready value that is null or not a Boolean throws here directly instead of going
            // through sceneRequire.
            val ready = map["ready"] as? Boolean ?: throw SceneProtocolException("scene_preflight_invalid")
            val reason = map["reason"]
            // For example, ready=true requires reason to be null. ready=false requires a string
            // such as provider_busy made of 1 to 200 lowercase letters or underscores, so
            // Provider-Busy fails.
            sceneRequire(
                if (ready) reason == null else reason is String && reason.matches(Regex("[a-z_]{1,200}")),
                "scene_preflight_invalid",
            )
            // After the check above, this cast gives null exactly when ready is true.
            return ScenePreflight(ready, reason as? String)
        }
    }
}
