/*
 * Checks the interval used by timed voice rotation, both in a stored JSON settings object and in
 * text typed by a user. read passes the JSON fields to validate, apply runs parseInput before
 * writing, requireService pairs read with a protocol version check, and wire copies the object
 * with the interval rewritten. Any other rotation value throws, and non-timed rotation yields
 * null.
 */
package com.dorvinix.live

import org.json.JSONObject

object TimedVoicePolicy {
    const val contract = 15
    const val defaultSeconds = 600

    fun validate(rotation: String, raw: Any?, provided: Boolean): Int? {
        require(rotation in setOf("sequential", "random", "timed")) { "请选择可用的音色轮换方式。" }
        if (rotation != "timed") return null
        // An absent key falls back to 600; a present key whose value is not an Int or an in-range
        // Long, such as 90.0, ends up null and fails below.
        val value = if (provided) raw else defaultSeconds
        val seconds: Int? = value?.let {
            when (it) {
                is Int -> it
                is Long -> it.takeIf { number ->
                    number in Int.MIN_VALUE..Int.MAX_VALUE
                }?.toInt()
                else -> null
            }
        }
        require(seconds != null && seconds in 60..3600) {
            "定时轮换间隔须为 60–3600 秒的整数。"
        }
        return seconds
    }
    fun read(value: JSONObject): Int? = validate(
        value.optString("voiceRotation", "sequential"),
        value.opt("voiceRotateSeconds"),
        value.has("voiceRotateSeconds")
    )

    fun parseInput(rotation: String, secondsText: String): Int? {
        require(rotation in setOf("sequential", "random", "timed")) { "请选择可用的音色轮换方式。" }
        if (rotation != "timed") return null
        // Only one to four ASCII digits pass, so "0090" gives 90 while " 90" or "+90" fail.
        val seconds = secondsText.takeIf {
            it.matches(Regex("[0-9]{1,4}"))
        }?.toIntOrNull()
        require(seconds != null && seconds in 60..3600) {
            "定时轮换间隔须为 60–3600 秒的整数。"
        }
        return seconds
    }

    fun apply(value: JSONObject, rotation: String, secondsText: String) {
        // Parsing runs first, so bad input throws before the object is changed.
        val seconds = parseInput(rotation, secondsText)
        value.put("voiceRotation", rotation)
        if (seconds == null) value.remove("voiceRotateSeconds") else value.put("voiceRotateSeconds", seconds)
    }

    fun requireVersion(seconds: Int?, version: Any?) {
        if (seconds == null) return
        val registered = when (version) {
            is Int -> version
            is Long -> version.takeIf { it in 0..Int.MAX_VALUE }?.toInt()

            else -> null
        }
        // Any version below 15, or one that is not an Int or Long, fails.
        require(registered != null && registered >= contract) {
            "定时音色轮换需要协议 15 或更新的麒麟服务。"
        }
    }
    fun requireService(value: JSONObject, version: Any?) {
        requireVersion(read(value), version)
    }
    /**
     * The string round trip leaves the caller's object untouched, and a timed object without the
     * key gets 600 written.
     */
    fun wire(value: JSONObject): JSONObject = JSONObject(value.toString()).apply {
        val seconds = read(this)
        if (seconds == null) remove("voiceRotateSeconds") else put("voiceRotateSeconds", seconds)
    }
}
