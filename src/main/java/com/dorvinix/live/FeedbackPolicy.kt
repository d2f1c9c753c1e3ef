/*
 * Turns a failed call's throwable into an error FeedbackState: the message is picked by exception
 * type or HTTP status. A mutation whose outcome is unknown gets a separate title and a warning
 * against resubmitting.
 */
package com.dorvinix.live

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

object FeedbackPolicy {
    fun failure(error: Throwable, mutation: Boolean = false): FeedbackState {
        val http = error as? ApiException
        val status = http?.code
        // Branch order matters: network exception types win over status codes. For 409, 413 and
        // 503 the ApiException's own message is used, with fixed text only when it is null.
        val message = when {
            error is SocketTimeoutException -> "服务响应超时。请检查网络和服务状态后重试。"
            error is ConnectException || error is UnknownHostException || error is NoRouteToHostException ->
                "暂时无法连接服务。请检查网络与服务地址，已有本机资料仍保留。"
            error is SSLException -> "无法验证服务的安全连接。请检查服务证书与 HTTPS 地址。"
            status == 401 || status == 403 -> "访问授权无效或不足。请在连接与设备中核对本服务的访问令牌。"
            status == 409 -> http?.message ?: "资料或场次状态已改变，请重新读取后核对。"
            status == 413 -> http?.message ?: "本次资料超过本机读取上限，已有资料仍保留。"
            status == 429 -> "请求过于频繁，请稍后再试。"
            status == 503 -> http?.message ?: "所需服务尚未配置或暂不可用，请完成配置后再试。"
            status != null && status >= 500 -> "服务暂时无法完成请求，请稍后重试。"
            error is IOException -> "连接在传输时中断，请检查网络后重试。"
            error is IllegalArgumentException || http != null -> error.message ?: "请检查输入和操作条件。"
            else -> "本次操作未完成，请重新读取状态后核对。"
        }
        // This applies only to mutations with no status (for example a timeout, but not an
        // IllegalArgumentException) or a status of 500 or more. A 409 or 403 counts as a definite
        // failure.
        val ambiguous = mutation && (
            (status == null && error !is IllegalArgumentException) || (status != null && status >= 500)
        )
        return FeedbackState(
            phase = FeedbackPhase.ERROR,
            title = if (ambiguous) "操作结果尚未确认" else "未能完成",
            message = message + if (ambiguous) " 写入可能已到达服务，请先刷新记录核对，避免重复提交。" else "",
        )
    }
}
