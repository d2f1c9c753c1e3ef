/*
 * Builds a read-only snapshot of one library product from a response envelope. `read` checks the
 * record's keys, revision and timestamp, and requires its editable part to be in normalized form
 * already. It then keeps only the canonical encoding, and `before` parses that encoding back into
 * a map when asked.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.time.Instant

class LibraryProductSelection private constructor(
    val item: InstanceLibraryItem.Product,
    private val encoded: String
) {
    /**
     * Parses the stored canonical string again on each call; the 2 * 1024 * 1024 cap equals
     * LibraryWriteCanonical.LIMIT in value.
     */
    fun before(): Map<String, Any?> = GeneralizationDemoModels.map(
        StrictReleaseJson.parse(encoded.toByteArray(Charsets.UTF_8), 2 * 1024 * 1024, 2048)
    )

    companion object {
        fun read(
            account: CreditInstanceAccount,
            item: InstanceLibraryItem.Product,
            envelope: Map<String, Any?>
        ): LibraryProductSelection {
            InstanceContentModels.content(envelope, account, "products", item)
            val record = GeneralizationDemoModels.map(CreditV3Response.value(envelope, account)["record"])
            // Exact set equality, so a missing field and an extra field both fail.
            creditRequire(record.keys == setOf("id", "revision", "updatedAt", "name", "facts", "details", "faq"), "library_write_unsupported_metadata")
            val revision = record["revision"]
            val updatedAt = record["updatedAt"]
            CreditRedemptionModels.id(item.id)
            // The `as Number` cast runs only after the Int/Long check passes, because &&
            // short-circuits; for example, item.revision 3 with record revision 3 passes, while
            // item.revision 0 fails the range.
            creditRequire(
                item.revision in 1 until 9007199254740992L &&
                    (revision is Int || revision is Long) &&
                    (revision as Number).toLong() == item.revision &&
                    updatedAt is String &&
                    updatedAt.length <= 40,
                "library_product_invalid"
            )
            // Any parse failure is rethrown as the same library_product_invalid issue.
            try {
                Instant.parse(updatedAt as String)
            } catch (_: Exception) {
                throw CreditIssue("library_product_invalid")
            }
            val editable = record.filterKeys { it !in setOf("id", "revision", "updatedAt") }
            // Fails whenever normalize would change anything, so only already-normalized names,
            // facts, details and faq are accepted.
            creditRequire(
                LibraryWriteCanonical.encode(editable) ==
                    LibraryWriteCanonical.encode(LibraryProductRecord.normalize(editable)),
                "library_product_invalid"
            )
            // Stores the whole record, including id, revision and updatedAt.
            return LibraryProductSelection(item, LibraryWriteCanonical.encode(record))
        }
    }
}
