/*
 * Immutable value pairing a track's id, hash and instance with its scope and generation counters.
 */
package com.dorvinix.live

internal data class BgmTrackTicket(
    val scope: BgmScope,
    val controlGeneration: Long,
    val playerGeneration: Long,
    val libraryRevision: Long,
    val trackId: String,
    val sha256: String,
    val instanceId: String
)
