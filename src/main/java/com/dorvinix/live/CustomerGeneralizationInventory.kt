/*
 * Immutable value holding a snapshot string and rows keyed by string, each row its own map.
 */
package com.dorvinix.live

data class CustomerGeneralizationInventory(
    val snapshot: String,
    val rows: Map<String, Map<String, Any?>>
)
