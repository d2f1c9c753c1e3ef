/*
 * Turns an accepted comment into display text: a source label, the question, then an outcome line
 * chosen by status and, for queued comments, by whether it came from a page.
 */
package com.dorvinix.live

data class SceneCommentResult(
    val original: SceneCommentOriginal,
    val status: String,
) {
    val display: String
        get() {
            val source = if (original.isPage) "网页观察评论：" else "演练评论："
            val question = original.body["question"]
            val outcome = when (status) {
                "queued" -> if (original.isPage) {
                    "已进入待处理队列；页面观察不证明平台账号或本场归属。"
                } else {
                    "已进入待处理队列，当前段落播完后处理；不是平台弹幕。"
                }
                "processed" -> "已按场次规则处理。可能因冷却、过期或过滤未生成回复。"
                else -> "场次已结束，未处理的评论不会自动播报。"
            }
            return "$source$question\n$outcome"
        }
}
