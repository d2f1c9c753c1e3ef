/*
 * Records one deleted resource: its deletion time, title, plan, prepare and delete request ids,
 * and charge details.
 */
package com.dorvinix.live

data class BundleHistoryEntry(
    val resourceId: String,
    val deletedAt: Long,
    val title: String,
    val planRequestId: String,
    val prepareRequestId: String?,
    val deleteRequestId: String,
    val mayHaveCharges: Boolean,
    val unknownCells: Int
)
