/*
 * Checks the server responses of the rehearsal "next" flow once RehearsalPreviewModels.projected
 * has turned raw bytes into a map for the given account. Each check demands the exact key set, so
 * a missing or extra field fails, and needs platformLiveVerified and audienceHeard both false.
 * durableCapability gates the flow, context yields the session and any pending request, and
 * outcome checks a result against the NextOriginal it answers. matches then compares a ready
 * outcome with a held PreviewCandidate.
 */
package com.dorvinix.live

internal object RehearsalNextModels {
    fun durableCapability(bytes: ByteArray, account: CreditInstanceAccount): Boolean {
        val projected = RehearsalPreviewModels.projected(bytes, account)
        val keys = setOf(
            "durableNextOriginalContractVersion", "platformLiveVerified", "audienceHeard",
        )
        // Only a Long 1 passes the version check; a boxed Int 1 is not equal to 1L and fails.
        require(
            projected.keys == keys &&
                projected["durableNextOriginalContractVersion"] in listOf(1L, 1L) &&
                projected["platformLiveVerified"] == false &&
                projected["audienceHeard"] == false,
        ) { "next_capability_invalid" }
        // Never returns false: every failed check throws IllegalArgumentException from require
        // instead.
        return true
    }

    fun context(bytes: ByteArray, account: CreditInstanceAccount): NextContext {
        val projected = RehearsalPreviewModels.projected(bytes, account)
        val keys = setOf(
            "sessionId", "hasCandidate", "unresolvedRequestId",
            "platformLiveVerified", "audienceHeard",
        )
        require(
            projected.keys == keys &&
                projected["platformLiveVerified"] == false &&
                projected["audienceHeard"] == false,
        )
        val sessionId = projected["sessionId"] as? String
            ?: throw IllegalStateException("next_session_invalid")
        RehearsalPreviewModels.id(sessionId)
        // The key must be present, but its value may be null, meaning no pending request; a
        // non-null value must be a string in identifier form.
        val requestId = projected["unresolvedRequestId"]?.let {
            it as? String ?: throw IllegalStateException("next_request_invalid")
        }
        requestId?.let(RehearsalPreviewModels::id)
        val hasCandidate = projected["hasCandidate"] as? Boolean
            ?: throw IllegalStateException("next_context_invalid")
        return NextContext(sessionId, hasCandidate, requestId)
    }

    fun outcome(
        bytes: ByteArray,
        account: CreditInstanceAccount,
        original: NextOriginal,
    ): NextOutcome {
        // The original is validated before the response is parsed, so a malformed request fails
        // before any bytes are read.
        original.validate()
        val projected = RehearsalPreviewModels.projected(bytes, account)
        val keys = setOf(
            "requestId", "sessionId", "status", "claimId", "cueId",
            "platformLiveVerified", "audienceHeard",
        )
        require(
            projected.keys == keys &&
                projected["requestId"] == original.requestId &&
                projected["sessionId"] == original.sessionId &&
                projected["platformLiveVerified"] == false &&
                projected["audienceHeard"] == false,
        )
        val status = projected["status"] as? String
            ?: throw IllegalStateException("next_result_invalid")
        require(status in setOf("processing", "ready", "empty", "unknown", "unavailable"))
        val claimId = projected["claimId"]?.let { it as? String ?: throw IllegalStateException("next_result_invalid") }
        val cueId = projected["cueId"]?.let { it as? String ?: throw IllegalStateException("next_result_invalid") }
        // ready needs both IDs present, and any other status needs at least one absent; the check
        // two lines below then needs both absent, so processing with only a claimId is rejected.
        require((status == "ready") == (claimId != null && cueId != null))
        listOfNotNull(claimId, cueId).forEach(RehearsalPreviewModels::id)
        require(status == "ready" || (claimId == null && cueId == null))
        return NextOutcome(original.requestId, original.sessionId, status, claimId, cueId)
    }

    /**
     * False for every outcome that is not ready, because only ready outcomes carry a claim ID and
     * a cue ID.
     */
    fun matches(outcome: NextOutcome, candidate: PreviewCandidate): Boolean {
        return outcome.status == "ready" && outcome.sessionId == candidate.sessionId &&
            outcome.claimId == candidate.claimId && outcome.cueId == candidate.cueId
    }
}
