/*
 * Turns successive snapshots of a page's visible comment list into newly appeared comments, each
 * stamped with a sequence that rises across the whole capture. rebase records a baseline without
 * emitting anything. accept compares each snapshot with the previous one and emits only the unseen
 * tail. Any validation or continuity failure closes the cursor for good and clears its state.
 */
package com.dorvinix.live

// 监听恢复后只归属其恢复快照之后的新增提问。
internal class CreatorCommentCursor(
    val captureId: String,
    val origin: String,
    val roomId: String? = null,
) {
    private var sequence = 0L
    private var lastTime: Long? = null
    private var previous: List<Pair<String, String>>? = null
    private var closed = false

    private fun validate(preview: CreatorCommentPreview, observedAt: Long) {
        // Needs a roomId, and builds a throwaway observation so ScenePageObservation.validate can
        // check the capture, origin, room and time fields.
        check(!closed && roomId != null)
        ScenePageObservation(
            captureId = captureId,
            sequence = 1,
            observedAt = observedAt,
            pageOrigin = origin,
            roomId = roomId,
        ).validate()
        require(
            preview.status == "matched" &&
                preview.comments.size <= 10 &&
                (lastTime == null || observedAt >= lastTime!!),
        )
    }

    fun rebase(preview: CreatorCommentPreview, observedAt: Long) {
        try {
            validate(preview, observedAt)
            previous = preview.comments.toList()
            lastTime = observedAt
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    fun accept(
        preview: CreatorCommentPreview,
        observedAt: Long,
    ): List<ScenePageComment> {
        check(!closed)
        try {
            validate(preview, observedAt)
            val current = preview.comments.toList()
            val prior = previous
            val drop = when {
                // With no baseline, or an unchanged list, everything counts as already seen, so
                // the first accept emits nothing.
                prior == null || prior == current -> current.size
                // An empty baseline means every current comment is new.
                prior.isEmpty() -> 0
                else -> (minOf(prior.size, current.size) downTo 1)
                    .firstOrNull {
                        prior.takeLast(it) == current.take(it)
                    }
                    ?: throw IllegalStateException("Page comment continuity lost")
            }
            val fresh = current.drop(drop)
            val output = fresh.map { (userName, question) ->
                ScenePageComment(
                    question = question,
                    userName = userName,
                    observation = ScenePageObservation(
                        captureId = captureId,
                        sequence = ++sequence,
                        observedAt = observedAt,
                        pageOrigin = origin,
                        roomId = roomId,
                    ),
                )
            }
            previous = current
            lastTime = observedAt
            return output
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    fun close() {
        closed = true
        previous = null
        lastTime = null
    }
}
