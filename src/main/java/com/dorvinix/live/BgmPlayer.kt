/*
 * Plays locally imported background music for one scoped session, with all work on the main
 * thread, trying tracks in a rotated order until one prepares and starts. enable and observe let
 * BgmPolicy decide whether playback may run. ensurePlaying and playCandidate pin a track from
 * BgmLibrary, get a policy ticket, build a MediaPlayer and start it once it is prepared and output
 * focus is granted. Each asynchronous callback first checks that its player is still nativePlayer
 * and that its ticket is still accepted, so stale callbacks do nothing. Speech takes and releases
 * ducking leases, and ramp steps the volume along the ducking envelope; stopNative tears
 * everything down and can remember the playback position.
 */
package com.dorvinix.live

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.IOException

/**
 * status receives every user-facing message; focusUnavailable is called right after the player
 * suspends because focus.acquire returned null.
 */
internal class BgmPlayer(
    private val context: Context,
    private val main: Handler,
    private val focus: PlaybackAudioFocus,
    private val status: (String) -> Unit,
    private val focusUnavailable: () -> Unit,
) {
    val policy = BgmPolicy()
    private val duck = BgmDuckingPolicy()
    private var library: BgmLibrary? = null
    /**
     * pin is the track currently held from the library; stopNative releases it, and playCandidate
     * releases it itself when revision lookup or allocate fails.
     */
    private var pin: BgmPinnedTrack? = null
    private var ids: List<String> = emptyList()
    private var nativePlayer: MediaPlayer? = null
    private var playing = false
    private var activeId: String? = null
    /**
     * savedTrackId and savedPositionMs are set only by stopNative(true). They are used only when
     * the next prepared track has the same id, and are cleared on a scope change, next(), disable
     * and a successful start.
     */
    private var savedTrackId: String? = null
    private var savedPositionMs = 0L
    /**
     * Both runnables are pending on main and are removed during teardown so they cannot fire
     * against a newer player.
     */
    private var rampTask: Runnable? = null
    private var prepareTimeout: Runnable? = null
    private var outputLease: PlaybackFocusPolicy.Lease? = null

    val isPlaying: Boolean get() = playing
    private fun now() = SystemClock.elapsedRealtime()

    // All player state is confined to the main thread.
    private fun serial() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    /**
     * A null scope gives false, because null never equals the given namespace string.
     */
    fun enabledFor(namespace: String, session: String): Boolean {
        return policy.enabled &&
            policy.scope?.namespace == namespace && policy.scope?.sessionId == session
    }

    @Throws(IOException::class)
    fun enable(scope: BgmScope, sessionStatus: String, audioMode: Boolean) {
        serial()
        // After every track failed, the policy stays blocked with this barrier; a fresh enable
        // clears it so the library is tried again.
        if (policy.barrier == "music_failed") {
            stopNative()
            policy.clear()
        }
        val next = BgmLibrary(File(context.filesDir, "bgm"), scope.namespace)
        val snapshot = next.snapshot()
        // Throws IllegalArgumentException for an empty library before the library, ids or gain are
        // replaced.
        require(snapshot.tracks.isNotEmpty()) { "请先导入本机音乐。" }
        // A different scope drops the remembered position so it cannot carry into another session.
        if (policy.scope != scope) {
            stopNative()
            savedTrackId = null
            savedPositionMs = 0
        }
        library = next
        ids = snapshot.preferences.trackIds
        duck.setBaseGain(snapshot.preferences.baseGain, now())
        policy.enable(scope, sessionStatus, audioMode)
        if (policy.runnable) ensurePlaying() else stopNative(true).also {
            status("本场已启用，等待明确开始或恢复；仅本机播放。")
        }
    }

    fun observe(
        scope: BgmScope,
        sessionStatus: String,
        audioMode: Boolean,
        resume: BgmResumeTicket? = null,
        receiptResolved: Boolean = true,
    ) {
        serial()
        if (policy.scope == null) return
        // A scope mismatch, audio mode off or a stopped session disables fully instead of pausing;
        // with no scope nothing was enabled, so observe returns earlier.
        if (policy.scope != scope || !audioMode || sessionStatus == "stopped") {
            disable()
            return
        }
        // The resume ticket is applied before policy.observe, so that observe sees it.
        resume?.let { policy.acceptResume(it, scope, sessionStatus, receiptResolved) }
        policy.observe(scope, sessionStatus, audioMode)
        if (policy.runnable) ensurePlaying() else stopNative(true).also {
            status("背景音乐已暂停；等待手动恢复并核对本场。")
        }
    }

    fun beginExplicitResume(): BgmResumeTicket? {
        serial()
        // Stops with remember=true before issuing the ticket, so the resumed track can seek back
        // to its position.
        stopNative(true)
        return policy.beginExplicitResume()
    }

    fun beginReceiptRecheck(consumed: BgmResumeTicket?): BgmResumeTicket? {
        serial()
        return policy.beginReceiptRecheck(consumed)
    }

    fun suspend(reason: String) {
        serial()
        policy.suspend(reason)
        stopNative(true)
        status("背景音乐已暂停；请核对并手动恢复。")
    }

    fun disable() {
        serial()
        policy.clear()
        stopNative()
        library = null
        ids = emptyList()
        activeId = null
        savedTrackId = null
        savedPositionMs = 0
        status("背景音乐未启用 · 仅本机播放")
    }

    fun destroy() {
        disable()
        duck.reset(now())
    }

    fun setBaseGain(gain: Double) {
        serial()
        duck.setBaseGain(gain, now())
        ramp()
        if (playing) publishPlaying()
    }

    fun next() {
        serial()
        if (!policy.runnable) return
        val candidate = nextId()
        // Clearing the saved position makes the skipped-to track start at zero even when it is the
        // same id, as in a one-track list.
        savedTrackId = null
        savedPositionMs = 0
        stopNative()
        playCandidate(BgmFailureTraversal(rotated(candidate)), candidate)
    }

    fun speechReady(cueId: String, instanceId: String, ready: (BgmDuckLease) -> Unit): BgmDuckLease {
        serial()
        val lease = duck.acquire(cueId, instanceId, now())
        ramp()
        // When nothing is playing there is nothing to duck, so ready is posted at once, and only
        // if the lease is still current.
        if (!playing) {
            main.post { if (duck.current(lease)) ready(lease) }
            return lease
        }
        // Give the ramp a short head start before the speech is allowed to begin.
        main.postDelayed({
            if (!duck.current(lease)) return@postDelayed
            val ticket = policy.currentTrack
            val player = nativePlayer
            if (playing && ticket != null && player != null && policy.accepts(ticket)) {
                // Jumps straight to the duck target instead of waiting for the ramp to finish.
                if (runCatching { player.setVolume(duck.target().toFloat(), duck.target().toFloat()) }.isFailure) {
                    musicFailed("背景音乐压低失败，已停止音乐；语音可继续。")
                } else {
                    publishPlaying()
                }
            }
            if (duck.current(lease)) ready(lease)
        }, 80)
        return lease
    }

    fun speechCurrent(lease: BgmDuckLease?): Boolean = duck.current(lease)

    fun speechEnded(lease: BgmDuckLease?) {
        serial()
        duck.release(lease, now())
        ramp()
        if (playing) publishPlaying()
    }

    private fun ensurePlaying() {
        if (nativePlayer != null || !policy.runnable) return
        // Resumes the previous track if it is still listed, otherwise the first; an empty list
        // gives null.
        val first = activeId?.takeIf(ids::contains) ?: ids.firstOrNull()
        playCandidate(BgmFailureTraversal(rotated(first)), first)
    }

    private fun rotated(first: String?): List<String> {
        // For ids [a,b,c] and first b, start is 1, giving [b,c] + [a] = [b,c,a]; a null or unknown
        // first gives indexOf -1, coerced to 0, so the order is unchanged.
        val start = ids.indexOf(first).coerceAtLeast(0)
        return ids.drop(start) + ids.take(start)
    }

    private fun nextId(): String? {
        if (ids.isEmpty()) return null
        // For ids [a,b,c]: activeId c gives (2+1) mod 3 = 0, so a; a null activeId gives -1+1 = 0,
        // also a.
        return ids[(ids.indexOf(activeId) + 1).mod(ids.size)]
    }

    private fun playCandidate(traversal: BgmFailureTraversal, preferred: String? = null) {
        if (!policy.runnable) return
        // When the traversal yields no candidate, the whole list has been tried and playback is
        // marked failed.
        val candidate = traversal.next(preferred) ?: run {
            musicFailed("本机音乐均无法播放，已停止音乐；正常语音不受影响。请检查曲库后重新启用。")
            return
        }
        // A track that cannot be pinned is skipped by recursing on the same traversal with no
        // preferred id.
        val acquired = runCatching { library!!.pin(candidate) }.getOrElse {
            playCandidate(traversal)
            return
        }
        val revision = runCatching { library!!.snapshot().revision }
            .getOrElse {
                acquired.release()
                playCandidate(traversal)
                return
            }
        // A refused ticket releases the pin and stops quietly, without a failure message or
        // another candidate.
        val ticket = policy.allocate(revision, acquired.track.id, acquired.track.sha256) ?: run {
            acquired.release()
            return
        }
        pin = acquired
        activeId = candidate
        // Ignores players that were replaced or tickets no longer accepted; otherwise tears down
        // and tries the next candidate.
        fun fail(player: MediaPlayer) {
            if (nativePlayer != player || !policy.accepts(ticket)) return
            stopNative()
            playCandidate(traversal)
        }
        fun start(player: MediaPlayer) {
            if (nativePlayer != player || playing || !policy.accepts(ticket) || pin != acquired) return
            prepareTimeout?.let(main::removeCallbacks)
            prepareTimeout = null
            val lease = focus.acquire("bgm")
            if (lease == null) {
                // No focus suspends playback with the remembered position, then notifies the
                // caller.
                suspend("focus")
                focusUnavailable()
                return
            }
            outputLease = lease
            try {
                val start = duck.nativeStartGain(now()).toFloat()
                player.setVolume(start, start)
                // Rechecks the player, the ticket and the focus lease after setVolume, just before
                // player.start().
                if (nativePlayer != player || !policy.accepts(ticket) || !focus.isCurrent(lease)) {
                    stopNative()
                    return
                }
                player.start()
                savedTrackId = null
                savedPositionMs = 0
                playing = true
                publishPlaying()
            } catch (_: Exception) {
                fail(player)
            }
        }
        try {
            val player = MediaPlayer()
            // Assigned before setup, so the catch block's stopNative releases a half-built player.
            nativePlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(acquired.file.absolutePath)
            player.setOnPreparedListener { prepared ->
                if (nativePlayer != prepared || !policy.accepts(ticket) || pin != acquired) return@setOnPreparedListener
                // Example: a saved 200000 ms on a 180000 ms track gives resume >= duration, so
                // that track is dropped and the next candidate is tried.
                val resume = savedPositionMs.takeIf { savedTrackId == candidate } ?: 0L
                if (resume >= acquired.track.durationMs) {
                    savedTrackId = null
                    savedPositionMs = 0
                    stopNative()
                    playCandidate(traversal)
                } else if (resume > 0) {
                    // On the seek path, start waits for the seek to complete.
                    prepared.setOnSeekCompleteListener { seeked -> start(seeked) }
                    runCatching { prepared.seekTo(resume, MediaPlayer.SEEK_CLOSEST) }
                        .onFailure { fail(prepared) }
                } else {
                    start(prepared)
                }
            }
            // On completion, a fresh traversal starts from the following id, so failures later on
            // rotate from there.
            player.setOnCompletionListener {
                if (nativePlayer != it || !policy.accepts(ticket)) return@setOnCompletionListener
                val upcoming = nextId()
                stopNative()
                playCandidate(BgmFailureTraversal(rotated(upcoming)), upcoming)
            }
            player.setOnErrorListener { source, _, _ ->
                fail(source)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // If preparing takes more than 10 seconds, the player is treated as failed.
            val timeout = Runnable { if (nativePlayer == player && policy.accepts(ticket)) fail(player) }
            prepareTimeout = timeout
            main.postDelayed(timeout, 10_000)
            player.prepareAsync()
            status("正在准备本机音乐；尚未开始播放。")
        } catch (_: Exception) {
            stopNative()
            playCandidate(traversal)
        }
    }

    private fun musicFailed(message: String) {
        // The music_failed barrier stays until enable clears it.
        policy.suspend("music_failed")
        stopNative()
        status(message)
    }

    private fun publishPlaying() {
        val phase = if (duck.activeCount() > 0) "背景音乐已压低" else "背景音乐播放中"
        status("$phase · ${pin?.track?.displayName ?: "本机音乐"} · 仅本机输出")
    }

    // Steps the player volume along the current ducking envelope until it finishes or is superseded.
    private fun ramp() {
        // Cancels any earlier ramp before a new one is scheduled.
        rampTask?.let(main::removeCallbacks)
        rampTask = null
        val player = nativePlayer ?: return
        val ticket = policy.currentTrack ?: return
        if (!playing || !policy.accepts(ticket)) return
        val envelope = duck.envelope
        val task = object : Runnable {
            override fun run() {
                // A new envelope generation, from acquire, release or setBaseGain, ends this task.
                if (nativePlayer != player || !playing || !policy.accepts(ticket) ||
                    envelope.generation != duck.envelope.generation
                ) return
                val value = duck.value(now()).toFloat()
                if (runCatching { player.setVolume(value, value) }.isFailure) {
                    musicFailed("背景音乐音量调整失败，已停止音乐。")
                    return
                }
                // Repeats every 16 ms until the envelope's end time, then clears rampTask.
                if (now() < envelope.startMs + envelope.durationMs) main.postDelayed(this, 16)
                else rampTask = null
            }
        }
        rampTask = task
        // The first step runs at once, on the caller's turn of the main thread.
        task.run()
    }

    private fun stopNative(remember: Boolean = false) {
        if (remember && playing) {
            runCatching { nativePlayer?.currentPosition?.toLong() }.getOrNull()?.let { current ->
                savedPositionMs = current.coerceIn(0L, pin?.track?.durationMs ?: 0L)
                savedTrackId = activeId
            }
        }
        // Invalidates the policy's current track before teardown, together with the ticket checks
        // that the callbacks above make.
        policy.invalidateTrack()
        playing = false
        rampTask?.let(main::removeCallbacks)
        rampTask = null
        prepareTimeout?.let(main::removeCallbacks)
        prepareTimeout = null
        val player = nativePlayer
        nativePlayer = null
        // Listeners are cleared before stop so nothing calls back into this object; release runs
        // in a separate runCatching, so a failing stop still releases the player.
        player?.runCatching {
            setOnPreparedListener(null)
            setOnSeekCompleteListener(null)
            setOnCompletionListener(null)
            setOnErrorListener(null)
            stop()
        }
        player?.runCatching { release() }
        val oldPin = pin
        pin = null
        oldPin?.release()
        // The focus lease is released last, after the player and the pin.
        focus.release(outputLease)
        outputLease = null
    }
}
