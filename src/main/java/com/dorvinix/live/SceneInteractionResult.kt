/*
 * Formats a confirmed interaction for display. It shows the type label, the user name, gift
 * details when the type is "gift", and a status message; any status besides queued or processed is
 * shown as the scene having stopped.
 */
package com.dorvinix.live

internal data class SceneInteractionResult(val original: SceneInteractionOriginal, val status: String) {
    val display: String get() {
        val type = SceneInteractionConfig.labels[original.body["type"]]
        val gift = if (original.body["type"] == "gift") {
            " · ${original.body["giftName"]} × ${original.body["giftCount"]}"
        } else ""
        val message = when (status) {
            "queued" -> "已排队，在当前段落结束后处理；不是平台事件。"
            "processed" -> "已处理；可能因关闭、冷却、过期或过滤未播报。"
            else -> "场次已结束，未处理的互动不会播报。"
        }
        return "演练互动：$type · ${original.body["userName"]}$gift\n$message"
    }
}
