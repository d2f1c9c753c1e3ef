/*
 * Serializes page comments into a versioned canonical JSON payload and parses that payload back.
 * Decoding rejects anything outside the exact shape: only the version and items keys, version 1,
 * one to ten items, and each item with exactly question, userName and observation.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

internal object CreatorCommentBatch {
    private const val VERSION = 1
    private const val MAX_ITEMS = 10
    private const val MAX_BYTES = 16 * 1024

    fun encode(items: List<ScenePageComment>): String {
        val payload = mapOf(
            "version" to VERSION,
            "items" to items.map {
                mapOf(
                    "question" to it.question,
                    "userName" to it.userName,
                    "observation" to it.observation.body(),
                )
            },
        )
        return SceneProtocolCanonical.encode(payload)
    }

    fun decode(raw: String): List<ScenePageComment> {
        // Length is measured in UTF-16 chars before the text is encoded to UTF-8.
        require(raw.length <= MAX_BYTES)
        val root = SceneProtocolModels.map(
            StrictReleaseJson.parse(raw.toByteArray(Charsets.UTF_8), 65536, 512),
        )
        require(
            root.keys == setOf("version", "items") &&
                (root["version"] == VERSION || root["version"] == VERSION.toLong()),
        )
        val values = root["items"] as? List<*> ?: error("Invalid comment batch")
        // Empty batches are rejected, as are batches over MAX_ITEMS.
        require(values.size in 1..MAX_ITEMS)
        return values.map { value ->
            val map = SceneProtocolModels.map(value)
            require(
                map.keys == setOf("question", "userName", "observation"),
            )
            ScenePageComment(
                question = map["question"] as? String ?: error("Invalid comment"),
                userName = map["userName"] as? String ?: error("Invalid name"),
                observation = ScenePageObservation.parse(map["observation"]),
            )
        }
    }
}
