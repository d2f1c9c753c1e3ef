/*
 * Decides whether a clone resource may be revoked, and checks that a revoke operation's result
 * matches the expected receipt.
 */
package com.dorvinix.live

internal object VoiceCloneRevocationPolicy {
    /**
     * Revocable only when supported, the resource is not revoked, deleted or pending deletion, and
     * the journal holds no unsettled revoke for this resource id.
     */
    fun eligible(resource: CloneResource, records: List<VoiceCloneRecord>, supported: Boolean): Boolean =
        supported && resource.state !in setOf("revoked", "deleted", "delete_pending") &&
            !VoiceCloneJournal.hasUnsettled(records, "revoke", resource.id)

    fun requireReceipt(
        operation: CloneOperation,
        requestId: String,
        resourceId: String,
        allowRevisionConflict: Boolean = false
    ) {
        // Throws IllegalArgumentException unless the receipt matches this request and resource,
        // and succeeded with no code or, when allowed, failed only with a revision conflict. It
        // must also show nothing was dispatched or billed and no audio returned.
        require(operation.requestId == requestId &&
            operation.kind == "revoke" && operation.resourceId == resourceId &&
            (
                (operation.status == "completed" && operation.code == null) ||
                    (
                        allowRevisionConflict && operation.status == "failed" &&
                            operation.code == "clone_revision_conflict"
                    )
                ) &&
            operation.dispatched == false && operation.remoteOutcome == "not_sent" &&
            operation.billingState == "not_applicable" && operation.audio == null
        )
    }
}
