/*
 * Bundles a request map, its original record, a grant string and a preview map.
 */
package com.dorvinix.live

internal data class CustomerGeneralizationPrepared(
    val request: Map<String, Any?>,
    val original: CustomerGeneralizationOriginal,
    val grant: String,
    val preview: Map<String, Any?>
)
