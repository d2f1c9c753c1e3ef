/*
 * Holds an immutable view of one audio bundle: its plan and script identity, asset progress,
 * charge and cleanup flags, offer and optional deletion state.
 */
package com.dorvinix.live

data class BundleResource(
    val id: String,
    val planRequestId: String,
    val planHash: String,
    val revision: Long,
    val state: String,
    val scriptId: String,
    val scriptRevision: Long,
    val productRevision: Long?,
    val voices: List<BundleVoice>,
    val segmentCount: Int,
    val totalAssets: Int,
    val completedAssets: Int,
    val prepareRequestId: String?,
    val mayHaveCharges: Boolean,
    val unknownCells: Int,
    val cleanupPending: Boolean,
    val lastReason: String?,
    val offer: BundleOffer,
    val deletion: BundleDeletion?
)
