/*
 * Phrase-service HTTP failure that keeps the status code and raw response body.
 */
package com.dorvinix.live

import org.json.JSONObject

internal class FillerHttpException(
    val code: Int,
    val responseBody: String?
) : Exception("短语服务请求失败（HTTP $code）。") {
    /**
     * Yields error.code when it is 1 to 80 lowercase letters or underscores, and null otherwise,
     * including when the JSON cannot be parsed.
     */
    fun errorCode(): String? = try {
        JSONObject(responseBody.orEmpty()).optJSONObject("error")?.optString("code")
            ?.takeIf { it.matches(Regex("[a-z_]{1,80}")) }
    } catch (_: Throwable) { null }
}
