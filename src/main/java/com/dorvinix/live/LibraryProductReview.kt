/*
 * Checks a product create or update preview against the normalized form of the requested record.
 * With no selection, the request must be a create with no recordId, expected revision or before
 * block, and the preview must show a null id and revision 1. With a selection, it must be an
 * update of that item at its current revision whose before block matches selection.before(), and
 * the preview carries the item id and the next revision.
 */
package com.dorvinix.live

internal object LibraryProductReview {
    fun validate(
        account: CreditInstanceAccount,
        request: Map<String, Any?>,
        envelope: Map<String, Any?>,
        selection: LibraryProductSelection? = null,
    ) {
        creditRequire(request["collection"] == "products", "library_write_review_invalid")
        // Normalizing comes first, so a malformed record is rejected before the envelope is
        // unwrapped or any response field is read.
        val expected = LibraryProductRecord.normalize(
            GeneralizationDemoModels.map(request["record"]),
        )
        val source = CreditV3Response.value(envelope, account)
        val stored = if (selection == null) {
            creditRequire(
                request["action"] == "create" &&
                    request["recordId"] == null &&
                    request["expectedRevision"] == null &&
                    source["before"] == null,
                "library_write_review_changed",
            )
            expected + mapOf("id" to null, "revision" to 1L)
        } else {
            val expectedRevision = request["expectedRevision"]
            val item = selection.item
            // The next revision must stay within JavaScript's safe integer range.
            creditRequire(
                request["action"] == "update" &&
                    request["recordId"] == item.id &&
                    (expectedRevision is Int || expectedRevision is Long) &&
                    (expectedRevision as Number).toLong() == item.revision &&
                    item.revision < 9007199254740991L,
                "library_write_review_changed",
            )
            creditRequire(
                LibraryWriteCanonical.encode(source["before"]) ==
                    LibraryWriteCanonical.encode(selection.before()),
                "library_write_review_changed",
            )
            expected + mapOf("id" to item.id, "revision" to item.revision + 1)
        }
        creditRequire(
            LibraryWriteCanonical.encode(source["preview"]) ==
                LibraryWriteCanonical.encode(stored),
            "library_write_review_changed",
        )
    }
}
