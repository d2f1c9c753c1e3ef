/*
 * Holds the identifying fields of one watched playback, which the monitor hands to the policy when
 * a watch begins.
 */
package com.dorvinix.live

internal data class PlaybackWatchBinding(
    val namespace: String,
    val connectionEpoch: Long,
    val sessionId: String,
    val controlEpoch: Long,
    val cueId: String,
    val contentRevision: Long,
    val contentGeneration: Long,
    val playerId: String,
    val descriptorId: String,
    val purpose: String
)
