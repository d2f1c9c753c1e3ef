/*
 * Sends a reviewed write at most once through the connection barrier. The identity and
 * authorization checks run before the permit is issued, inside the emit block, and again after the
 * permit is consumed. Any exception is swallowed, the permit is closed, and the result is always
 * UNKNOWN.
 */
package com.dorvinix.live

/// 通过连接屏障发送已审核的写入请求，结果始终为未知。
internal class LibraryWriteDispatch(private val barrier: ConnectionIdentityBarrier) {
    enum class Outcome { UNKNOWN }

    /**
     * 发送前检查原连接与授权；消耗许可、交给传输前会再次检查授权。
     * 正常返回和异常都只表示写入可能已发生。
     */
    fun emitOnce(
        ticket: ConnectionIdentityBarrier.Ticket,
        review: LibraryWriteReviewed,
        journal: LibraryWriteJournal,
        original: LibraryWriteLocalRecord,
        authorized: () -> Boolean = { true },
        sink: (ByteArray) -> Unit
    ): Outcome {
        // Declared outside try so the finally block can close a permit even when emit throws.
        var permit: LibraryWritePermit? = null
        try {
            creditRequire(
                review.originalTicket === ticket && barrier.current(ticket) && authorized(),
                "library_write_identity_changed"
            )
            // The permit's own check repeats the barrier and authorization test.
            permit = review.issuePermit(journal, original) { barrier.current(ticket) && authorized() }
            // Copied to a val because a captured var cannot be smart-cast to non-null inside the
            // lambda.
            val localPermit = permit
            barrier.emit(ticket) {
                creditRequire(authorized(), "library_human_approval_invalid")
                val request = localPermit.consume()
                try {
                    creditRequire(authorized(), "library_human_approval_invalid")
                    sink(request)
                } finally {
                    // Zeroes the request bytes even when sink throws.
                    request.fill(0)
                }
            }
        } catch (_: Exception) {
            // 失败同样只报告未知结果；许可在下方关闭，不可复用。
        } finally {
            permit?.close()
        }
        return Outcome.UNKNOWN
    }

    /// 借助同一连接屏障执行回执副作用。
    fun deliverVerifiedReceipt(
        ticket: ConnectionIdentityBarrier.Ticket,
        action: () -> Unit
    ): Boolean = barrier.deliver(ticket, action)
}
