package com.dorvinix.live

/**
 * Two copies of one attempt match only if every field except status, reason and proofId is equal.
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
     * Any status other than these three, including unrecognised ones, reads as not sent; fixture
     * deliveries are never labelled as verified.
     */
    val label: String
        get() = when (status) {
            "delivered" -> if (mode == "fixture") "测试夹具回执（非正式送达）" else "已核验平台回执"
            "in_flight" -> "尝试处理中，尚未确认"
            "unknown" -> "结果未知，需核对原编号"
            else -> "未发送"
        }

    // 仅比较原始命令键，不比较状态、原因和证明编号。
    fun matchesOriginal(a: TextControlAttempt) =
        id == a.id && planId == a.planId && sessionId == a.sessionId &&
            text == a.text && mode == a.mode && generation == a.generation &&
            contentRevision == a.contentRevision && platform == a.platform &&
            roomId == a.roomId && connectionEpoch == a.connectionEpoch &&
            textHash == a.textHash && dispatchedAt == a.dispatchedAt
}
