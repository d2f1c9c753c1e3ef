/*
 * Holds at most one pending record after checking its ids. An equal record may be remembered
 * again, but a different one throws until forget receives the same record. get returns the record
 * only for its own namespace.
 */
package com.dorvinix.live

/**
 * 原场次返回结果只保留一条待持久的记录。
 * 这里不是历史缓存；持久成功后调用方必须把同一条记录移除。
 */
object SceneCreationMemory {
    private var pending: SceneCreationMemoryRecord? = null

    @Synchronized
    fun remember(value: SceneCreationMemoryRecord) {
        // The namespace must be exactly 20 lowercase hex characters, so uppercase is rejected.
        require(Regex("[0-9a-f]{20}").matches(value.namespace))
        listOf(value.requestId, value.sessionId).forEach { candidate ->
            require(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                .matches(candidate))
        }
        val existing = pending
        if (existing != null && existing != value) error("原场次返回结果尚未保存，不能覆盖。")
        pending = value
    }

    @Synchronized
    fun get(namespace: String): SceneCreationMemoryRecord? =
        pending?.takeIf { it.namespace == namespace }

    @Synchronized
    fun forget(value: SceneCreationMemoryRecord) {
        if (pending == value) pending = null
    }
}
