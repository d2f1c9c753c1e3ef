/*
 * Carries the HTTP status, an optional error body and a JSON-response flag, with the status
 * included in the message.
 */
package com.dorvinix.live

class ServiceToolsHttpException(
    val status: Int,
    val errorBody: String?,
    val jsonResponse: Boolean = false
) : Exception("服务工具请求失败（HTTP $status），请核对原任务。")
