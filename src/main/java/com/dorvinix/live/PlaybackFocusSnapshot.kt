/*
 * Immutable read-out of focus diagnostics. Its defaults describe the state before any request,
 * with no leases and no current speech lease.
 */
package com.dorvinix.live

data class PlaybackFocusSnapshot(
    val lastRequest: PlaybackFocusRequestState =
        PlaybackFocusRequestState.NOT_REQUESTED,
    val lastChange: PlaybackFocusChangeState = PlaybackFocusChangeState.NONE,
    val lastRelease: PlaybackFocusReleaseState =
        PlaybackFocusReleaseState.NOT_REQUESTED,
    val localLeases: Int = 0,
    val speechLeaseCurrent: Boolean = false
)
