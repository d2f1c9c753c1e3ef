/*
 * Session filler state: configuration, voices, prepared phrase-voice pairs, whether preparation is
 * needed, and any active preparation receipt.
 */
package com.dorvinix.live

internal data class FillerPreparationStatus(
    val configured: Boolean,
    val profile: String?,
    val windowId: String,
    val voiceIds: List<String>,
    val prepared: List<FillerPreparedAsset>,
    val needsPreparation: Boolean,
    val active: FillerPreparationReceipt?
)
