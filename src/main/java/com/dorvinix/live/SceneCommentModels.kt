/*
 * Accepts a server reply for a comment only if it echoes the original exactly, and returns its
 * status.
 */
package com.dorvinix.live

object SceneCommentModels {
    fun result(raw: Map<String, Any?>, a: SceneProtocolAccount, o: SceneCommentOriginal): SceneCommentResult {
        o.validate()
        // The original's record must belong to the account's tenant and tenant instance.
        sceneRequire(o.record.binding.tenantId == a.tenantId && o.record.binding.tenantInstanceId == a.tenantInstanceId, "scene_protocol_identity_changed")
        val v = SceneProtocolModels.unwrap(raw, a)
        val field = if (o.isPage) "scenePageCommentContractVersion" else "sceneCommentContractVersion"
        // Keys must match this set exactly, so any extra or missing field fails; page replies add
        // three more fields.
        val expectedFields = setOf(
            field, "requestId", "creationRequestId", "scopeId", "creationRequestHash",
            "requestHash", "status", "question", "userName", "source", "automaticRetry",
        ) +
            if (o.isPage) setOf("observation", "platformAccountVerified", "roomVerified") else emptySet()
        // The contract version may be decoded as either Int or Long
        val version = o.observation?.version ?: 1
        // A plain comment expects version 1, and a page comment expects its observation's version;
        // for example, 2 matches a decoded 2 or 2L.
        sceneRequire(
            v.keys == expectedFields &&
                (v[field] == version || v[field] == version.toLong()) &&
                v["requestId"] == o.id &&
                v["creationRequestId"] == o.record.requestId &&
                v["scopeId"] == o.record.binding.scopeId &&
                v["creationRequestHash"] == o.record.expectedServerHash &&
                v["requestHash"] == o.hash &&
                v["question"] == o.body["question"] &&
                v["userName"] == o.body["userName"] &&
                v["source"] == (if (o.isPage) "page_observation" else "local_rehearsal") &&
                v["automaticRetry"] == false,
            "scene_comment_response_changed",
        )
        // Page replies must carry the same observation and report both the platform account and
        // the room as unverified.
        if (o.isPage) {
            sceneRequire(
                ScenePageObservation.parse(v["observation"]) == o.observation &&
                    v["platformAccountVerified"] == false &&
                    v["roomVerified"] == false,
                "scene_comment_source_changed",
            )
        }
        // A missing or non-string status becomes an empty string, which the next check rejects.
        val status = v["status"] as? String ?: ""
        sceneRequire(status in setOf("queued", "processed", "scene_stopped"), "scene_comment_response_changed")
        return SceneCommentResult(o, status)
    }
}
