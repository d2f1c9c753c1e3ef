/*
 * Gates the legacy entry points: enter runs exactly one of two callbacks depending on enabled, and
 * the notice strings supply the text for the blocked path.
 */
package com.dorvinix.live

// 所有旧实例入口当前均关闭，enter 始终走 blocked 分支。
object LegacyInstanceEntryPolicy {
    const val notice = "旧版文字场控、商品弹窗与任务规划位尚未完成客户实例核对，本页面暂不读取或操作这些资料。旧本机未决记录保持原样，不显示、不删除、不自动重发。"
    const val sceneNotice = "场次原编号与客户实例核对正在接入。本候选暂不创建或恢复场次；旧未决记录保留，不展示、不删除、不降级重发。请保留本机资料。"

    fun enabled(entry: Entry): Boolean = false

    fun enter(entry: Entry, blocked: () -> Unit, legacy: () -> Unit) {
        if (enabled(entry)) legacy() else blocked()
    }

    enum class Entry { TASK_SPACES, SERVICE_TOOLS, SCENE_CREATE, SCENE_REVIEW }
}
