/*
 * Holds an archive hash together with a grant string and a preview map.
 */
package com.dorvinix.live

internal data class ProductDraftArchiveReview(
    val archiveHash: String,
    val grant: String,
    val preview: Map<String, Any?>
)
