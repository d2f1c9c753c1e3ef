/*
 * Holds one journaled request with its body hash and optional window and resource ids; phase
 * starts as prepared and the charge and asset counters start at zero.
 */
package com.dorvinix.live

data class BundleJournalRecord(
    val requestId: String,
    val kind: String,
    val targetId: String,
    val method: String,
    val path: String,
    val body: String,
    val bodyHash: String,
    val windowId: String?,
    val resourceId: String?,
    val createdAt: Long,
    val phase: String = "prepared",
    val mayHaveCharges: Boolean = false,
    val unknownCells: Int = 0,
    val confirmedAssets: Int = 0,
    val observedRequestHash: Boolean = false,
    val serverRequestHash: String? = null
)
