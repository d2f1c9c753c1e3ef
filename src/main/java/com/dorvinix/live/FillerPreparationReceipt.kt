/*
 * Snapshot of one preparation request: status, completed-of-total progress, per-item results, a
 * pending transport flag and an optional error.
 */
package com.dorvinix.live

internal data class FillerPreparationReceipt(
    val identity: FillerPreparationIdentity,
    val status: String,
    val completed: Int,
    val total: Int,
    val items: List<FillerPreparationItem>,
    val transportPending: Boolean,
    val error: String?
)
