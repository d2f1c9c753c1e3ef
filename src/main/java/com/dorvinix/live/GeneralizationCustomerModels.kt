/*
 * Checks each JSON response from the generalization and archive endpoints and turns it into typed
 * results. A response is first parsed within size limits into a string-keyed map. The public
 * methods unwrap it through CreditV3Response.value for the account, require an exact key set and
 * fixed contract numbers, and then compare ids and hashes against state the caller already holds.
 * prepare builds the CustomerGeneralizationOriginal, and original rebuilds it from stored fields.
 * task, confirmation, inventory and the archive checks all compare against that object, and
 * archiveReview also needs the archiveHash that task computes. Expected hashes are recomputed
 * locally with digest, so the client and server must agree on the exact inputs.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

/**
 * Holds no state, so every method depends only on its arguments, and each check passes a stable
 * error code to creditRequire.
 */
internal object GeneralizationCustomerModels {
    /**
     * Hashes the canonical encoding in UTF-8, so two structures compare equal only when
     * SceneProtocolCanonical encodes them identically.
     */
    fun digest(value: Any?): String = ServiceToolsModels.sha(SceneProtocolCanonical.encode(value).toByteArray(Charsets.UTF_8))
    /**
     * Accepts only a Map whose keys are all Strings; anything else, including null or a list, hits
     * the invalid-response code.
     */
    fun map(value: Any?): Map<String, Any?> { @Suppress("UNCHECKED_CAST") val checked = value as? Map<String, Any?>; creditRequire(checked != null && checked.keys.all { it is String }, "generalization_demo_response_invalid"); return checked!! }
    /**
     * By default the limit is 262_144 bytes and the third argument is 512; any larger limit
     * switches that argument to 16_384.
     */
    fun parse(bytes: ByteArray, limit: Int = 262_144): Map<String, Any?> = map(StrictReleaseJson.parse(bytes, limit, if (limit > 262_144) 16_384 else 512))
    /**
     * Rejects null and non-string values, so optional fields must be filtered out before they
     * reach this method.
     */
    private fun string(value: Any?): String { creditRequire(value is String, "generalization_demo_response_invalid"); return value as String }
    /**
     * Returns the string unchanged after passing it to CreditRedemptionModels.hash, whose result
     * is discarded here.
     */
    private fun hash(value: Any?): String = string(value).also { CreditRedemptionModels.hash(it) }
    // Only integral numbers (Int or Long) equal to the expected value count as a match.
    private fun version(value: Any?, expected: Long): Boolean = value is Number && value.toLong() == expected && (value is Int || value is Long)

    /**
     * Confirms the server offers contract version 1 with three variants and no automatic retry,
     * and that the scope belongs to this tenant instance.
     */
    fun scope(envelope: Map<String, Any?>, account: CreditInstanceAccount): CustomerGeneralizationStatus {
        val values = CreditV3Response.value(envelope, account)
        val keys = setOf("generalizationContractVersion", "scopeId", "maximumVariants", "automaticRetry")
        // The optional fifth key is the only allowed variation, and its presence becomes the
        // Boolean in the returned status.
        creditRequire(values.keys == keys || values.keys == keys + "cancelContractVersion", "generalization_demo_response_invalid")
        creditRequire(version(values["generalizationContractVersion"], 1) && version(values["maximumVariants"], 3) && values["automaticRetry"] == false && (!values.containsKey("cancelContractVersion") || version(values["cancelContractVersion"], 2)), "generalization_demo_response_invalid")
        val scope = hash(values["scopeId"])
        // The scope id is not trusted as sent; it must equal the digest of the fixed tag, the
        // tenant id and the tenant instance id.
        creditRequire(scope == digest(listOf("kirin-generalization-scope-1", account.tenantId, account.tenantInstanceId)), "generalization_demo_scope_changed")
        return CustomerGeneralizationStatus(scope, values.containsKey("cancelContractVersion"))
    }

