/*
 * Wraps a failed clone-service HTTP status and raw body, and extracts an error code from the body
 * on request.
 */
package com.dorvinix.live

import org.json.JSONObject

internal class VoiceCloneHttpException(
    val status: Int,
    private val body: String?,
) : Exception("音色服务请求失败（HTTP $status）。") {
    /**
     * Yields null when the body is not JSON, lacks `error.code`, or the code fails the lowercase
     * pattern. For example, "Bad-Code" yields null.
     */
    fun code(): String? = runCatching {
        JSONObject(body.orEmpty()).optJSONObject("error")
            ?.optString("code")
            ?.takeIf { Regex("[a-z][a-z0-9_]{0,79}").matches(it) }
    }.getOrNull()
}
