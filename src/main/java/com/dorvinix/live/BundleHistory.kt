/*
 * Lists history entries with nullable totals for deletions and unknown charges.
 */
package com.dorvinix.live

data class BundleHistory(
    val items: List<BundleHistoryEntry>,
    val totalDeleted: Long?,
    val totalUnknownCharges: Long?
)
