/*
 * Describes one popup request and builds a user-facing status label for it.
 */
package com.dorvinix.live

data class PopupAttempt(
    val id: String, val status: String, val mode: String, val reason: String?,
    val productId: String, val sessionId: String
) {
    /**
     * Fixture mode adds a prefix, and any status not listed falls through to the final message.
     */
    val label: String get() = buildString {
        if (mode == "fixture") append("测试记录：")
        append(when (status) {
            "in_flight" -> "请求处理中，结果尚未确认"
            "platform_confirmed" -> if (mode == "fixture") "已核验测试回执，非正式平台弹窗" else "已核验平台回执，观众可见性未验证"
            "unknown" -> "结果未知，请核对原编号"
            else -> "未发送"
        })
    }
}
