/*
 * Checks a receipt for a dispatched library write against the locally stored record and, when
 * every field agrees, returns a LibraryWriteReceipt. The stored record must first pass its own
 * validate and still be a scripts or products create or update under the account's tenant and
 * tenant instance. The envelope is then unwrapped through CreditV3Response.value with the account,
 * and its echoed request fields, revision and timestamp are each checked before the receipt is
 * built.
 */
package com.dorvinix.live

import java.time.Instant

internal object LibraryCreateReceipt {
    fun validate(
        account: CreditInstanceAccount,
        original: LibraryWriteLocalRecord,
        envelope: Map<String, Any?>,
    ): LibraryWriteReceipt {
        original.validate()
        creditRequire(
            original.dispatched &&
                (original.collection == "scripts" || original.collection == "products") &&
                (original.action == "create" || original.action == "update") &&
                original.binding.tenantId == account.tenantId &&
                original.binding.tenantInstanceId == account.tenantInstanceId,
            "library_write_original_changed",
        )
        val source = CreditV3Response.value(envelope, account)
        val revision = source["revision"]
        // The key set must match exactly, so an extra or missing field is rejected as well as a
        // mismatched one, and the revision is accepted only as an Int or Long, never a fractional
        // number.
        creditRequire(
            source.keys == setOf("requestId", "scopeId", "requestHash", "collection", "action", "recordId", "revision", "createdAt", "status") &&
                source["requestId"] == original.requestId &&
                source["scopeId"] == original.binding.scopeId &&
                source["requestHash"] == original.requestHash &&
                source["collection"] == original.collection &&
                source["action"] == original.action &&
                source["status"] == "committed" &&
                (revision is Int || revision is Long),
            "library_write_receipt_invalid",
        )
        val recordId = source["recordId"] as? String ?: throw CreditIssue("library_write_receipt_invalid")
        val value = (revision as Number).toLong()
        // A create must report revision 1 and a recordId accepted by CreditRedemptionModels.id; an
        // update must echo targetId and report expectedRevision plus one, so an expected revision
        // of 4 needs a receipt revision of 5.
        if (original.action == "create") {
            CreditRedemptionModels.id(recordId)
            creditRequire(value == 1L, "library_write_receipt_invalid")
        } else {
            creditRequire(
                original.targetId != null &&
                    original.expectedRevision != null &&
                    recordId == original.targetId &&
                    value == original.expectedRevision.toLong() + 1,
                "library_write_receipt_invalid",
            )
        }
        val createdAt = source["createdAt"] as? String ?: throw CreditIssue("library_write_receipt_invalid")
        // The pattern fixes the shape to three fractional digits and a Z suffix, and Instant.parse
        // then rejects strings that match it but name an impossible value, such as month 13.
        creditRequire(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
            .matches(createdAt), "library_write_receipt_invalid")
        try {
            Instant.parse(createdAt)
        } catch (e: Exception) {
            throw CreditIssue("library_write_receipt_invalid")
        }
        return LibraryWriteReceipt(original.requestId, recordId, value, createdAt)
    }
}
