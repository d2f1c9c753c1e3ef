/*
 * Records the result of one deletion request, including possible charges and unknown cells.
 */
package com.dorvinix.live

data class BundleDeletion(
    val requestId: String,
    val resourceId: String,
    val status: String,
    val mayHaveCharges: Boolean,
    val unknownCells: Int
)
