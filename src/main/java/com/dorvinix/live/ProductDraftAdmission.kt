package com.dorvinix.live

/**
 * archiveCheck is nullable.
 */
internal data class ProductDraftAdmission(
    val journal: ProductDraftJournal,
    val archiveCheck: Map<String, Any?>?
)
