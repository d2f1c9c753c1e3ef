/*
 * Checks decoded server responses for a product-draft workflow against what the client sent or
 * stored, and rejects any mismatch through creditRequire with an error code. Each response is
 * first unwrapped by CreditV3Response.value for the account. It must then have an exact key set
 * and exact integer constants, and its hashes are recomputed with digest over labelled lists.
 * prepare builds a ProductDraftOriginal from a request and its server preview, and original
 * rebuilds one from storage; task, confirmation and the archive and batch checks all compare
 * server fields against that original. task returns a ProductDraftTask whose status and
 * archiveHash are then used by archiveState and archiveReview.
 */
package com.dorvinix.live

internal object ProductDraftModels {
    /**
     * Fails with "product_draft_invalid" for anything that is not a String, null included, so
     * optional fields are null-checked with ?.let before they reach it.
     */
    private fun str(value: Any?): String { creditRequire(value is String, "product_draft_invalid"); return value as String }
    /**
     * Calls CreditRedemptionModels.hash only for its checks, ignores its result and returns the
     * input string unchanged.
     */
    private fun hash(value: Any?): String { val v = str(value); CreditRedemptionModels.hash(v); return v }
    /**
     * Accepts only Int or Long boxes, so exact(3L, 3) is true but exact(3.0, 3) and exact("3", 3)
     * are false even though they are numerically equal.
     */
    fun exact(v: Any?, n: Long): Boolean = (v is Int || v is Long) && (v as Number).toLong() == n
    fun digest(value: Any?): String = GeneralizationCustomerModels.digest(value)
    fun map(value: Any?): Map<String, Any?> = GeneralizationCustomerModels.map(value)
    fun parse(bytes: ByteArray): Map<String, Any?> = GeneralizationCustomerModels.parse(bytes)

    /**
     * A capability response passes only with these five keys, both contract versions at 1,
     * maximumVariants 3 and automaticRetry false. Its scopeId must also equal the digest of the
     * scope label with this account's tenant and instance ids, so a scope from another tenant or
     * instance fails.
     */
    fun scope(envelope: Map<String, Any?>, account: CreditInstanceAccount): String {
        val v = CreditV3Response.value(envelope, account)
        creditRequire(v.keys == setOf("draftContractVersion", "scopeId", "maximumVariants", "automaticRetry", "cancelContractVersion") &&
            exact(v["draftContractVersion"], 1) && exact(v["maximumVariants"], 3) && exact(v["cancelContractVersion"], 1) &&
            v["automaticRetry"] == false, "product_draft_contract_invalid")
        val scope = hash(v["scopeId"])
        creditRequire(scope == digest(listOf("kirin-generalization-scope-1", account.tenantId, account.tenantInstanceId)),
            "product_draft_scope_changed")
        return scope
    }

    /**
     * Rebuilds an original from a stored map, which must have exactly these fourteen keys and
     * version 1. Only productId and revision may be null, and every other field except
     * variantCount must be a String.
     */
    fun original(v: Map<String, Any?>): ProductDraftOriginal {
        creditRequire(v.keys == setOf("version", "endpointHash", "tenantId", "instanceId", "scopeId", "requestId",
            "requestHash", "sourceHash", "productId", "revision", "termsHash", "variantCount", "platform",
            "scenario") && exact(v["version"], 1), "product_draft_storage_invalid")
        // A stored revision must be an Int or Long, but unlike prepare no upper bound is checked
        // here beyond whatever validate enforces.
        val revision = v["revision"]?.let {
            creditRequire(it is Int || it is Long, "product_draft_storage_invalid")
            (it as Number).toLong()
        }
        val variantCount = v["variantCount"]
        creditRequire((variantCount is Int || variantCount is Long) && (variantCount as Number).toLong() in 1..3,
            "product_draft_storage_invalid")
        // Casting variantCount is sound only because the check above already proved it is an Int
        // or Long in 1..3.
        val original = ProductDraftOriginal(str(v["endpointHash"]), str(v["tenantId"]), str(v["instanceId"]),
            str(v["scopeId"]), str(v["requestId"]), str(v["requestHash"]), str(v["sourceHash"]),
            v["productId"]?.let(::str), revision, str(v["termsHash"]), (variantCount as Number).toInt(),
            str(v["platform"]), str(v["scenario"]))
        original.validate()
        return original
    }

