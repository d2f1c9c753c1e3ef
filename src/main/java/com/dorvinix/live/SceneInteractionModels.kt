/*
 * Checks a server reply to an interaction against the original request it answers, then turns it
 * into a result. The original is validated and the account's tenant identity is compared first.
 * The unwrapped reply must then have the exact key set, echo every id and hash, and carry an
 * allowed status.
 */
package com.dorvinix.live

internal object SceneInteractionModels {
    fun result(
        raw: Map<String, Any?>,
        account: SceneProtocolAccount,
        original: SceneInteractionOriginal,
    ): SceneInteractionResult {
        original.validate()
        // Tenant and tenant instance must both still match the record's binding, so a switched
        // account fails before the reply is read.
        sceneRequire(
            original.record.binding.let { it.tenantId == account.tenantId &&
                it.tenantInstanceId == account.tenantInstanceId },
            "scene_protocol_identity_changed",
        )
        val value = SceneProtocolModels.unwrap(raw, account)
        // Version is accepted as 1 or 1L because a decoded number may be Int or Long. Input fields
        // are compared by parsing both sides through SceneInteractionInput.from.
        sceneRequire(value.keys == setOf(
            "sceneInteractionContractVersion", "requestId",
            "creationRequestId", "scopeId", "creationRequestHash",
            "requestHash", "status", "type", "userName", "giftName", "giftCount",
            "source", "automaticRetry",
        ) && (value["sceneInteractionContractVersion"] == 1 ||
            value["sceneInteractionContractVersion"] == 1L) &&
            value["requestId"] == original.id &&
            value["creationRequestId"] == original.record.requestId &&
            value["scopeId"] == original.record.binding.scopeId &&
            value["creationRequestHash"] == original.record.expectedServerHash &&
            value["requestHash"] == original.hash &&
            SceneInteractionInput.from(value) == SceneInteractionInput.from(original.body) &&
            value["source"] == "local_rehearsal" && value["automaticRetry"] == false,
            "scene_interaction_response_changed",
        )
        // A missing or non-string status becomes "", which then fails the allowed-set check.
        val status = value["status"] as? String ?: ""
        sceneRequire(setOf("queued", "processed", "scene_stopped").contains(status),
            "scene_interaction_response_changed")
        return SceneInteractionResult(original, status)
    }
}
