/*
 * Validates the generalization demo's server responses and stored records against what the client
 * sent, and turns loose JSON-style maps into typed demo objects. Each step first checks an exact
 * key set, then checks that echoed identifiers and hashes match local data, and reports any
 * mismatch through creditRequire with a code naming what changed. prepare builds a
 * DemoGeneralizationOriginal, which original later reloads from storage. task and confirmation
 * both check their responses against that same record. Request and confirmation hashes are
 * recomputed locally with digest over a tagged list, so both sides must encode identical
 * structures.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

object GeneralizationDemoModels {
    /**
     * Hashes the bytes of the canonical encoding, so the tagged lists built by prepare and
     * confirmation must match the server's element for element to give equal strings.
     */
    fun digest(value: Any?): String =
        ServiceToolsModels.sha(SceneProtocolCanonical.encode(value).toByteArray())

    @Suppress("UNCHECKED_CAST")
    fun map(value: Any?): Map<String, Any?> {
        creditRequire(
            value is Map<*, *> && value.keys.all { it is String },
            "generalization_demo_response_invalid",
        )
        return value as Map<String, Any?>
    }

    fun parse(bytes: ByteArray): Map<String, Any?> =
        map(StrictReleaseJson.parse(bytes, 256 * 1024))

    private fun string(value: Any?): String {
        creditRequire(value is String, "generalization_demo_response_invalid")
        return value as String
    }

    /**
     * Returns the string unchanged after passing it to CreditRedemptionModels.hash, whose return
     * value is discarded.
     */
    private fun hash(value: Any?): String = string(value).also(CreditRedemptionModels::hash)
    /**
     * Accepts only an Int or Long equal to expected; a Double 1.0 has toLong() == 1 but is still
     * rejected by the type test.
     */
    private fun version(value: Any?, expected: Long): Boolean =
        value is Number &&
            value.toLong() == expected &&
            (value is Int || value is Long)

    /**
     * Rebuilds a stored record. The key set must match exactly, so one extra or one missing field
     * rejects it, and version must be the integer 1.
     */
    fun original(v: Map<String, Any?>): DemoGeneralizationOriginal {
        creditRequire(
            v.keys == setOf(
                "version",
                "endpointHash",
                "tenantId",
                "instanceId",
                "scopeId",
                "requestId",
                "requestHash",
                "sourceHash",
                "scriptId",
                "revision",
            ) && version(v["version"], 1),
            "generalization_demo_storage_invalid",
        )
        val revisionValue = v["revision"]
        // revision is kept as a Long: an Int 3 and a Long 3 both load as 3, while 3.0 is rejected.
        creditRequire(
            revisionValue is Int || revisionValue is Long,
            "generalization_demo_storage_invalid",
        )
        return DemoGeneralizationOriginal(
            endpointHash = string(v["endpointHash"]),
            tenantId = string(v["tenantId"]),
            instanceId = string(v["instanceId"]),
            scopeId = string(v["scopeId"]),
            requestId = string(v["requestId"]),
            requestHash = string(v["requestHash"]),
            sourceHash = string(v["sourceHash"]),
            scriptId = string(v["scriptId"]),
            revision = (revisionValue as Number).toLong(),
        ).also(DemoGeneralizationOriginal::validate)
    }

    fun prepare(
        envelope: Map<String, Any?>,
        account: CreditInstanceAccount,
        endpointHash: String,
        request: Map<String, Any?>,
        item: InstanceLibraryItem.Script,
    ): DemoGeneralizationPrepared {
        val response = CreditV3Response.value(envelope, account)
        // reviewRequired must be exactly true and automaticRetry exactly false; any other value,
        // including the string "true", is rejected.
        creditRequire(
            response.keys == setOf(
                "scopeId",
                "requestId",
                "requestHash",
                "sourceHash",
                "reviewGrant",
                "preview",
                "reviewRequired",
                "automaticRetry",
            ) && response["reviewRequired"] == true &&
                response["automaticRetry"] == false,
            "generalization_demo_response_invalid",
        )
        val scopeId = hash(response["scopeId"])
        val sourceHash = hash(response["sourceHash"])
        val requestHash = hash(response["requestHash"])
        val reviewGrant = hash(response["reviewGrant"])
        // The request hash is recomputed over the whole request map, not only selected fields, so
        // any field the server saw differently, including expectedScope itself, gives a mismatch.
        creditRequire(
            scopeId == request["expectedScope"] &&
                response["requestId"] == request["requestId"] &&
                requestHash == digest(listOf("generalization-request-1", scopeId, request, sourceHash)),
            "generalization_demo_request_changed",
        )
        val preview = map(response["preview"])
        // The preview must echo the script item's title, platform and scenario and the request's
        // style and forbiddenWords, and variantCount must be the integer 1.
        creditRequire(
            preview.keys == setOf(
                "title",
                "text",
                "facts",
                "platform",
                "scenario",
                "style",
                "forbiddenWords",
                "variantCount",
            ) && preview["title"] == item.title && preview["platform"] == item.platform &&
                preview["scenario"] == item.scenario && preview["style"] == request["style"] &&
                preview["forbiddenWords"] == request["forbiddenWords"] &&
                version(preview["variantCount"], 1),
            "generalization_demo_source_changed",
        )
        val text = string(preview["text"])
        val facts = string(preview["facts"])
        // text must be non-blank, while facts may be empty; both are capped at 12,000 by
        // String.length, which counts UTF-16 units, so a character outside the BMP uses two.
        creditRequire(
            text.isNotBlank() && text.length <= 12_000 && facts.length <= 12_000 &&
                ServiceToolsModels.validUnicode(text) && ServiceToolsModels.validUnicode(facts),
            "generalization_demo_response_invalid",
        )
        // The record takes endpointHash, tenant, instance, script id and revision from local
        // arguments, and only scopeId, requestHash and sourceHash from the checked response.
        return DemoGeneralizationPrepared(
            request = request,
            original = DemoGeneralizationOriginal(
                endpointHash = endpointHash,
                tenantId = account.tenantId,
                instanceId = account.tenantInstanceId,
                scopeId = scopeId,
                requestId = string(request["requestId"]),
                requestHash = requestHash,
                sourceHash = sourceHash,
                scriptId = item.id,
                revision = item.revision,
            ).also(DemoGeneralizationOriginal::validate),
            grant = reviewGrant,
            preview = preview,
        )
    }

    fun task(
        envelope: Map<String, Any?>,
        account: CreditInstanceAccount,
        original: DemoGeneralizationOriginal,
    ): DemoGeneralizationTask {
        val response = CreditV3Response.value(envelope, account)
        // Every echoed id and hash must equal the stored original, and scriptRevision must be an
        // integer equal to original.revision.
        creditRequire(
            response.keys == setOf(
                "requestId",
                "scopeId",
                "requestHash",
                "sourceHash",
                "scriptId",
                "scriptRevision",
                "status",
                "variants",
                "forbiddenWords",
                "confirmationHash",
                "outputScriptId",
                "createdAt",
            ) && response["requestId"] == original.requestId &&
                response["scopeId"] == original.scopeId &&
                response["requestHash"] == original.requestHash &&
                response["sourceHash"] == original.sourceHash &&
                response["scriptId"] == original.scriptId &&
                version(response["scriptRevision"], original.revision),
            "generalization_demo_original_changed",
        )
        val status = string(response["status"])
        creditRequire(
            status in setOf("running", "cancelling", "ready", "unknown", "failed", "cancelled", "stale", "confirmed"),
            "generalization_demo_response_invalid",
        )
        val variantsValue = response["variants"]
        // Allows at most three variants, each a non-blank string within 12,000 UTF-16 units; a
        // null entry or a number fails the String check.
        val variantsOk = variantsValue is List<*> && variantsValue.size <= 3 &&
            variantsValue.all {
                it is String && it.isNotBlank() && it.length <= 12_000 &&
                    ServiceToolsModels.validUnicode(it)
            }
        creditRequire(variantsOk, "generalization_demo_response_invalid")
        @Suppress("UNCHECKED_CAST")
        val variants = variantsValue as List<String>
        // ready and confirmed need at least one variant and every other status needs none; for
        // example, running with one variant is rejected.
        creditRequire(
            if (status in setOf("ready", "confirmed")) variants.isNotEmpty() else variants.isEmpty(),
            "generalization_demo_response_invalid",
        )
        // A key present with a null value counts as absent here, since ?.let skips null.
        val outputScriptId = response["outputScriptId"]?.let { string(it).also(CreditRedemptionModels::id) }
        val confirmationHash = response["confirmationHash"]?.let(::hash)
        // forbiddenWords is compared with == against an empty list, so any empty list passes and
        // any non-empty one fails. outputScriptId and confirmationHash must both be present
        // exactly when status is confirmed.
        creditRequire(
            response["forbiddenWords"] == emptyList<Any>() &&
                (status == "confirmed") == (outputScriptId != null) &&
                (status == "confirmed") == (confirmationHash != null),
            "generalization_demo_response_invalid",
        )
        return DemoGeneralizationTask(status, variants, outputScriptId, confirmationHash)
    }

    fun confirmation(
        envelope: Map<String, Any?>,
        account: CreditInstanceAccount,
        original: DemoGeneralizationOriginal,
        title: String,
        text: String,
    ): DemoGeneralizationConfirmation {
        val response = CreditV3Response.value(envelope, account)
        creditRequire(
            response.keys == setOf(
                "requestId",
                "scopeId",
                "requestHash",
                "confirmationHash",
                "reviewGrant",
                "preview",
                "reviewRequired",
            ) && response["requestId"] == original.requestId &&
                response["scopeId"] == original.scopeId &&
                response["requestHash"] == original.requestHash &&
                response["reviewRequired"] == true,
            "generalization_demo_response_invalid",
        )
        // The expected hash fixes the variant index at 0, matching the "index" field returned
        // below, so confirming any variant other than the first fails this check.
        val expected = digest(
            listOf(
                "generalization-confirm-1",
                original.scopeId,
                original.requestHash,
                0,
                title,
                text,
            ),
        )
        val confirmationHash = hash(response["confirmationHash"])
        creditRequire(confirmationHash == expected, "generalization_demo_confirmation_changed")
        val preview = map(response["preview"])
        // originalVariant must equal the text being confirmed, so only an unchanged variant
        // passes; the preview's title and text must also equal the arguments.
        creditRequire(
            preview.keys == setOf(
                "sourceTitle",
                "originalVariant",
                "title",
                "text",
                "platform",
                "scenario",
                "productId",
            ) && preview["title"] == title && preview["text"] == text &&
                preview["originalVariant"] == text,
            "generalization_demo_confirmation_changed",
        )
        // fields carries expectedScope as the stored scopeId and confirmed as true, along with the
        // review grant from this response.
        return DemoGeneralizationConfirmation(
            fields = mapOf(
                "requestId" to original.requestId,
                "expectedScope" to original.scopeId,
                "requestHash" to original.requestHash,
                "sourceHash" to original.sourceHash,
                "index" to 0,
                "title" to title,
                "text" to text,
                "reviewGrant" to hash(response["reviewGrant"]),
                "confirmed" to true,
            ),
            hash = confirmationHash,
            grant = hash(response["reviewGrant"]),
            preview = preview,
        )
    }
}