    /**
     * Checks a draft request locally, then checks the server's prepare response against it. It
     * returns the original that later calls compare against, together with the review grant and
     * the preview. expectedName is the product name the preview must show, and it is null for
     * manual drafts.
     */
    fun prepare(envelope: Map<String, Any?>, account: CreditInstanceAccount, endpointHash: String,
        request: Map<String, Any?>, expectedName: String?): ProductDraftPrepared {
        // The request must have exactly these eleven keys, so an extra or missing key fails even
        // if no check below reads it.
        creditRequire(request.keys == setOf("requestId", "expectedScope", "productId", "productRevision",
            "manualFacts", "prompt", "platform", "scenario", "style", "forbiddenWords", "variantCount"),
            "product_draft_request_invalid")
        val productId = request["productId"]?.let(::str)
        val productRevision = request["productRevision"]
        val manualFacts = str(request["manualFacts"])
        val prompt = str(request["prompt"])
        val platform = str(request["platform"])
        val scenario = str(request["scenario"])
        val style = str(request["style"])
        val terms = request["forbiddenWords"]
        val expectedVariantCount = request["variantCount"]
        // Lengths are counted in UTF-16 units as String.length counts them. A blank prompt fails,
        // but manualFacts and style may be empty.
        creditRequire(prompt.isNotBlank() && prompt.length <= 12_000 && manualFacts.length <= 12_000
            && style.length <= 1_500 && platform.length in 1..80 && scenario.length in 1..80
            && listOf(prompt, manualFacts, style, platform, scenario)
                .all(ServiceToolsModels::validUnicode), "product_draft_request_invalid")
        // forbiddenWords may be an empty list but not null. Each word must be a non-blank String
        // of at most 80 characters.
        creditRequire(terms is List<*> && terms.size <= 100 && terms.all {
                it is String && it.isNotBlank() && it.length <= 80 && ServiceToolsModels.validUnicode(it)
            }, "product_draft_request_invalid")
        creditRequire((expectedVariantCount is Int || expectedVariantCount is Long) &&
            (expectedVariantCount as Number).toLong() in 1..3, "product_draft_request_invalid")
        // Manual drafts carry no revision or name; product drafts need a revision below 2^53 and no manual facts.
        creditRequire(if (productId == null)
                productRevision == null && expectedName == null
            else (productRevision is Int || productRevision is Long) &&
                (productRevision as Number).toLong() in 1..9_007_199_254_740_991L && expectedName != null &&
                manualFacts.isEmpty(), "product_draft_request_invalid")
        val v = CreditV3Response.value(envelope, account)
        // The server must echo reviewRequired true and automaticRetry false. Any other value fails
        // the whole prepare.
        creditRequire(v.keys == setOf("scopeId", "requestId", "requestHash", "sourceHash", "reviewGrant",
            "preview", "reviewRequired", "automaticRetry") && v["reviewRequired"] == true
            && v["automaticRetry"] == false, "product_draft_invalid")
        val scope = hash(v["scopeId"])
        val sourceHash = hash(v["sourceHash"])
        val requestHash = hash(v["requestHash"])
        // scope must match both the caller's expectedScope and the digest derived from the
        // account. requestHash is recomputed over the whole request map together with sourceHash,
        // so a change to any request field or to the source gives a mismatch.
        creditRequire(scope == request["expectedScope"] && scope == digest(listOf("kirin-generalization-scope-1",
            account.tenantId, account.tenantInstanceId)) && v["requestId"] == request["requestId"] &&
            requestHash == digest(listOf("product-draft-request-1", scope, request, sourceHash)),
            "product_draft_request_changed")
        // A source digest can be computed locally only for manual drafts, where it is the digest
        // of the facts. For product drafts sourceHash is taken as the server gives it, and the
        // empty string is never compared because the check below short-circuits on productId.
        val expectedSource = if (productId != null) {
            ""
        } else {
            digest(listOf("product-draft-manual-source-1", manualFacts))
        }
        creditRequire(productId != null || sourceHash == expectedSource, "product_draft_source_changed")
        val preview = map(v["preview"])
        // The preview must echo every request field. productRevision goes through exact, so 5 and
        // 5L both match, and factsSource must be "manual" exactly when productId is null.
        creditRequire(preview.keys == setOf("productId", "productRevision", "productName", "factsSource", "facts",
            "prompt", "platform", "scenario", "style", "forbiddenWords", "variantCount") &&
            preview["productId"] == productId && (if (productRevision == null) preview["productRevision"] == null
            else exact(preview["productRevision"], (productRevision as Number).toLong())) &&
            preview["productName"] == expectedName &&
            preview["factsSource"] == (if (productId == null) "manual" else "product") &&
            preview["prompt"] == prompt && preview["platform"] == platform &&
            preview["scenario"] == scenario && preview["style"] == style &&
            preview["forbiddenWords"] == terms &&
            exact(preview["variantCount"], (expectedVariantCount as Number).toLong()),
            "product_draft_source_changed")
        // Preview facts may reach 50 000 characters because product facts come from the product
        // rather than from the 12 000-character manualFacts. For manual drafts they must equal
        // manualFacts exactly.
        val previewFacts = str(preview["facts"])
        creditRequire(previewFacts.length <= 50_000 && ServiceToolsModels.validUnicode(previewFacts) &&
            (productId != null || previewFacts == manualFacts),
            "product_draft_source_changed")
        // termsHash keeps only the digest of the forbidden words, which is enough for task to
        // check them later. The safe cast leaves revision null for manual drafts.
        val original = ProductDraftOriginal(endpointHash,
            account.tenantId, account.tenantInstanceId, scope, str(request["requestId"]), requestHash, sourceHash,
            productId, (productRevision as? Number)?.toLong(), digest(terms), (expectedVariantCount as Number).toInt(),
            platform, scenario)
        original.validate()
        return ProductDraftPrepared(request, original, hash(v["reviewGrant"]), preview)
    }

