/*
 * Decides whether a clone resource may be deleted and checks delete receipts, failing through
 * require on any mismatch.
 */
package com.dorvinix.live

internal object VoiceCloneDeletionPolicy {
    /**
     * Deleted resources qualify only while cleanup is pending, and never with an unsettled delete
     * journal entry for the id.
     */
    fun eligible(
        resource: CloneResource,
        records: List<VoiceCloneRecord>,
        supported: Boolean
    ): Boolean =
        supported && (resource.state != "deleted" || resource.cleanupPending) &&
            !VoiceCloneJournal.hasUnsettled(records, "delete", resource.id)

    fun requireReceipt(operation: CloneOperation, requestId: String, resourceId: String) {
        require(
            operation.requestId == requestId &&
                operation.kind == "delete" &&
                operation.resourceId == resourceId &&
                operation.billingState == "not_applicable" &&
                operation.audio == null
        )
        // Completed receipts must carry no code and pair dispatched true with confirmed, or false
        // with not_sent.
        if (operation.status == "completed") {
            require(
                operation.code == null &&
                    (operation.dispatched == true && operation.remoteOutcome == "confirmed" ||
                        operation.dispatched == false && operation.remoteOutcome == "not_sent")
            )
        }
    }
}
