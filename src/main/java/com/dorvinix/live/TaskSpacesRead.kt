/*
 * Performs one guarded read of task spaces. It fetches the account and capabilities, then either
 * the full list or one slot, and then reads the account again so that a changed tenant or role
 * fails the read. The caller's check runs before and after every request and once more at the end.
 */
package com.dorvinix.live

object TaskSpacesRead {
    fun load(
        position: Int?,
        check: () -> Unit,
        get: (String) -> Map<String, Any?>
    ): TaskSpacesResult {
        require(position == null || position in 1..12)
        // Every request is guarded by check() before and after it.
        fun read(path: String): Map<String, Any?> {
            check()
            return get(path).also { check() }
        }
        val identity = TaskSpacesModels.account(read("/v1/account"))
        TaskSpacesModels.capability(read("/v1/capabilities"))
        val spaces = if (position == null) {
            TaskSpacesModels.list(read("/v1/task-spaces"))
        } else {
            listOf(TaskSpacesModels.detail(read("/v1/task-spaces/$position"), position))
        }
        require(TaskSpacesModels.account(read("/v1/account")) == identity) {
            "服务身份已变化，请重新读取。"
        }
        check()
        return TaskSpacesResult(identity.first, identity.second, spaces, position)
    }
}
