/*
 * Failure for a non-2xx bundle response, carrying the HTTP status and an optional server code.
 */
package com.dorvinix.live

internal class AudioBundleHttpException(
    val status: Int,
    val errorCode: String?,
) : Exception("多音色请求失败（HTTP $status），请核对原任务。")