    /**
     * Rebuilds a saved original from storage, so its failures use the storage error code rather
     * than a response code.
     */
    fun original(fields: Map<String, Any?>): CustomerGeneralizationOriginal {
        // Exactly twelve keys must be present, with no extras and none missing, and the record
        // version must be the integer 1.
        creditRequire(fields.keys == setOf("version", "endpointHash", "tenantId", "instanceId", "scopeId", "requestId", "requestHash", "sourceHash", "scriptId", "revision", "termsHash", "variantCount") && version(fields["version"], 1), "generalization_demo_storage_invalid")
        val revision = fields["revision"]; creditRequire(revision is Int || revision is Long, "generalization_demo_storage_invalid")
        // An integral count of 1 to 3 is accepted; 0, 4 and 2.0 are all rejected.
        val count = fields["variantCount"]; creditRequire((count is Int || count is Long) && (count as Number).toLong() in 1..3, "generalization_demo_storage_invalid")
        // Only termsHash goes through hash; the other identifiers get a type check here and rely
        // on validate() for anything further.
        return CustomerGeneralizationOriginal(
            string(fields["endpointHash"]), string(fields["tenantId"]), string(fields["instanceId"]), string(fields["scopeId"]), string(fields["requestId"]), string(fields["requestHash"]),
            string(fields["sourceHash"]), string(fields["scriptId"]), (revision as Number).toLong(), hash(fields["termsHash"]), (count as Number).toInt()
        ).also { it.validate() }
    }

    /**
     * Checks the server's preview of a generalization request against the request map and the
     * local script item, then builds the original that later steps compare against.
     */
    fun prepare(envelope: Map<String, Any?>, account: CreditInstanceAccount, endpointHash: String, request: Map<String, Any?>, item: InstanceLibraryItem.Script): CustomerGeneralizationPrepared {
        val values = CreditV3Response.value(envelope, account)
        // The server must require review and must not retry automatically; any other flag value
        // rejects the response.
        creditRequire(values.keys == setOf("scopeId", "requestId", "requestHash", "sourceHash", "reviewGrant", "preview", "reviewRequired", "automaticRetry") && values["reviewRequired"] == true && values["automaticRetry"] == false, "generalization_demo_response_invalid")
        val scope = hash(values["scopeId"]); val source = hash(values["sourceHash"]); val requestHash = hash(values["requestHash"]); val grant = hash(values["reviewGrant"])
        // The request hash covers the whole request map plus the scope and source hashes, so
        // changing any request entry, even one the server ignores, breaks the match.
        creditRequire(scope == request["expectedScope"] && values["requestId"] == request["requestId"] && requestHash == digest(listOf("generalization-request-1", scope, request, source)), "generalization_demo_request_changed")
        val count = request["variantCount"]; creditRequire((count is Int || count is Long) && (count as Number).toLong() in 1..3, "generalization_demo_request_invalid")
        val forbidden = request["forbiddenWords"]
        // forbiddenWords may be empty but is capped at 100 entries, each non-blank and at most 80
        // characters.
        creditRequire(forbidden is List<*> && forbidden.size <= 100 && forbidden.all { it is String && it.isNotBlank() && it.length <= 80 }, "generalization_demo_request_invalid")
        val preview = map(values["preview"])
        // The preview must echo the script's title, platform and scenario and the requested style,
        // word list and count; for example, a request for 2 variants needs an integral 2 in the
        // preview.
        creditRequire(preview.keys == setOf("title", "text", "facts", "platform", "scenario", "style", "forbiddenWords", "variantCount") && preview["title"] == item.title && preview["platform"] == item.platform && preview["scenario"] == item.scenario && preview["style"] == request["style"] && preview["forbiddenWords"] == forbidden && version(preview["variantCount"], (count as Number).toLong()), "generalization_demo_source_changed")
        val text = string(preview["text"]); val facts = string(preview["facts"])
        // Text must be non-blank but facts may be empty; both are capped at 12_000 characters and
        // must be valid Unicode.
        creditRequire(text.isNotBlank() && text.length <= 12_000 && facts.length <= 12_000 && ServiceToolsModels.validUnicode(text) && ServiceToolsModels.validUnicode(facts), "generalization_demo_response_invalid")
        // The endpoint hash, tenant ids, script id and revision come from local values, while the
        // scope and hashes come from the checked response; termsHash is the digest of the
        // forbidden word list.
        return CustomerGeneralizationPrepared(
            request,
            CustomerGeneralizationOriginal(
                endpointHash,
                account.tenantId,
                account.tenantInstanceId,
                scope,
                string(request["requestId"]),
                requestHash,
                source,
                item.id,
                item.revision,
                digest(forbidden),
                (count as Number).toInt()
            ).also { it.validate() },
            grant,
            preview
        )
    }

