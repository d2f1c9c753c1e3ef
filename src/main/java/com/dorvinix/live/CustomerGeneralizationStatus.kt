/*
 * Immutable pair of a scope identifier and a bound-cancellation flag.
 */
package com.dorvinix.live

internal data class CustomerGeneralizationStatus(
    val scopeId: String,
    val boundCancellation: Boolean
)
