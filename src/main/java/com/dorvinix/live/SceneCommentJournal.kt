/*
 * Stores comment originals through a generic inbox journal under the name scene_comment, and
 * builds the body for each new comment. Both builders give the comment a fresh random requestId,
 * copy the record's scope and expected server hash, and mark it confirmed.
 */
package com.dorvinix.live

import java.io.File
import java.util.UUID

class SceneCommentJournal(
    root: File,
    decode: (ByteArray) -> Map<String, Any?>,
) {
    private val journal = SceneInboxJournal<SceneCommentOriginal>(root, decode, "scene_comment", ::SceneCommentOriginal)

    fun read(r: SceneProtocolRecord): SceneCommentOriginal? = journal.read(r)

    /**
     * Trims the typed question and uses a fixed user name.
     */
    fun begin(
        r: SceneProtocolRecord,
        question: String,
        current: () -> Boolean,
    ): SceneCommentOriginal =
        journal.begin(
            r,
            mapOf(
                "requestId" to UUID.randomUUID().toString(),
                "expectedScope" to r.binding.scopeId,
                "expectedRequestHash" to r.expectedServerHash,
                "question" to question.trim(),
                "userName" to "演练观众",
                "confirmed" to true,
            ),
            current,
        )

    /**
     * Keeps the page's question and user name as given and adds the observation body, whose key
     * marks the original as a page comment.
     */
    fun beginPage(
        r: SceneProtocolRecord,
        page: ScenePageComment,
        current: () -> Boolean,
    ): SceneCommentOriginal =
        journal.begin(
            r,
            mapOf(
                "requestId" to UUID.randomUUID().toString(),
                "expectedScope" to r.binding.scopeId,
                "expectedRequestHash" to r.expectedServerHash,
                "question" to page.question,
                "userName" to page.userName,
                "confirmed" to true,
                "observation" to page.observation.body(),
            ),
            current,
        )

    fun remember(o: SceneCommentOriginal) = journal.remember(o)
}
