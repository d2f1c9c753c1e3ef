/*
 * Identifies the playback context a fault notice belongs to; equality compares all six fields.
 */
package com.dorvinix.live

internal data class PlaybackFaultScope(
    val namespace: String,
    val serviceEpoch: Long,
    val sessionId: String,
    val contentRevision: Long,
    val contentGeneration: Long,
    val controlEpoch: Long
)
