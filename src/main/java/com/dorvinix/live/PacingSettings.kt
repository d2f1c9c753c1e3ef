/*
 * Converts between the "pacing" object in a settings JSONObject and PacingOptions, and reads the
 * pending "playbackWait" from a session state object. read fills missing keys through defaults,
 * checks JSON types here and leaves numeric ranges to PacingPolicy.validate. wait checks types and
 * revisions here and leaves its other rules to PacingPolicy.validateWait. summary turns any
 * failure into fallback text.
 */
package com.dorvinix.live

import org.json.JSONObject

internal object PacingSettings {
    /**
     * Changes and returns the given object, adding only keys that are missing; a "pacing" value
     * that is not an object is left as it is.
     */
    fun defaults(settings: JSONObject): JSONObject {
        if (!settings.has("pacing")) settings.put("pacing", JSONObject())
        settings.optJSONObject("pacing")?.let { pacing ->
            if (!pacing.has("enabled")) pacing.put("enabled", false)
            if (!pacing.has("basePauseMs")) pacing.put("basePauseMs", 400)
            if (!pacing.has("variationMs")) pacing.put("variationMs", 80)
        }
        return settings
    }

    fun read(settings: JSONObject): PacingOptions {
        val pacing = defaults(settings.copyJson()).optJSONObject("pacing")
            ?: throw IllegalArgumentException("段间停顿设置格式无效。")
        val enabled = pacing.opt("enabled")
        require(enabled is Boolean) { "段间停顿开关格式无效。" }
        // When fillers is present it must be an object; the result of
        // FillerPreparationModels.options is discarded, so only an exception from that call
        // affects read.
        if (pacing.has("fillers")) {
            val fillers = pacing.optJSONObject("fillers")
                ?: throw IllegalArgumentException("过渡短语设置格式无效。")
            FillerPreparationModels.options(fillers)
        }
        val base = pacing.opt("basePauseMs")
        val jitter = pacing.opt("variationMs")
        // Rejects doubles such as 400.0; a Long too large for Int passes this check but fails
        // toIntOrNull inside validate.
        require((base is Int || base is Long) && (jitter is Int || jitter is Long)) {
            "段间停顿时间须为整数。"
        }
        return PacingPolicy.validate(enabled, base.toString(), jitter.toString())
    }

    // Keeps any other keys already stored under "pacing".
    fun put(settings: JSONObject, options: PacingOptions) {
        // A missing or non-object "pacing" is replaced by a new object that holds only the three
        // keys.
        settings.put(
            "pacing",
            settings.optJSONObject("pacing")?.copyJson()
                ?.put("enabled", options.enabled)
                ?.put("basePauseMs", options.basePauseMs)
                ?.put("variationMs", options.variationMs)
                ?: JSONObject()
                    .put("enabled", options.enabled)
                    .put("basePauseMs", options.basePauseMs)
                    .put("variationMs", options.variationMs)
        )
    }

    /**
     * An explicit JSON null counts as no wait.
     */
    fun hasWait(state: JSONObject): Boolean = state.has("playbackWait") && !state.isNull("playbackWait")

    fun wait(state: JSONObject): PacingWait? {
        if (!hasWait(state)) return null
        val value = state.optJSONObject("playbackWait")
            ?: throw IllegalArgumentException("段间等待状态格式无效。")
        // Accepts only integral JSON numbers.
        fun integer(key: String): Long {
            val item = value.opt(key)
            require(item is Int || item is Long) { "段间等待状态格式无效。" }
            return (item as Number).toLong()
        }
        val duration = integer("durationMs")
        val remaining = integer("remainingMs")
        // Both values are bounded here, so the toInt calls below cannot overflow.
        require(duration in 0..2_400 && remaining in 0..2_400) { "段间等待时间无效。" }
        val id = value.optString("id")
        val reason = value.optString("reason")
        require(value.opt("id") is String && value.opt("reason") is String && value.opt("fromCueId") is String) {
            "段间等待标识无效。"
        }
        val fromCueId = value.optString("fromCueId")
        require(fromCueId.isNotBlank()) { "段间等待标识无效。" }
        // Revisions missing from state default to 1, so a wait that carries revision 1 matches a
        // state without them.
        require(
            integer("contentRevision") == state.optLong("contentRevision", 1) &&
                integer("settingsRevision") == state.optLong("pacingRevision", 1)
        ) { "段间等待版本与当前场次不一致。" }
        PacingPolicy.validateWait(
            id,
            reason,
            integer("generation"),
            duration.toInt(),
            remaining.toInt(),
            integer("contentRevision"),
            integer("settingsRevision"),
            state.optJSONObject("currentCue") != null,
            state.optString("status"),
        )
        return PacingWait(id, remaining.toInt())
    }

    fun summary(settings: JSONObject): String {
        // Any failure from read produces the fixed fallback text instead of an exception.
        return runCatching { PacingPolicy.summary(read(settings)) }.getOrDefault("段间停顿设置待核对")
    }
}
