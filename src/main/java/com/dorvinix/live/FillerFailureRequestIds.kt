/*
 * Issues request ids for filler failure reports and reuses one id per FillerFailureKey until it is
 * confirmed. request prunes stale keys, then creates or reuses an entry and counts attempts, while
 * confirmed and observe remove entries; each method is synchronized on the instance.
 */
package com.dorvinix.live

internal class FillerFailureRequestIds {
    private val pending = linkedMapOf<FillerFailureKey, Entry>()

    @Synchronized
    fun request(key: FillerFailureKey, newId: () -> String): String {
        // Drop keys from other connections/namespaces and superseded cues or attempts of the same session
        pending.keys.removeAll {
            it.connectionEpoch != key.connectionEpoch ||
                it.namespace != key.namespace ||
                (it.sessionId == key.sessionId && (it.cueId != key.cueId || it.attemptId != key.attemptId))
        }
        // A pending key that matches in every field except reason means this failure was already
        // reported with another reason.
        pending.keys.firstOrNull { it.copy(reason = key.reason) == key && it.reason != key.reason }?.let {
            throw IllegalArgumentException("原略过请求尚未确认，请先重新核对当前段落。")
        }
        val entry = pending.getOrPut(key) {
            // Only new keys count against the cap of eight; if any require here fails, getOrPut
            // stores nothing.
            require(pending.size < 8) { "待核对的短语结果较多，请先核对场次。" }
            val requestId = newId()
            require(FillerPolicy.routeId(requestId))
            Entry(requestId, 0)
        }
        // Calls one to three return the same id; the fourth throws and leaves the entry in place.
        require(entry.attempts < 3) {
            "原略过请求仍未确认，请暂停并核对服务，未创建新的请求。"
        }
        entry.attempts++
        return entry.id
    }

    @Synchronized
    fun confirmed(key: FillerFailureKey) {
        pending.remove(key)
    }

    @Synchronized
    fun observe(key: FillerFailureKey, cueId: String?, attemptId: String?) {
        if (key.cueId != cueId || key.attemptId != attemptId) pending.remove(key)
    }

    private data class Entry(val id: String, var attempts: Int)
}
