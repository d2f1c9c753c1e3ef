/*
 * Confirms that an update preview for a selected script matches both the request that was sent and
 * the selection it started from. The request must be a scripts update of the selected item at its
 * current revision, and its record may carry only the five editable fields, with the item's
 * productId unchanged. The envelope's before block must equal selection.before(), and its preview
 * must equal the record with trimmed title and content, the item id and the next revision.
 */
package com.dorvinix.live

internal object LibraryEditReview {
    @Throws(CreditIssue::class)
    fun validate(
        selection: LibraryEditSelection,
        account: CreditInstanceAccount,
        request: Map<String, Any?>,
        envelope: Map<String, Any?>,
    ) {
        val item = selection.item
        // The next revision must stay within JavaScript's safe integer range.
        creditRequire(
            request["action"] == "update" &&
                request["collection"] == "scripts" &&
                request["recordId"] == item.id &&
                (request["expectedRevision"] is Int || request["expectedRevision"] is Long) &&
                (request["expectedRevision"] as Number).toLong() == item.revision &&
                item.revision < 9007199254740991L,
            "library_write_review_changed",
        )
        val record = GeneralizationDemoModels.map(request["record"])
        creditRequire(record.keys == setOf("title", "content", "platform", "scenario", "productId") && record["productId"] == item.productId, "library_write_review_changed")
        val source = CreditV3Response.value(envelope, account)
        val before = GeneralizationDemoModels.map(source["before"])
        val preview = GeneralizationDemoModels.map(source["preview"])
        val title = record["title"] as? String ?: throw CreditIssue("library_write_review_invalid")
        val content = record["content"] as? String ?: throw CreditIssue("library_write_review_invalid")
        // Right-hand entries win in map addition, so the trimmed title and content replace the raw
        // ones, and id and revision are added; for example, an item at revision 7 expects a
        // preview with revision 8.
        val expected = record + mapOf(
            "title" to LibraryCreatePreview.trim(title),
            "content" to LibraryCreatePreview.trim(content),
            "id" to item.id,
            "revision" to item.revision + 1,
        )
        creditRequire(
            LibraryWriteCanonical.encode(before) == LibraryWriteCanonical.encode(selection.before()) &&
                LibraryWriteCanonical.encode(preview) == LibraryWriteCanonical.encode(expected),
            "library_write_review_changed",
        )
    }
}