    /**
     * Reads the server's view of one task and ties it field by field to the original, so a
     * response for another request or script revision is rejected.
     */
    fun task(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal): CustomerGeneralizationTask {
        val values = CreditV3Response.value(envelope, account)
        creditRequire(values.keys == setOf("requestId", "scopeId", "requestHash", "sourceHash", "scriptId", "scriptRevision", "status", "variants", "forbiddenWords", "confirmationHash", "outputScriptId", "createdAt") && values["requestId"] == original.requestId && values["scopeId"] == original.scopeId && values["requestHash"] == original.requestHash && values["sourceHash"] == original.sourceHash && values["scriptId"] == original.scriptId && version(values["scriptRevision"], original.revision), "generalization_demo_original_changed")
        // Only these eight statuses are known; any other value is rejected rather than passed
        // through.
        val status = string(values["status"]); creditRequire(status in setOf("running", "cancelling", "ready", "unknown", "failed", "cancelled", "stale", "confirmed"), "generalization_demo_response_invalid")
        val variants = values["variants"]; creditRequire(variants is List<*> && variants.size <= 3 && variants.all { it is String && it.isNotBlank() && it.length <= 12_000 && ServiceToolsModels.validUnicode(it) }, "generalization_demo_response_invalid")
        val generated = (variants as List<*>).map { it as String }
        // Variants exist only in ready or confirmed states, and then match the requested count
        // exactly; for example, with variantCount 2, a running task must send an empty list, while
        // a ready one must send two entries.
        creditRequire(if (status == "ready" || status == "confirmed") generated.size == original.variantCount else generated.isEmpty(), "generalization_demo_response_invalid")
        // A key that is present with a null value counts as absent here, because ?.let skips the
        // checks.
        val output = values["outputScriptId"]?.let { string(it).also(CreditRedemptionModels::id) }; val confirmation = values["confirmationHash"]?.let(::hash)
        val forbidden = values["forbiddenWords"]
        // The output script id and the confirmation hash must both appear exactly when the status
        // is confirmed, and the word list must still digest to the stored termsHash.
        creditRequire(forbidden is List<*> && forbidden.size <= 100 && forbidden.all { it is String && it.isNotBlank() && it.length <= 80 } && digest(forbidden) == original.termsHash && (status == "confirmed") == (output != null) && (status == "confirmed") == (confirmation != null), "generalization_demo_response_invalid")
        // createdAt is kept as an opaque string of 1 to 64 characters and is never parsed as a
        // time.
        val created = string(values["createdAt"]); creditRequire(created.isNotEmpty() && created.length < 65 && ServiceToolsModels.validUnicode(created), "generalization_demo_response_invalid")
        // The archive hash digests the entire checked response, and archiveReview later requires
        // the server to present this same value.
        return CustomerGeneralizationTask(status, generated, output, confirmation, created, digest(listOf("generalization-archive-1", values)))
    }

    /**
     * Returns nothing; it only accepts batch archive contract 1 for this scope, with a 1_000-item
     * limit and checked submission.
     */
    fun batchCapabilities(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal) {
        val values = CreditV3Response.value(envelope, account)
        creditRequire(values.keys == setOf("archiveBatchContractVersion", "scopeId", "maximumItems", "checkedSubmit") && version(values["archiveBatchContractVersion"], 1) && values["scopeId"] == original.scopeId && version(values["maximumItems"], 1_000) && values["checkedSubmit"] == true, "generalization_archive_contract_invalid")
    }

