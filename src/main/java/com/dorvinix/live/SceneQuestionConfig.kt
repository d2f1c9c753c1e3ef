/*
 * Holds the like-triggered AI question limits and moves them to and from the server settings map.
 * from reads a settings map and returns null when like questions are absent or disabled. Otherwise
 * it applies strict shape and range checks. settings writes the limits back together with an AI
 * request cap.
 */
package com.dorvinix.live

data class SceneQuestionConfig(val minIntervalSeconds: Int = 120, val maxPerHour: Int = 6) {
    /**
     * Interval is 60 to 1800 seconds and hourly count is 1 to 20; the defaults of 120 and 6 pass.
     */
    fun validate() = sceneRequire(minIntervalSeconds in 60..1800 && maxPerHour in 1..20, "scene_question_settings_invalid")
    fun settings(limit: Int): Map<String, Any> {
        validate(); sceneRequire(limit in 1..10000, "scene_question_settings_invalid")
        return mapOf("likeQuestions" to mapOf("enabled" to true, "minIntervalSeconds" to minIntervalSeconds,
            "maxPerHour" to maxPerHour), "maxAiRequests" to limit)
    }
    /**
     * User-facing summary text that shows the two configured limits.
     */
    val description: String
        get() = "点赞后AI提问：间隔至少${minIntervalSeconds}秒，每小时最多${maxPerHour}次，整场最多20次。" +
            "与改写、回复共用模型额度；失败回退原点赞感谢。"
    companion object {
        /**
         * Outcome codes for a question attempt.
         */
        val reasons = setOf("reserved", "generated", "provider_failed", "invalid_output", "cooldown",
            "hour_limit", "session_limit", "ai_request_limit", "expired", "clock_regressed", "original_unknown")
        /**
         * Only the integral version 1 (Int or Long) counts as supported.
         */
        fun capability(m: Map<String, Any?>) = sceneRequire(m["sceneQuestionContractVersion"] == 1 || m["sceneQuestionContractVersion"] == 1L, "scene_question_upgrade_required")
        fun from(s: Map<String, Any?>): SceneQuestionConfig? {
            // Accepts only integral values in 1..10000
            fun number(o: Any?): Int {
                // Values like 5.0 or "5" fail, because only Int and Long pass.
                sceneRequire((o is Int || o is Long) && (o as Number).toLong() in 1L..10000L, "scene_question_settings_invalid")
                return (o as Number).toInt()
            }
            val q = s["likeQuestions"]?.let { SceneProtocolModels.map(it) } ?: return null
            // An explicitly disabled block returns null before the key check, so extra keys in it
            // are ignored.
            if (q["enabled"] == false) return null
            sceneRequire(s["interactionAtBoundary"] == true && s["like"] == true && q.keys == setOf("enabled", "minIntervalSeconds", "maxPerHour") &&
                q["enabled"] == true, "scene_question_settings_invalid")
            // maxAiRequests is range-checked here but not stored.
            number(s["maxAiRequests"])
            // validate narrows the range further, so minIntervalSeconds 30 passes number but is
            // rejected here.
            return SceneQuestionConfig(number(q["minIntervalSeconds"]), number(q["maxPerHour"])).also { it.validate() }
        }
    }
}
