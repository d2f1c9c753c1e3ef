/*
 * Holds one comment's record and request body, and derives from them its id, kind, endpoint path,
 * content hash and status query. The hash covers the record's requestId, the scope, the expected
 * hash, the question and the user name, plus the observation's hash fields for page comments.
 */
package com.dorvinix.live

data class SceneCommentOriginal(
    override val record: SceneProtocolRecord,
    override val body: Map<String, Any?>,
    override val resolved: Boolean = false,
) : SceneInboxItem {
    override val id: String
        get() = SceneProtocolModels.id(body["requestId"])
    val isPage: Boolean
        get() = body.containsKey("observation")
    val observation: ScenePageObservation?
        get() = if (isPage) {
            ScenePageObservation.parse(body["observation"])
        } else {
            null
        }
    /**
     * For requestId r1 this gives /v1/session-creations/r1/comments, or /page-comments for a page
     * comment.
     */
    val path: String
        get() = "/v1/session-creations/${record.requestId}/${
            if (isPage) "page-comments" else "comments"
        }"
    /**
     * A version tag goes first, then the base fields; page comments append the observation's hash
     * fields after them.
     */
    override val hash: String
        get() = ServiceToolsModels.sha(
            SceneProtocolCanonical.encode(
                listOf(
                    record.requestId, body["expectedScope"], body["expectedRequestHash"],
                    body["question"], body["userName"],
                ).let { base ->
                    observation?.let { listOf("kirin-scene-page-comment-${it.version}") + base + it.hashFields }
                        ?: listOf("kirin-scene-comment-1") + base
                },
            ).toByteArray(),
        )
    val query: String
        get() =
            "$path/$id?expectedScope=${record.binding.scopeId}&expectedRequestHash=${record.expectedServerHash}&expectedCommentHash=$hash"

    override fun validate() {
        SceneProtocolModels.id(record.requestId)
        record.binding.key
        // The record needs a created receipt, and the body needs exactly these keys, with the
        // scope and hash matching the record.
        sceneRequire(
            record.receipt?.status == "created" &&
                body.keys == setOf(
                    "requestId", "expectedScope", "expectedRequestHash", "question",
                    "userName", "confirmed",
                ) +
                    (if (isPage) setOf("observation") else emptySet()) &&
                body["expectedScope"] == record.binding.scopeId &&
                body["expectedRequestHash"] == record.expectedServerHash &&
                body["confirmed"] == true,
            "scene_comment_invalid",
        )
        // Reading id and observation lets their getters fail on a bad requestId or observation.
        id
        observation
        // Question up to 1000 and user name up to 100 characters, neither blank; a tab passes but
        // a bell character fails.
        listOf("question" to 1000, "userName" to 100).forEach { (k, l) ->
            val s = body[k] as? String
                ?: throw SceneProtocolException("scene_comment_invalid")
            // Control characters are rejected, except tab, line feed and carriage return
            sceneRequire(
                s.isNotBlank() && s.length <= l &&
                    ServiceToolsModels.validUnicode(s) &&
                    s.none { it.code < 32 && it != '\t' && it != '\n' && it != '\r' },
                "scene_comment_invalid",
            )
        }
    }
}
