/*
 * Holds confirmation fields with their hash, a grant string and a preview map.
 */
package com.dorvinix.live

data class DemoGeneralizationConfirmation(
    val fields: Map<String, Any?>,
    val hash: String,
    val grant: String,
    val preview: Map<String, Any?>
)
