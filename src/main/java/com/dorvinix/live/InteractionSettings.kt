/*
 * Reads and writes interaction options stored in a settings JSON object. read fills missing keys
 * with defaults on a copy and passes every value as a string to InteractionPolicy.validate, so
 * stored settings get the same range checks as form input. put writes options back in the same key
 * layout. summary renders a two-line text and returns a fixed message if reading fails.
 */
package com.dorvinix.live

import org.json.JSONObject

/** Adapters between JSON settings and interaction options. */
object InteractionSettings {
    /**
     * Mutates and returns the given object, and only absent keys are filled, so a stored
     * out-of-range value stays and is rejected later by validate. If "participation" is missing or
     * not an object, optJSONObject gives null and a fresh defaulted object replaces it.
     */
    fun defaults(value: JSONObject): JSONObject = value.apply {
        if (!has("replyMergeWindowSeconds")) put("replyMergeWindowSeconds", 0)
        if (!has("fansClub")) put("fansClub", false)
        val participation = (optJSONObject("participation") ?: JSONObject()).apply {
            if (!has("enabled")) put("enabled", false)
            if (!has("keyword")) put("keyword", "1")
            if (!has("windowSeconds")) put("windowSeconds", 60)
            if (!has("threshold")) put("threshold", 3)
        }
        put("participation", participation)
    }

    fun read(value: JSONObject): InteractionOptions {
        // Work on a copy so defaulted values are not written back into the caller's object.
        val defaulted = defaults(copyJson(value))
        // Cannot fail here, because defaults has just put an object under "participation".
        val participation = defaulted.getJSONObject("participation")
        // optString turns stored numbers into text that is parsed again, so 60 becomes "60" and
        // passes, while 60.5 becomes "60.5", fails toIntOrNull and throws.
        return InteractionPolicy.validate(
            defaulted.optString("replyMergeWindowSeconds"),
            defaulted.optBoolean("fansClub"),
            participation.optBoolean("enabled"),
            participation.optString("keyword"),
            participation.optString("windowSeconds"),
            participation.optString("threshold"),
        )
    }

    /**
     * The participation object is rebuilt rather than merged, so any extra keys under it are
     * dropped, while other top-level keys are kept.
     */
    fun put(value: JSONObject, options: InteractionOptions) {
        value.put("replyMergeWindowSeconds", options.mergeSeconds)
            .put("fansClub", options.fansClub)
        value.put(
            "participation",
            JSONObject()
                .put("enabled", options.participation.enabled)
                .put("keyword", options.participation.keyword)
                .put("windowSeconds", options.participation.windowSeconds)
                .put("threshold", options.participation.threshold),
        )
    }

    fun summary(value: JSONObject): String {
        // Any exception from read, such as a range failure, is caught here, so a bad stored
        // setting yields the fixed message instead of propagating.
        return runCatching {
            val options = read(value)
            val merge = if (options.mergeSeconds == 0) "关闭" else "${options.mergeSeconds} 秒"
            val fans = if (options.fansClub) "开启" else "关闭"
            val participation = if (options.participation.enabled) {
                "演练参与：关键词“${options.participation.keyword}” · " +
                    "${options.participation.windowSeconds} 秒 · ${options.participation.threshold} 人门槛"
            } else {
                "演练参与统计关闭"
            }
            "确定性回答合并：$merge · 粉丝团感谢$fans\n$participation"
        }.getOrDefault("互动配置无法解析，请重新核对。")
    }
}
