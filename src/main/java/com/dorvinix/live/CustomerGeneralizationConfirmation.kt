/*
 * Immutable value pairing a field map with a hash, a grant string and a preview map.
 */
package com.dorvinix.live

data class CustomerGeneralizationConfirmation(
    val fields: Map<String, Any?>,
    val hash: String,
    val grant: String,
    val preview: Map<String, Any?>
)
