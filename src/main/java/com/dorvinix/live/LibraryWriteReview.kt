/*
 * Checks a library write request against its binding and account, then checks that the review
 * envelope echoes that request, and builds a LibraryWriteReviewed holding the body to send. Any
 * mismatch throws CreditIssue with a code naming the stage that failed.
 */
package com.dorvinix.live

object LibraryWriteReview {
    @Throws(CreditIssue::class)
    fun parse(
        binding: LibraryWriteBinding,
        account: CreditInstanceAccount,
        request: Map<String, Any?>,
        envelope: Map<String, Any?>,
        ticket: ConnectionIdentityBarrier.Ticket? = null,
    ): LibraryWriteReviewed {
        binding.validate()
        // Only owner or operator accounts in the binding's tenant and instance may write; any
        // mismatch is reported as an identity change.
        creditRequire(account.role in setOf("owner", "operator") && account.tenantId == binding.tenantId && account.tenantInstanceId == binding.tenantInstanceId, "library_write_identity_changed")
        // The key set must match exactly, so an extra or missing field is rejected, and the
        // expected scope must equal the binding's scope.
        creditRequire(request.keys == setOf("requestId", "expectedScope", "collection", "action", "recordId", "expectedRevision", "record") && request["expectedScope"] == binding.scopeId, "library_write_request_invalid")
        val requestId = request["requestId"] as? String ?: throw CreditIssue("library_write_request_invalid")
        CreditRedemptionModels.id(requestId)
        val collection = request["collection"] as? String ?: throw CreditIssue("library_write_request_invalid")
        val action = request["action"] as? String ?: throw CreditIssue("library_write_request_invalid")
        creditRequire(collection in setOf("scripts", "products") && action in setOf("create", "update") && request["record"] is Map<*, *>, "library_write_request_invalid")
        // The hash covers a version tag, the scope and the whole request map, and the review must
        // return the same value as requestHash.
        val bodyHash = ServiceToolsModels.sha(LibraryWriteCanonical.encode(listOf("library-write-1", binding.scopeId, request)).toByteArray(Charsets.UTF_8))
        val review = CreditV3Response.value(envelope, account)
        // Contract version 1 is accepted as either Int or Long; automaticRetry must be exactly
        // false, and before may be null or a map.
        creditRequire(review.keys == setOf("libraryWriteContractVersion", "requestId", "requestHash", "snapshot", "reviewGrant", "before", "preview", "automaticRetry") && (review["libraryWriteContractVersion"] == 1 || review["libraryWriteContractVersion"] == 1L) && review["requestId"] == requestId && review["requestHash"] == bodyHash && review["automaticRetry"] == false && review["preview"] is Map<*, *> && (review["before"] == null || review["before"] is Map<*, *>), "library_write_review_invalid")
        val snapshot = review["snapshot"] as? String ?: throw CreditIssue("library_write_review_invalid")
        val reviewGrant = review["reviewGrant"] as? String ?: throw CreditIssue("library_write_review_invalid")
        CreditRedemptionModels.hash(snapshot); CreditRedemptionModels.hash(reviewGrant)
        val targetId = if (action == "update") request["recordId"] as? String else null
        val raw = request["expectedRevision"]
        // Only Int or Long revisions count, so a Double such as 3.0 becomes null and fails the
        // update check below.
        val expectedRevision = if (action == "update" && (raw is Int || raw is Long)) (raw as Number).toLong() else null
        // An update needs a target id of 1 to 160 characters and a revision of at least 1 and
        // strictly below 9,007,199,254,740,991; a create must send both fields as null.
        if (action == "update") creditRequire(targetId != null && targetId.isNotEmpty() && targetId.length <= 160 && expectedRevision != null && 1L <= expectedRevision && expectedRevision < 9_007_199_254_740_991L, "library_write_request_invalid") else {
            creditRequire(request["recordId"] == null && request["expectedRevision"] == null, "library_write_request_invalid")
        }
        // The sent body wraps the request together with the review's snapshot and grant, so it is
        // not the same bytes that were hashed above.
        val body = LibraryWriteCanonical.encode(mapOf("request" to request, "snapshot" to snapshot, "reviewGrant" to reviewGrant)).toByteArray(Charsets.UTF_8)
        if (body.size > 2 * 1024 * 1024) { body.fill(0); throw CreditIssue("library_write_request_too_large") }
        // LibraryWriteReviewed copies the body, so the local buffer is zeroed whether construction
        // succeeds or throws.
        try { return LibraryWriteReviewed(binding, requestId, bodyHash, body, collection, action, ticket, targetId, expectedRevision) } finally { body.fill(0) }
    }
}