    /**
     * Checks a task status response against the stored original, then applies status rules for
     * variants, confirmation and output script. archiveHash digests the entire response value, so
     * a difference in any field later yields a different hash.
     */
    fun task(envelope: Map<String, Any?>, account: CreditInstanceAccount,
        original: ProductDraftOriginal): ProductDraftTask {
        val v = CreditV3Response.value(envelope, account)
        creditRequire(v.keys == setOf("requestId", "scopeId", "requestHash", "sourceHash", "productId", "productRevision",
            "manualFacts", "platform", "scenario", "status", "variants", "forbiddenWords", "confirmationHash",
            "outputScriptId", "createdAt") && v["requestId"] == original.requestId
            && v["scopeId"] == original.scopeId && v["requestHash"] == original.requestHash &&
            v["sourceHash"] == original.sourceHash && v["productId"] == original.productId &&
            original.revision.let { if (it == null) v["productRevision"] == null else exact(v["productRevision"], it) } &&
            v["platform"] == original.platform &&
            v["scenario"] == original.scenario, "product_draft_original_changed")
        // For a manual draft the returned facts must reproduce the original sourceHash; for a
        // product draft manualFacts must be empty.
        val manualFacts = str(v["manualFacts"])
        creditRequire(manualFacts.length <= 12_000 && ServiceToolsModels.validUnicode(manualFacts) &&
            (if (original.productId == null)
                digest(listOf("product-draft-manual-source-1", manualFacts)) == original.sourceHash
            else manualFacts.isEmpty()), "product_draft_source_changed")
        val status = str(v["status"])
        creditRequire(status in setOf("running", "cancelling", "ready", "unknown", "failed", "cancelled", "stale",
            "confirmed"), "product_draft_invalid")
        val variants = v["variants"]
        creditRequire(variants is List<*> && variants.size <= 3 && variants.all {
            it is String && it.isNotBlank() && it.length <= 12_000 && ServiceToolsModels.validUnicode(it)
        }, "product_draft_invalid")
        val textVariants = (variants as List<*>).map { it as String }
        // Variant texts exist only for ready and confirmed tasks. For example, with variantCount 2
        // a ready task must carry exactly two texts and a running one must carry none.
        creditRequire(if (status in setOf("ready", "confirmed")) textVariants.size == original.variantCount
            else textVariants.isEmpty(), "product_draft_invalid")
        // The echoed forbidden words are checked only through their digest against the termsHash
        // stored at prepare time.
        creditRequire(v["forbiddenWords"] is List<*> && digest(v["forbiddenWords"]) == original.termsHash, "product_draft_invalid")
        val confirmation = v["confirmationHash"]?.let(::hash)
        // CreditRedemptionModels.id is called only for its checks, and the string itself is kept.
        val outputScript = v["outputScriptId"]?.let(::str)?.also { CreditRedemptionModels.id(it) }
        // confirmationHash and outputScriptId must both be present exactly when status is
        // confirmed, so a ready task carrying either one fails.
        creditRequire((status == "confirmed") == (confirmation != null) && (status == "confirmed") == (outputScript != null),
            "product_draft_invalid")
        val createdAt = str(v["createdAt"])
        creditRequire(createdAt.length in 1..64 && ServiceToolsModels.validUnicode(createdAt), "product_draft_invalid")
        return ProductDraftTask(status, textVariants, confirmation, outputScript,
            createdAt, digest(listOf("product-draft-archive-1", v)))
    }

