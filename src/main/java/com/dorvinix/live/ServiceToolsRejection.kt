/*
 * Classifies a rejected text-control request, returning true only for a first enable or resume
 * attempt refused as not connected.
 */
package com.dorvinix.live

object ServiceToolsRejection {
    fun mayClearNewControl(
        retryingOriginal: Boolean,
        action: String,
        status: Int,
        jsonResponse: Boolean,
        body: Map<String, Any?>,
    ): Boolean = !retryingOriginal && action in setOf("enable", "resume") && status == 409 && jsonResponse && runCatching {
        // Any shape mismatch throws inside runCatching and yields false.
        ServiceToolsModels.keys(body, "error")
        val error = ServiceToolsModels.map(body["error"])
        ServiceToolsModels.keys(error, "code", "message")
        error["code"] == "text_control_not_connected" && error["message"] == "text_control_not_connected"
    }.getOrDefault(false)
}
