/*
 * Holds one sent interaction: its session record and the request body built by the journal. The id
 * comes from the body, while hash, path and query are recomputed on every access, so they follow
 * the current record and body.
 */
package com.dorvinix.live

internal data class SceneInteractionOriginal(
    override val record: SceneProtocolRecord,
    override val body: Map<String, Any?>,
    override val resolved: Boolean = false,
) : SceneInboxItem {
    override val id get() = SceneProtocolModels.id(body["requestId"])
    val path get() =
        "/v1/session-creations/${record.requestId}/interactions"
    /**
     * Hashes a fixed-order list of a label, the creation id, scope, expected hash and the four
     * input fields; requestId and confirmed are left out.
     */
    override val hash: String get() = ServiceToolsModels.sha(SceneProtocolCanonical.encode(listOf(
        "kirin-scene-interaction-1", record.requestId, body["expectedScope"],
        body["expectedRequestHash"], body["type"], body["userName"],
        body["giftName"], body["giftCount"],
    )).encodeToByteArray())
    val query: String get() =
        "$path/$id?expectedScope=${record.binding.scopeId}" +
            "&expectedRequestHash=${record.expectedServerHash}" +
            "&expectedInteractionHash=$hash"

    /**
     * Reading record.binding.key and id only runs their checks. The body must have exactly the
     * eight keys begin writes, and it must belong to a created session.
     */
    override fun validate() {
        SceneProtocolModels.id(record.requestId)
        record.binding.key
        id
        sceneRequire(record.receipt?.status == "created" &&
            body.keys == setOf("requestId", "expectedScope", "expectedRequestHash",
                "type", "userName", "giftName", "giftCount", "confirmed") &&
            body["expectedScope"] == record.binding.scopeId &&
            body["expectedRequestHash"] == record.expectedServerHash &&
            body["confirmed"] == true, "scene_interaction_invalid")
        SceneInteractionInput.from(body)
    }
}
