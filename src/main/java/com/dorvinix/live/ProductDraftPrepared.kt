/*
 * Bundles a prepared draft request with its original, grant and preview.
 */
package com.dorvinix.live

internal data class ProductDraftPrepared(
    val request: Map<String, Any?>,
    val original: ProductDraftOriginal,
    val grant: String,
    val preview: Map<String, Any?>
)