    /**
     * Checks the server's confirmation for the chosen variant and the edited title and text. The
     * expected confirmationHash is computed locally from scope, requestHash, index, title and
     * text, so it matches only if the server received exactly these edits. variantIndex is
     * zero-based, so with variantCount 3 the valid indices are 0, 1 and 2.
     */
    fun confirmation(v: Map<String, Any?>, account: CreditInstanceAccount, original: ProductDraftOriginal,
        variantIndex: Int, originalVariant: String, title: String, text: String): ProductDraftConfirmation {
        creditRequire(variantIndex in 0 until original.variantCount && title.isNotBlank() && title.length <= 200 &&
            text.isNotBlank() && text.length <= 12_000 && listOf(originalVariant, title, text)
                .all(ServiceToolsModels::validUnicode), "product_draft_invalid")
        val value = CreditV3Response.value(v, account)
        val confirmation = digest(listOf("product-draft-confirm-1", original.scopeId, original.requestHash,
            variantIndex, title, text))
        creditRequire(value.keys == setOf("requestId", "scopeId", "requestHash", "confirmationHash", "reviewGrant",
            "preview", "reviewRequired") && value["requestId"] == original.requestId && value["scopeId"] == original.scopeId &&
            value["requestHash"] == original.requestHash && value["confirmationHash"] == confirmation &&
            value["reviewRequired"] == true, "product_draft_confirmation_changed")
        val preview = map(value["preview"])
        // The preview must repeat the edits and the original's identity. Its productName is not
        // checked here but below, because which rule applies depends on the draft kind.
        creditRequire(preview.keys == setOf("productId", "productRevision", "productName", "factsSource", "facts",
            "originalVariant", "title", "text", "platform", "scenario") && preview["productId"] == original.productId &&
            original.revision.let { if (it == null) preview["productRevision"] == null else exact(preview["productRevision"], it) } &&
            preview["factsSource"] ==
            (if (original.productId == null) "manual" else "product") && preview["originalVariant"] == originalVariant &&
            preview["title"] == title && preview["text"] == text && preview["platform"] == original.platform &&
            preview["scenario"] == original.scenario, "product_draft_confirmation_changed")
        // A manual draft needs a null productName, and its facts must rehash to the original
        // sourceHash. A product draft only needs productName to be a String.
        val facts = str(preview["facts"])
        creditRequire(facts.length <= 50_000 && ServiceToolsModels.validUnicode(facts) && if (original.productId == null)
            preview["productName"] == null && digest(listOf("product-draft-manual-source-1", facts)) == original.sourceHash
        else preview["productName"] is String, "product_draft_invalid")
        return ProductDraftConfirmation(confirmation, hash(value["reviewGrant"]), preview)
    }

    /**
     * Returns nothing and signals failure only by throwing. It accepts version 1, the original's
     * scope, a maximum of 1000 and fully preserved records.
     */
    fun archiveCapabilities(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: ProductDraftOriginal) {
        val v = CreditV3Response.value(envelope, account)
        creditRequire(v.keys == setOf("archiveContractVersion", "scopeId", "maximumArchived", "fullRecordsPreserved") &&
            exact(v["archiveContractVersion"], 1) && v["scopeId"] == original.scopeId &&
            exact(v["maximumArchived"], 1000) && v["fullRecordsPreserved"] == true,
            "product_draft_archive_contract_invalid")
    }

    /**
     * Returns the server's archived flag. The reported status must equal task.status, so a status
     * change since task was checked fails.
     */
    fun archiveState(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: ProductDraftOriginal,
        task: ProductDraftTask): Boolean {
        val v = CreditV3Response.value(envelope, account)
        creditRequire(v.keys == setOf("archiveContractVersion", "requestId", "scopeId", "requestHash", "status",
            "archived") && exact(v["archiveContractVersion"], 1) && v["requestId"] == original.requestId &&
            v["scopeId"] == original.scopeId && v["requestHash"] == original.requestHash &&
            v["status"] == task.status && v["archived"] is Boolean, "product_draft_archive_changed")
        return v["archived"] as Boolean
    }