    /**
     * Compares the server's recovery inventory with the originals stored on this device; the two
     * sets of requests must match one to one.
     */
    fun inventory(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, local: List<CustomerGeneralizationOriginal>): CustomerGeneralizationInventory {
        val values = CreditV3Response.value(envelope, account)
        // The sealed, completeDeviceHistoryVerified and migrationAllowed flags must all be false.
        creditRequire(values.keys == setOf("recoveryInventoryContractVersion", "scopeId", "rows", "snapshot", "sealed", "completeDeviceHistoryVerified", "migrationAllowed") && version(values["recoveryInventoryContractVersion"], 1) && values["scopeId"] == original.scopeId && values["sealed"] == false && values["completeDeviceHistoryVerified"] == false && values["migrationAllowed"] == false, "generalization_inventory_invalid")
        // Up to 1_100 rows are accepted, which is above the 1_000 batch limit.
        val snapshot = hash(values["snapshot"]); val raw = values["rows"]; creditRequire(raw is List<*> && raw.size <= 1_100, "generalization_inventory_invalid")
        val rows = (raw as List<*>).map { map(it).also { row ->
            creditRequire(row.keys == setOf("requestId", "requestHash", "sourceHash", "scriptId", "scriptRevision", "status", "archived"), "generalization_inventory_invalid")
            // Checking scriptRevision against itself through version only confirms that it is
            // integral, and the next test requires it to be positive; archived rows must be in a
            // terminal status.
            CreditRedemptionModels.id(string(row["requestId"])); hash(row["requestHash"]); hash(row["sourceHash"]); CreditRedemptionModels.id(string(row["scriptId"])); creditRequire(row["scriptRevision"] is Number && version(row["scriptRevision"], (row["scriptRevision"] as Number).toLong()) && (row["scriptRevision"] as Number).toLong() > 0 && row["status"] in setOf("running", "cancelling", "ready", "unknown", "failed", "cancelled", "stale", "confirmed") && row["archived"] is Boolean && (row["archived"] != true || row["status"] in setOf("failed", "cancelled", "stale", "confirmed")), "generalization_inventory_invalid")
        } }
        val byRequest = rows.associateBy { it["requestId"] as String }
        // associateBy keeps the last row for a repeated id, so the size comparison rejects
        // duplicates. Equal counts with unique local ids, plus the lookup below finding every
        // local id, mean both sides hold exactly the same requests.
        creditRequire(byRequest.size == rows.size && local.size == rows.size && local.map { it.requestId }.toSet().size == local.size, "generalization_inventory_incomplete")
        local.forEach { item ->
            val row = byRequest[item.requestId] ?: throw CreditIssue("generalization_inventory_incomplete")
            // Each matched row must carry the same hashes, script and revision as the local copy,
            // or the inventory counts as incomplete.
            creditRequire(row["requestHash"] == item.requestHash && row["sourceHash"] == item.sourceHash && row["scriptId"] == item.scriptId && version(row["scriptRevision"], item.revision), "generalization_inventory_incomplete")
        }
        return CustomerGeneralizationInventory(snapshot, byRequest)
    }

    /**
     * Reads per-item archive results for a batch; results are matched by position, so results[i]
     * must describe items[i].
     */
    fun batchState(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, items: List<CustomerGeneralizationOriginal>): CustomerArchiveBatch {
        val values = CreditV3Response.value(envelope, account)
        creditRequire(values.keys == setOf("archiveBatchContractVersion", "scopeId", "results", "receipt") && version(values["archiveBatchContractVersion"], 1) && values["scopeId"] == original.scopeId, "generalization_archive_changed")
        // The result count must equal the number of items sent, and a batch may hold at most 1_000
        // items, the limit checked in batchCapabilities.
        val raw = values["results"]; creditRequire(raw is List<*> && raw.size == items.size && items.size <= 1_000, "generalization_archive_changed")
        val results = (raw as List<*>).mapIndexed { index, it ->
            val row = map(it); val expected = items[index]
            creditRequire(row.keys == setOf("requestId", "scopeId", "requestHash", "sourceHash", "scriptId", "scriptRevision", "status", "confirmationHash", "archived") && row["requestId"] == expected.requestId && row["scopeId"] == expected.scopeId && row["requestHash"] == expected.requestHash && row["sourceHash"] == expected.sourceHash && row["scriptId"] == expected.scriptId && version(row["scriptRevision"], expected.revision) && row["archived"] is Boolean && string(row["status"]) in setOf("running", "cancelling", "ready", "unknown", "failed", "cancelled", "stale", "confirmed") && (row["archived"] != true || string(row["status"]) in setOf("confirmed", "cancelled", "failed", "stale")), "generalization_archive_changed")
            val confirmation = row["confirmationHash"]?.let(::hash)
            // As in task, a confirmation hash is required for confirmed rows and forbidden for all
            // others.
            creditRequire((row["status"] == "confirmed") == (confirmation != null), "generalization_archive_changed")
            CustomerArchiveEntry(expected, row["archived"] == true, confirmation)
        }
        // A receipt is optional, but when present it needs a non-empty snapshot and grant and a
        // positive integral expiry, and every result in the batch must be archived.
        val receipt = values["receipt"]?.let(::map)?.also {
            creditRequire(it.keys == setOf("snapshot", "expiresAt", "grant") && hash(it["snapshot"]).isNotEmpty() && hash(it["grant"]).isNotEmpty() && (it["expiresAt"] is Long || it["expiresAt"] is Int) && (it["expiresAt"] as Number).toLong() > 0 && results.all { entry -> entry.archived }, "generalization_archive_changed")
        }
        return CustomerArchiveBatch(results, receipt)
    }

