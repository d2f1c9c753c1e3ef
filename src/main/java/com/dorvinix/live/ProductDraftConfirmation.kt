/*
 * Carries a confirmation hash with its grant string and preview map.
 */
package com.dorvinix.live

internal data class ProductDraftConfirmation(
    val hash: String,
    val grant: String,
    val preview: Map<String, Any?>
)