    fun archiveReview(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: ProductDraftOriginal,
        task: ProductDraftTask): ProductDraftArchiveReview {
        // Only terminal statuses can be archived. Running, cancelling, ready and unknown tasks are
        // refused before the response is read.
        creditRequire(task.status in setOf("confirmed", "cancelled", "failed", "stale"), "product_draft_not_archivable")
        val v = CreditV3Response.value(envelope, account)
        // archiveHash must equal the one task computed, which ties the review to that exact task
        // snapshot.
        creditRequire(v.keys == setOf("archiveContractVersion", "requestId", "scopeId", "requestHash", "archiveHash",
            "reviewGrant", "preview", "reviewRequired") && exact(v["archiveContractVersion"], 1) &&
            v["requestId"] == original.requestId && v["scopeId"] == original.scopeId &&
            v["requestHash"] == original.requestHash && v["reviewRequired"] == true &&
            hash(v["archiveHash"]) == task.archiveHash, "product_draft_archive_changed")
        val preview = map(v["preview"])
        // candidateCount must equal the number of variants the task returned, for example 0 for a
        // cancelled task.
        creditRequire(preview.keys == setOf("status", "createdAt", "productId", "outputScriptId", "candidateCount") &&
            preview["status"] == task.status && preview["createdAt"] == task.createdAt &&
            preview["productId"] == original.productId && preview["outputScriptId"] == task.outputScriptId &&
            exact(preview["candidateCount"], task.variants.size.toLong()), "product_draft_archive_changed")
        return ProductDraftArchiveReview(task.archiveHash, hash(v["reviewGrant"]), preview)
    }

    /**
     * Works like archiveCapabilities for the batch contract: version 1, the same scope, at most
     * 1000 items and checkedSubmit true.
     */
    fun batchCapabilities(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: ProductDraftOriginal) {
        val v = CreditV3Response.value(envelope, account)
        creditRequire(v.keys == setOf("archiveBatchContractVersion", "scopeId", "maximumItems", "checkedSubmit") &&
            exact(v["archiveBatchContractVersion"], 1) && v["scopeId"] == original.scopeId &&
            exact(v["maximumItems"], 1000) && v["checkedSubmit"] == true,
            "product_draft_archive_contract_invalid")
    }

    /**
     * results are matched to items by position, so results[i] must describe items[i] and the
     * caller must pass items in submission order. Between 0 and 1000 items are accepted, including
     * an empty batch.
     */
    fun batchState(envelope: Map<String, Any?>, account: CreditInstanceAccount, original: ProductDraftOriginal,
        items: List<ProductDraftOriginal>): ProductDraftBatch {
        val v = CreditV3Response.value(envelope, account)
        creditRequire(v.keys == setOf("archiveBatchContractVersion", "scopeId", "results", "receipt") &&
            exact(v["archiveBatchContractVersion"], 1) && v["scopeId"] == original.scopeId,
            "product_draft_archive_changed")
        val results = v["results"]
        creditRequire(results is List<*> && results.size == items.size && items.size in 0..1000,
            "product_draft_archive_changed")
        val entries = (results as List<*>).mapIndexed { index, item ->
            val result = map(item)
            val expected = items[index]
            creditRequire(result.keys == setOf("requestId", "scopeId", "requestHash", "sourceHash", "productId",
                "productRevision", "status", "confirmationHash", "archived") &&
                result["requestId"] == expected.requestId && result["scopeId"] == expected.scopeId &&
                result["requestHash"] == expected.requestHash && result["sourceHash"] == expected.sourceHash &&
                result["productId"] == expected.productId &&
                expected.revision.let { if (it == null) result["productRevision"] == null else exact(result["productRevision"], it) } &&
                result["archived"] is Boolean, "product_draft_archive_changed")
            val status = str(result["status"])
            val archived = result["archived"] as Boolean
            // An entry may be archived only if its status is confirmed, cancelled, failed or
            // stale.
            creditRequire(status in setOf("running", "cancelling", "ready", "unknown", "failed", "cancelled", "stale",
                "confirmed") && (!archived || status in setOf("confirmed", "cancelled", "failed", "stale")),
                "product_draft_archive_changed")
            val confirmation = result["confirmationHash"]?.let(::hash)
            // As in task, a confirmation hash is present exactly when the status is confirmed.
            creditRequire((status == "confirmed") == (confirmation != null), "product_draft_archive_changed")
            ProductDraftArchiveEntry(expected, archived, confirmation)
        }
        // A receipt is only valid once every entry has been archived.
        val receipt = v["receipt"]?.let { value ->
            map(value).also { r ->
                val expiresAt = r["expiresAt"]
                // A receipt must have exactly these three keys, non-empty snapshot and grant
                // hashes, and a positive integer expiresAt.
                creditRequire(r.keys == setOf("snapshot", "expiresAt", "grant") &&
                    hash(r["snapshot"]).isNotEmpty() && hash(r["grant"]).isNotEmpty() &&
                    (expiresAt is Int || expiresAt is Long) && (expiresAt as Number).toLong() > 0L &&
                    entries.all { it.archived }, "product_draft_archive_changed")
            }
        }
        return ProductDraftBatch(entries, receipt)
    }
}
