/*
 * Library state: tracks, preferences, revision, managed and orphan byte counts.
 */
package com.dorvinix.live

data class BgmSnapshot(
    val tracks: List<BgmTrack>,
    val preferences: BgmPreferences,
    val revision: Long,
    val managedBytes: Long,
    val orphanBytes: Long,
)
