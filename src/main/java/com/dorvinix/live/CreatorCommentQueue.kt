/*
 * Buffers page comments for a single capture, with all methods synchronized on the instance. begin
 * validates and records the capture id, origin and room, and can run only once per instance.
 * accept appends batches whose observations continue the sequence by exactly one per item with
 * non-decreasing times. take drains the items in FIFO order, and close drops the identity and any
 * pending items.
 */
package com.dorvinix.live

import java.util.ArrayDeque

class CreatorCommentQueue(private val limit: Int = 20) {
    private val pending = ArrayDeque<ScenePageComment>()
    private var capture: String? = null
    private var origin: String? = null
    private var room: String? = null
    private var lastSequence = 0L
    private var lastTime = 0L
    private var used = false

    @Synchronized
    fun begin(id: String, pageOrigin: String, roomId: String) {
        // used is never reset, not even by close, so a closed queue cannot be restarted.
        check(!used)
        ScenePageObservation(id, 1, 0, pageOrigin = pageOrigin, roomId = roomId).validate()
        used = true
        capture = id
        origin = pageOrigin
        room = roomId
    }

    @Synchronized
    fun active(id: String): Boolean = id == capture

    @Synchronized
    fun started(): Boolean = used

    @Synchronized
    fun accept(items: List<ScenePageComment>) {
        // The whole batch is checked before anything is added, so a bad item leaves the queue and
        // counters unchanged. For example, with lastSequence 4, a three-item batch must carry
        // sequences 5, 6 and 7.
        require(items.size in 1..10 && pending.size + items.size <= limit)
        var sequence = lastSequence
        var time = lastTime
        items.forEach { item ->
            val observation = item.observation
            observation.validate()
            require(observation.captureId == capture && observation.pageOrigin == origin && observation.roomId == room && observation.sequence == sequence + 1 && observation.observedAt >= time)
            require(item.question.isNotBlank() && item.question.length <= 1000 && ServiceToolsModels.validUnicode(item.question))
            require(item.userName.isNotBlank() && item.userName.length <= 100 && ServiceToolsModels.validUnicode(item.userName))
            sequence = observation.sequence
            time = observation.observedAt
        }
        pending.addAll(items)
        lastSequence = sequence
        lastTime = time
    }

    @Synchronized
    fun take(): ScenePageComment? = pending.pollFirst()

    @Synchronized
    fun close() {
        capture = null
        origin = null
        room = null
        pending.clear()
    }
}
