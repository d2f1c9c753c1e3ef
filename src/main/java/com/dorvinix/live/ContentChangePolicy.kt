/*
 * Validates a script or product switch against the session's status, platform and scenario, and
 * builds a ContentSelection from it. A separate check tells whether an asynchronous result still
 * matches the current session, content revision and epoch.
 */
package com.dorvinix.live

internal object ContentChangePolicy {
    fun selection(
        status: String,
        sessionPlatform: String, sessionScenario: String,
        targetPlatform: String, targetScenario: String,
        scriptId: String, scriptRevision: Int,
        productId: String?, productRevision: Int?,
        expectedContentRevision: Int,
    ): ContentSelection {
        require(status == "ready" || status == "paused") {
            "请先暂停本场，再切换商品或讲稿。已结束的场次请重新创建。"
        }
        require(sessionPlatform == targetPlatform && sessionScenario == targetScenario) {
            "本场仅能切换同平台、同场景的讲稿；其他方案请新建场次。"
        }
        require(
            scriptId.isNotBlank() && scriptRevision > 0 && expectedContentRevision > 0,
        ) { "资料版本不完整，请刷新后重新选择。" }
        // A linked product needs a positive revision, and a missing revision counts as 0, so it
        // fails.
        require(productId.isNullOrBlank() || (productRevision ?: 0) > 0) {
            "关联商品版本未读取，请刷新资料后再切换。"
        }
        return ContentSelection(
            scriptId, scriptRevision,
            productRevision.takeUnless { productId.isNullOrBlank() },
            expectedContentRevision,
        )
    }

    fun resultBelongs(
        targetSession: String, currentSession: String,
        expectedContentRevision: Int, currentContentRevision: Int,
        requestEpoch: Long, currentEpoch: Long,
    ): Boolean = targetSession == currentSession &&
        expectedContentRevision == currentContentRevision &&
        requestEpoch == currentEpoch
}
