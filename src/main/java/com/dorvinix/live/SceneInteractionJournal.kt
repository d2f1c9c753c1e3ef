/*
 * Wraps a generic inbox journal for scene interactions. It stores entries under
 * "scene_interaction" and rebuilds them as SceneInteractionOriginal. begin adds a request id, the
 * record's scope and its expected hash to the input fields before handing off.
 */
package com.dorvinix.live

import java.io.File
import java.util.UUID

internal class SceneInteractionJournal(
    root: File,
    decode: (ByteArray) -> Map<String, Any?>,
) {
    private val journal = SceneInboxJournal(
        root, decode, "scene_interaction", ::SceneInteractionOriginal,
    )

    fun read(record: SceneProtocolRecord) = journal.read(record)

    /**
     * Each call draws a new random requestId, so repeated begins with the same input carry
     * distinct ids.
     */
    fun begin(
        record: SceneProtocolRecord,
        input: SceneInteractionInput,
        current: () -> Boolean,
    ) = journal.begin(
        record,
        input.fields() + mapOf(
            "requestId" to UUID.randomUUID().toString(),
            "expectedScope" to record.binding.scopeId,
            "expectedRequestHash" to record.expectedServerHash,
            "confirmed" to true,
        ),
        current,
    )

    fun remember(original: SceneInteractionOriginal) = journal.remember(original)
}
