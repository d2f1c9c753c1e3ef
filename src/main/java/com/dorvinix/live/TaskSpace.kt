/*
 * Describes one numbered planning slot with an optional profile, binding and task state, and
 * derives its display labels from them.
 */
package com.dorvinix.live

data class TaskSpace(
    val position: Int,
    val id: String?,
    val revision: Long,
    val profile: TaskSpaceProfile?,
    val binding: TaskSpaceBinding?,
    val task: TaskSpaceState?,
) {
    val heading: String get() = "规划位 $position · 未授权"
    /**
     * The task status picks the label; an absent or unknown status falls back on whether a profile
     * exists.
     */
    val stateLabel: String get() = when (task?.status) {
        "running" -> "本地演练运行中"
        "paused" -> "本地演练已暂停"
        "stopped" -> "本地演练已结束"
        "ready" -> "本地演练待开始"
        "missing" -> "关联的本地场次不存在"
        else -> if (profile == null) "空规划位" else "尚未关联本地场次"
    }
    /**
     * A null or unrecognised bindingStatus yields the unbound label.
     */
    val bindingLabel: String get() = when (task?.bindingStatus) {
        "current" -> "关联版本一致"
        "content_changed" -> "关联已过期：场次内容已改变，未自动重新关联"
        "session_missing" -> "原场次不可用，未自动改为其他场次"
        else -> "未关联"
    }
}
