package com.dorvinix.live

/**
 * archiveCheck is nullable, and its values are non-null, unlike the preview maps.
 */
internal data class ProductDraftAdmission(
    val journal: ProductDraftJournal,
    val archiveCheck: Map<String, Any>?
)
