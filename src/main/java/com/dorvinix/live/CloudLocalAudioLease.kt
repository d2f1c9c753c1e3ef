/*
 * Grants exclusive use of local audio for a recording or speech run: acquisition refuses while
 * PlaybackService is alive, takes a SampleAudioGate ticket and requests audio focus, and on any
 * failure undoes whatever it already took. The resulting lease watches audio device changes and
 * focus losses on the main looper and reports them through `permit.deliver(interrupted)`.
 * Diagnostics record each focus request, change and release. Closing closes the permit first, then
 * unregisters the device callback, abandons focus and, in a finally block, returns the ticket.
 */
package com.dorvinix.live

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.UUID

class CloudLocalAudioLease private constructor(
    private val manager: AudioManager,
    private val request: AudioFocusRequest,
    private val ticket: UUID,
    private val permit: CloudAudioCallbackPermit,
    private val diagnostics: PlaybackFocusDiagnostics,
    private val interrupted: () -> Unit,
) : Closeable {
    /**
     * Device ids present when the lease is built. Ids are compared, not objects: if output id 7
     * exists at acquire, removing 7 interrupts and adding a new id 9 also interrupts.
     */
    private val devices = (
        manager.getDevices(AudioManager.GET_DEVICES_INPUTS) +
            manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        ).map { it.id }.toSet()
    /**
     * Volatile so `active` read on another thread sees a completed close.
     */
    @Volatile private var closed = false

    // Any change to the device set seen at acquisition interrupts the lease.
    private val routes = object : AudioDeviceCallback() {
        // Re-announcing an id already in the snapshot is ignored; only unseen ids interrupt.
        override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) {
            if (added.any { it.id !in devices }) permit.deliver(interrupted)
        }

        override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) {
            if (removed.any { it.id in devices }) permit.deliver(interrupted)
        }
    }

    internal val active get() = !closed

    internal fun diagnosticSnapshot(): PlaybackFocusSnapshot {
        // Must run on the main thread, otherwise check throws IllegalStateException; reports one
        // local lease while open and zero after close.
        check(Looper.myLooper() == Looper.getMainLooper())
        return diagnostics.snapshot(
            localLeases = if (closed) 0 else 1,
            speechLeaseCurrent = !closed,
        )
    }

    private fun observe() = manager.registerAudioDeviceCallback(
        routes,
        Handler(Looper.getMainLooper()),
    )

    @Synchronized
    override fun close() {
        // Synchronized with this early return, so a second close does nothing.
        if (closed) return
        closed = true
        // The permit is closed before any other teardown step runs.
        permit.close()
        try {
            // runCatching keeps an unregister failure from skipping focus abandonment and ticket
            // release.
            runCatching { manager.unregisterAudioDeviceCallback(routes) }
            diagnostics.releaseReturned(
                manager.abandonAudioFocusRequest(request) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED,
            )
        } finally {
            // Runs even if abandoning focus throws, so the gate ticket is always returned.
            SampleAudioGate.release(ticket)
        }
    }

    companion object {
        /**
         * Public entry uses transient exclusive focus; the speech run below asks for full
         * AUDIOFOCUS_GAIN.
         */
        fun acquire(
            context: Context,
            interrupted: () -> Unit,
        ): CloudLocalAudioLease = acquire(
            context,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
            interrupted,
        )

        internal fun acquireSpeechRun(
            context: Context,
            interrupted: () -> Unit,
        ): CloudLocalAudioLease = acquire(
            context,
            AudioManager.AUDIOFOCUS_GAIN,
            interrupted,
        )

        private fun acquire(
            context: Context,
            gain: Int,
            interrupted: () -> Unit,
        ): CloudLocalAudioLease {
            // Checked before the ticket is taken, so failing here leaves nothing to undo.
            check(!PlaybackService.alive) { "请先停止其他音频。" }
            // A null ticket means the gate is held elsewhere; checkNotNull turns that into an
            // IllegalStateException.
            val ticket = checkNotNull(SampleAudioGate.acquire()) {
                "本机音频正在使用，请先停止其他录音或试听。"
            }
            val manager = context.getSystemService(AudioManager::class.java)!!
            val permit = CloudAudioCallbackPermit()
            val diagnostics = PlaybackFocusDiagnostics()
            val request = AudioFocusRequest.Builder(gain)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setOnAudioFocusChangeListener({ change ->
                    permit.deliver {
                        diagnostics.focusChanged(
                            when (change) {
                                AudioManager.AUDIOFOCUS_GAIN ->
                                    PlaybackFocusChangeState.GAIN
                                AudioManager.AUDIOFOCUS_LOSS ->
                                    PlaybackFocusChangeState.LOSS
                                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                                    PlaybackFocusChangeState.TRANSIENT_LOSS
                                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                                    PlaybackFocusChangeState.DUCK_LOSS
                                else -> PlaybackFocusChangeState.UNKNOWN
                            },
                        )
                        // Android loss codes are negative (LOSS, LOSS_TRANSIENT, CAN_DUCK), so
                        // every loss interrupts, while GAIN (positive) only gets recorded.
                        if (change < 0) interrupted()
                    }
                }, Handler(Looper.getMainLooper()))
                .build()
            // Stays null until construction succeeds, telling the catch block whether the lease or
            // the catch itself owns cleanup.
            var lease: CloudLocalAudioLease? = null
            return try {
                val focus = manager.requestAudioFocus(request)
                diagnostics.requestReturned(
                    when (focus) {
                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED ->
                            PlaybackFocusRequestState.GRANTED
                        AudioManager.AUDIOFOCUS_REQUEST_FAILED ->
                            PlaybackFocusRequestState.DENIED
                        AudioManager.AUDIOFOCUS_REQUEST_DELAYED ->
                            PlaybackFocusRequestState.DELAYED
                        else -> PlaybackFocusRequestState.UNKNOWN
                    },
                )
                // DELAYED counts as failure as well, so only an immediate grant yields a lease.
                check(focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    "音频设备当前不可用，请稍后手动重试。"
                }
                CloudLocalAudioLease(
                    manager,
                    request,
                    ticket,
                    permit,
                    diagnostics,
                    interrupted,
                ).also {
                    // Assigned before observe so that if registration throws, the catch closes the
                    // full lease.
                    lease = it
                    it.observe()
                }
            } catch (error: Throwable) {
                permit.close()
                // With a lease, close() abandons focus and releases the ticket; without one, focus
                // is abandoned directly and the ticket released here.
                lease?.close() ?: runCatching { manager.abandonAudioFocusRequest(request) }
                    .also {
                        if (lease == null) SampleAudioGate.release(ticket)
                    }
                // The original error propagates after cleanup.
                throw error
            }
        }
    }
}
