/*
 * Holds one text-control send attempt: the original command keys plus the outcome fields, a
 * display label, and a check that compares only the command keys.
 */
package com.dorvinix.live

/**
 * Generated equality also compares status, reason and proofId, unlike matchesOriginal.
 */
data class TextControlAttempt(
    val id: String,
    val planId: String,
    val sessionId: String,
    val text: String,
    val status: String,
    val mode: String,
    val reason: String?,
    val proofId: String?,
    val generation: String,
    val contentRevision: Long,
    val platform: String,
    val roomId: String,
    val connectionEpoch: String,
    val textHash: String,
    val dispatchedAt: Long
) {
    /**
     * A delivered attempt in fixture mode is labelled apart from a verified platform receipt; any
     * unlisted status reads as not sent.
     */
    val label: String
        get() = when (status) {
            "delivered" -> if (mode == "fixture") "测试夹具回执（非正式送达）" else "已核验平台回执"
            "in_flight" -> "尝试处理中，尚未确认"
            "unknown" -> "结果未知，需核对原编号"
            else -> "未发送"
        }

    // 仅比较原始命令键，不比较状态、原因和证明编号。
    fun matchesOriginal(other: TextControlAttempt) =
        id == other.id && planId == other.planId && sessionId == other.sessionId &&
            text == other.text && mode == other.mode && generation == other.generation &&
            contentRevision == other.contentRevision && platform == other.platform &&
            roomId == other.roomId && connectionEpoch == other.connectionEpoch &&
            textHash == other.textHash && dispatchedAt == other.dispatchedAt
}
