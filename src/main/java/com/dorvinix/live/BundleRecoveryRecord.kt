/*
 * Follows one bundle request through recovery. The request is marked before dispatch, and later
 * either set to an unknown outcome or settled by accepting an operation read back from the server.
 * read, cancel and deleteContinue only build captured actions and change no state. phase,
 * resourceId, requestHash and the cleanup counters change only through the methods here.
 */
package com.dorvinix.live

class BundleRecoveryRecord(val original: BundleOriginalIntent) {
    enum class Phase { PREPARED, SUBMITTED, LIVE, DELETED, OUTCOME_UNKNOWN }
    var phase: Phase = Phase.PREPARED
        private set
    var resourceId: String? = original.resourceId
        private set
    var requestHash: String? = null
        private set
    var lastOperation: BundleOperation? = null
        private set
    var mayHaveCharges: Boolean = false
        private set
    var unknownCells: Int = 0
        private set
    private var dispatched = false

    /**
     * Succeeds only once, because it sets dispatched and moves phase off PREPARED, so a second
     * call fails the require.
     */
    fun markBeforeDispatch(now: BundleRequestContext) {
        require(original.acceptsBeforeIo(now) && phase == Phase.PREPARED && !dispatched)
        dispatched = true
        phase = Phase.SUBMITTED
    }

    fun uncertain() { phase = Phase.OUTCOME_UNKNOWN }

    /**
     * Only these three codes are accepted, and any other code throws IllegalArgumentException.
     */
    fun absentReceipt(code: String) {
        require(code in setOf("bundle_operation_not_found", "operation_not_retained", "bundle_window_closed"))
        phase = Phase.OUTCOME_UNKNOWN
    }

    fun read(current: BundleRequestContext): BundleRecoveryAction {
        // If windowId is "w1" the query becomes "?windowId=w1"; if windowId is null the query is
        // empty.
        val query = original.windowId?.let { "?windowId=$it" }.orEmpty()
        return BundleRecoveryAction.capture(
            original, current, "GET", "/v1/audio-bundles/operations/${original.requestId}$query")
    }

    fun accept(operation: BundleOperation) {
        // Rejects an operation from another request or kind, and once a resourceId or hash is
        // known, rejects any operation that disagrees with it.
        require(operation.requestId == original.requestId && operation.kind == original.kind)
        require(resourceId == null || resourceId == operation.resourceId)
        require(requestHash == null || requestHash == operation.requestHash)
        if (operation is BundleOperation.Plan) require(operation.windowId == original.windowId)
        if (operation is BundleOperation.Bind) require(operation.windowId == original.windowId)
        if (operation is BundleOperation.Retired) {
            require(operation.kind != "plan" || operation.windowId == original.windowId)
        }
        // Only Prepare, Delete and Retired carry cleanup data; every other operation counts as no
        // charges and zero cells.
        val cleanup = when (operation) {
            is BundleOperation.Prepare -> operation.mayHaveCharges to operation.unknownCells
            is BundleOperation.Delete -> operation.mayHaveCharges to operation.unknownCells
            is BundleOperation.Retired -> operation.mayHaveCharges to operation.unknownCells
            else -> false to 0
        }
        // Both values only grow: for example, accepting 3 unknown cells and then 1 keeps 3.
        mayHaveCharges = mayHaveCharges || cleanup.first
        unknownCells = maxOf(unknownCells, cleanup.second)
        requestHash = operation.requestHash
        resourceId = operation.resourceId
        lastOperation = operation
        // Retired settles as DELETED, and any other accepted operation settles as LIVE.
        phase = if (operation is BundleOperation.Retired) Phase.DELETED else Phase.LIVE
    }

    fun mayExplicitlySubmitOriginal(now: BundleRequestContext) =
        original.acceptsBeforeIo(now) && phase == Phase.PREPARED && !dispatched

    fun cancel(
        now: BundleRequestContext,
        role: BundleRole,
        explicitReview: Boolean): BundleRecoveryAction {
        // Requires explicit review, a non-viewer role, a prepare request with a known resource,
        // and a phase other than DELETED.
        require(explicitReview && role != BundleRole.VIEWER &&
            original.kind == "prepare" && resourceId != null && phase != Phase.DELETED)
        return BundleRecoveryAction.capture(
            original, now, "POST", "/v1/audio-bundles/$resourceId/cancel",
            requestId = original.requestId)
    }

    fun deleteContinue(
        now: BundleRequestContext,
        role: BundleRole,
        explicitReview: Boolean): BundleRecoveryAction {
        // Only OWNER may continue a delete, and only for a delete request with a known resource.
        require(explicitReview && role == BundleRole.OWNER &&
            original.kind == "delete" && resourceId != null)
        return BundleRecoveryAction.capture(
            original, now, "POST", "/v1/audio-bundles/$resourceId/delete-continue",
            requestId = original.requestId)
    }

    fun mayAutomaticallySubmit() = false
}
