/*
 * Groups archive entries with an optional receipt map.
 */
package com.dorvinix.live

internal data class ProductDraftBatch(
    val entries: List<ProductDraftArchiveEntry>,
    val receipt: Map<String, Any?>?
)
