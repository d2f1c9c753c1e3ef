/*
 * Checks a script-create request and the server's preview envelope before the write is confirmed.
 * Each failed check throws CreditIssue through creditRequire. Request-shape faults use
 * "library_write_review_invalid" and preview mismatches use "library_write_review_changed". The
 * request is checked first, then the preview is read with the account through
 * CreditV3Response.value and compared field by field with the record.
 */
package com.dorvinix.live

internal object LibraryCreatePreview {
    @Throws(CreditIssue::class)
    fun validate(
        account: CreditInstanceAccount,
        request: Map<String, Any?>,
        envelope: Map<String, Any?>
    ) {
        creditRequire(
            request["collection"] == "scripts" &&
                request["action"] == "create" &&
                request["recordId"] == null &&
                request["expectedRevision"] == null,
            "library_write_review_invalid"
        )
        val record = GeneralizationDemoModels.map(request["record"])
        creditRequire(
            record.keys == setOf("title", "content", "platform", "scenario", "productId"),
            "library_write_review_invalid"
        )
        val data = CreditV3Response.value(envelope, account)
        // A create has no earlier record, so any "before" value means the review no longer
        // matches.
        creditRequire(data["before"] == null, "library_write_review_changed")
        val preview = GeneralizationDemoModels.map(data["preview"])
        creditRequire(
            preview.keys == setOf("id", "revision", "title", "content", "platform", "scenario", "productId") &&
                preview["id"] == null &&
                preview["revision"].let { it is Int || it is Long } &&
                (preview["revision"] as Number).toLong() == 1L,
            "library_write_review_changed"
        )
        // Title and content are trimmed before comparison. For example, " Intro\n" must appear in
        // the preview as "Intro".
        val expectedTitle = trim(record["title"] as? String ?: throw CreditIssue("library_write_review_invalid"))
        val expectedContent = trim(record["content"] as? String ?: throw CreditIssue("library_write_review_invalid"))
        creditRequire(
            preview["title"] == expectedTitle &&
                preview["content"] == expectedContent &&
                preview["platform"] == record["platform"] &&
                preview["scenario"] == record["scenario"] &&
                preview["productId"] == record["productId"],
            "library_write_review_changed"
        )
    }

    // Trims Unicode spaces, line breaks and the BOM, but not the ASCII separators U+001C..U+001F.
    internal fun trim(value: String): String = value.trim { c ->
        c in '\t'..'\r' || c == ' ' || c == '\u00a0' || c == '\u1680' ||
            c in '\u2000'..'\u200a' || c == '\u2028' || c == '\u2029' ||
            c == '\u202f' || c == '\u205f' || c == '\u3000' || c == '\ufeff'
    }
}
