/*
 * Immutable value holding an archive hash, a grant string and a preview map; data-class equality
 * compares all three.
 */
package com.dorvinix.live

data class CustomerGeneralizationArchiveReview(
    val archiveHash: String,
    val grant: String,
    val preview: Map<String, Any?>
)
