/*
 * Connects the JSON settings and server responses to LikeQuestionPolicy. JSON objects become maps
 * with JSON null mapped to Kotlin null, so the policy rejects explicit nulls. Options are stored
 * under likeQuestions.
 */
package com.dorvinix.live

import org.json.JSONObject

internal object LikeQuestionSettings {
    private fun values(value: JSONObject): Map<String, Any?> =
        value.keys().asSequence().associateWith { key ->
            value.opt(key).takeUnless { it == JSONObject.NULL }
        }

    fun defaults(settings: JSONObject): JSONObject {
        // Mutates and returns the same object, and leaves an existing value as it is, even an
        // invalid one.
        if (!settings.has("likeQuestions")) put(settings, LikeQuestionOptions())
        return settings
    }

    fun read(settings: JSONObject): LikeQuestionOptions {
        if (!settings.has("likeQuestions")) return LikeQuestionOptions()
        // A present value that is not an object throws, while an absent key yields the defaults.
        val value = settings.opt("likeQuestions") as? JSONObject
            ?: throw IllegalArgumentException("主动提问配置无法读取，请重新核对。")
        return LikeQuestionPolicy.read(values(value))
    }

    fun put(settings: JSONObject, options: LikeQuestionOptions) {
        // Validation runs before writing, so invalid options throw and leave settings unchanged.
        val guarded = LikeQuestionPolicy.read(mapOf(
            "enabled" to options.enabled,
            "minIntervalSeconds" to options.minIntervalSeconds,
            "maxPerHour" to options.maxPerHour,
        ))
        settings.put("likeQuestions", JSONObject()
            .put("enabled", guarded.enabled)
            .put("minIntervalSeconds", guarded.minIntervalSeconds)
            .put("maxPerHour", guarded.maxPerHour))
    }

    fun requireCreation(settings: JSONObject, facts: String, capabilities: JSONObject) {
        // A Long outside Int range, or any other type, becomes null and so fails the version
        // check.
        val version = when (val value = capabilities.opt("contractVersion")) {
            is Int -> value
            is Long -> value.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt()
            else -> null
        }
        LikeQuestionPolicy.requireCreation(
            read(settings), settings.opt("like") == true, facts,
            capabilities.optJSONObject("services")?.optJSONObject("llm")?.opt("configured") == true,
            version,
        )
    }

    /**
     * Any read failure is shown as the pending-check label instead of propagating.
     */
    fun summary(value: JSONObject): String = runCatching {
        LikeQuestionPolicy.settingsLabel(read(value))
    }.getOrDefault("主动提问设置待核对")

    fun readSummary(response: JSONObject): LikeQuestionSummary? {
        // Null means the response has no summary; a present non-object value throws.
        if (!response.has("likeQuestions")) return null
        val value = response.opt("likeQuestions") as? JSONObject
            ?: throw IllegalArgumentException("主动提问摘要无法读取，请刷新核对。")
        return LikeQuestionPolicy.readSummary(values(value))
    }
}
