/*
 * Records the outcome of the latest focus request, the latest focus change and the latest release,
 * and packs them with caller-supplied lease figures into a PlaybackFocusSnapshot.
 */
package com.dorvinix.live

internal class PlaybackFocusDiagnostics {
    private var request = PlaybackFocusRequestState.NOT_REQUESTED
    private var change = PlaybackFocusChangeState.NONE
    private var release = PlaybackFocusReleaseState.NOT_REQUESTED

    fun requestReturned(value: PlaybackFocusRequestState) {
        request = value
        // A new request starts a fresh cycle, so the change and release left over from the
        // previous cycle are cleared.
        change = PlaybackFocusChangeState.NONE
        release = PlaybackFocusReleaseState.NOT_REQUESTED
    }

    fun focusChanged(value: PlaybackFocusChangeState) {
        change = value
    }

    fun releaseReturned(accepted: Boolean) {
        release = if (accepted) {
            PlaybackFocusReleaseState.ACCEPTED
        } else {
            PlaybackFocusReleaseState.NOT_ACCEPTED
        }
    }

    fun snapshot(localLeases: Int, speechLeaseCurrent: Boolean): PlaybackFocusSnapshot =
        PlaybackFocusSnapshot(request, change, release, localLeases, speechLeaseCurrent)
}
