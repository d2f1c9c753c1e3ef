/*
 * Connects platform audio focus to a PlaybackFocusPolicy that tracks owner leases. This class
 * supplies the policy's request and abandon callbacks and records raw AudioManager results as
 * diagnostic states. Any permanent, transient or duck loss stops the policy and then calls onLoss.
 */
package com.dorvinix.live

import android.media.AudioManager
import android.os.Build
import android.os.Handler

internal class PlaybackAudioFocus(
    private val platform: PlaybackPlatformFocus,
    onLoss: () -> Unit,
) {
    /**
     * Assigned in init only after the focus listener is registered, so it must be set before any
     * loss callback arrives.
     */
    private lateinit var policy: PlaybackFocusPolicy
    private val observations = PlaybackFocusDiagnostics()
    constructor(audio: AudioManager, handler: Handler, onLoss: () -> Unit) : this(createPlaybackPlatformFocus(audio, handler, Build.VERSION.SDK_INT), onLoss)
    init {
        platform.listen {
            observations.focusChanged(when(it){AudioManager.AUDIOFOCUS_GAIN->PlaybackFocusChangeState.GAIN;AudioManager.AUDIOFOCUS_LOSS->PlaybackFocusChangeState.LOSS;AudioManager.AUDIOFOCUS_LOSS_TRANSIENT->PlaybackFocusChangeState.TRANSIENT_LOSS;AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK->PlaybackFocusChangeState.DUCK_LOSS;else->PlaybackFocusChangeState.UNKNOWN})
            if (it==AudioManager.AUDIOFOCUS_LOSS || it==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || it==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {policy.stop();onLoss()}
        }
        // Only REQUEST_GRANTED counts as acquired; DELAYED is recorded but returns false.
        policy = PlaybackFocusPolicy({val request=platform.request();observations.requestReturned(when(request){AudioManager.AUDIOFOCUS_REQUEST_FAILED->PlaybackFocusRequestState.DENIED;AudioManager.AUDIOFOCUS_REQUEST_GRANTED->PlaybackFocusRequestState.GRANTED;AudioManager.AUDIOFOCUS_REQUEST_DELAYED->PlaybackFocusRequestState.DELAYED;else->PlaybackFocusRequestState.UNKNOWN});request==AudioManager.AUDIOFOCUS_REQUEST_GRANTED},{val released=platform.abandon()==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;observations.releaseReturned(released)})
    }
    fun acquire(owner:String)=policy.acquire(owner)
    fun release(lease:PlaybackFocusPolicy.Lease?)=policy.release(lease)
    fun isCurrent(lease:PlaybackFocusPolicy.Lease?)=policy.isCurrent(lease)
    fun stop()=policy.stop()
    /**
     * Pairs the policy's held count with whether the given speech lease is still current.
     */
    fun diagnosticSnapshot(speechLease:PlaybackFocusPolicy.Lease?)=observations.snapshot(policy.heldCount(),policy.isCurrent(speechLease))
}