    /**
     * Returns nothing; it only accepts single-item archive contract 1 for this scope, with a 1_000
     * limit and full records preserved.
     */
    fun archiveCapabilities(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal) {
        val values = CreditV3Response.value(envelope, account)
        creditRequire(values.keys == setOf("archiveContractVersion", "scopeId", "maximumArchived", "fullRecordsPreserved") && version(values["archiveContractVersion"], 1) && values["scopeId"] == original.scopeId && version(values["maximumArchived"], 1_000) && values["fullRecordsPreserved"] == true, "generalization_archive_contract_invalid")
    }

    fun archiveState(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, task: CustomerGeneralizationTask): Boolean {
        val values = CreditV3Response.value(envelope, account)
        // The server's status must equal the status of the task held locally, so a task that has
        // changed since it was read is rejected instead of reported.
        creditRequire(values.keys == setOf("archiveContractVersion", "requestId", "scopeId", "requestHash", "status", "archived") && version(values["archiveContractVersion"], 1) && values["requestId"] == original.requestId && values["scopeId"] == original.scopeId && values["requestHash"] == original.requestHash && values["status"] == task.status && values["archived"] is Boolean, "generalization_archive_changed")
        return values["archived"] == true
    }

    /**
     * Checks an archive review for a finished task against the archive hash computed in task.
     */
    fun archiveReview(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, task: CustomerGeneralizationTask): CustomerGeneralizationArchiveReview {
        // This runs before the envelope is unwrapped, so a running, cancelling, ready or unknown
        // task is refused without reading the response.
        creditRequire(task.status in setOf("confirmed", "cancelled", "failed", "stale"), "generalization_not_archivable")
        val values = CreditV3Response.value(envelope, account)
        creditRequire(values.keys == setOf("archiveContractVersion", "requestId", "scopeId", "requestHash", "archiveHash", "reviewGrant", "preview", "reviewRequired") && version(values["archiveContractVersion"], 1) && values["requestId"] == original.requestId && values["scopeId"] == original.scopeId && values["requestHash"] == original.requestHash && values["reviewRequired"] == true && hash(values["archiveHash"]) == task.archiveHash, "generalization_archive_changed")
        // The candidate count must equal the number of variants held; because of the check in
        // task, this is variantCount for a confirmed task and 0 for cancelled, failed or stale
        // ones.
        val preview = map(values["preview"]); creditRequire(preview.keys == setOf("status", "createdAt", "scriptId", "outputScriptId", "candidateCount") && preview["status"] == task.status && preview["createdAt"] == task.createdAt && preview["scriptId"] == original.scriptId && preview["outputScriptId"] == task.outputScriptId && version(preview["candidateCount"], task.variants.size.toLong()), "generalization_archive_changed")
        return CustomerGeneralizationArchiveReview(task.archiveHash, hash(values["reviewGrant"]), preview)
    }

    /**
     * Checks the server's review of one chosen variant and builds the confirmation request to send
     * back.
     */
    fun confirmation(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: CustomerGeneralizationOriginal, index: Int, originalVariant: String, title: String, text: String): CustomerGeneralizationConfirmation {
        val values = CreditV3Response.value(envelope, account)
        creditRequire(values.keys == setOf("requestId", "scopeId", "requestHash", "confirmationHash", "reviewGrant", "preview", "reviewRequired") && values["requestId"] == original.requestId && values["scopeId"] == original.scopeId && values["requestHash"] == original.requestHash && values["reviewRequired"] == true, "generalization_demo_response_invalid")
        // The index is zero-based; with variantCount 3, only 0, 1 and 2 pass.
        creditRequire(index in 0 until original.variantCount, "generalization_demo_confirmation_changed")
        // The hash covers the edited title and text as well as the index, so any change to them
        // after review needs a new response.
        val expected = digest(listOf("generalization-confirm-1", original.scopeId, original.requestHash, index, title, text))
        creditRequire(hash(values["confirmationHash"]) == expected, "generalization_demo_confirmation_changed")
        val preview = map(values["preview"]); creditRequire(preview.keys == setOf("sourceTitle", "originalVariant", "title", "text", "platform", "scenario", "productId") && preview["title"] == title && preview["text"] == text && preview["originalVariant"] == originalVariant, "generalization_demo_confirmation_changed")
        // The request repeats the ids and hashes from the original with the review grant, and sets
        // confirmed to true.
        val request = mapOf("requestId" to original.requestId, "expectedScope" to original.scopeId, "requestHash" to original.requestHash, "sourceHash" to original.sourceHash, "index" to index, "title" to title, "text" to text, "reviewGrant" to hash(values["reviewGrant"]), "confirmed" to true)
        return CustomerGeneralizationConfirmation(request, hash(values["confirmationHash"]), hash(values["reviewGrant"]), preview)
    }
}
