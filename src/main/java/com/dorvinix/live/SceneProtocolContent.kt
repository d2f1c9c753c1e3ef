/*
 * Immutable set of account, binding, script, product and feature settings for a scene. Optional
 * features default to off, with a rewrite style and a cap of 200 AI requests.
 */
package com.dorvinix.live

data class SceneProtocolContent(
    val account: SceneProtocolAccount?,
    val binding: SceneProtocolBinding,
    val script: Map<String, Any?>,
    val product: Map<String, Any?>?,
    val expected: Map<String, Any?>,
    val reviewGrant: String? = null,
    val voiceAssignment: Map<String, Any?>? = null,
    val scriptLoop: Boolean = false,
    val reportIntervalSeconds: Int = 0,
    val rewriteEnabled: Boolean = false,
    val rewriteStyle: String = "自然口语，保留已确认事实。",
    val maxAiRequests: Int = 200,
    val replyEnabled: Boolean = false,
    val replyPolicy: Map<String, Any?>? = null,
    val interactionConfig: SceneInteractionConfig? = null,
    val idleConfig: SceneIdleConfig? = null,
    val questionConfig: SceneQuestionConfig? = null,
    val reportConfig: SceneReportConfig? = null,
) {
    /**
     * Precedence decides the version: a voice assignment gives 4 even with an authorization id. An
     * account authorization id alone gives 3, and anything else gives 1.
     */
    val contractVersion get() = when { voiceAssignment != null -> 4; account?.authorizationId != null -> 3; else -> 1 }
}
