/*
 * Plays one downloaded speech clip with MediaPlayer on the main thread, while a single worker
 * thread checks it again and again through the protocol flow and records it in the speech journal.
 * start prepares the player from in-memory bytes. When it is prepared, verify checks the clip and
 * begins playback in the journal off the main thread, then starts the player and repeats the check
 * every two seconds. A 250 ms tick and a routing listener fail playback when the owner stops being
 * current or the output route changes. Natural completion writes a completion record with the
 * permit and reports through complete. Every other exit goes through fail, which closes once and
 * calls failed, and the closed and ended flags make late player, timer and worker callbacks do
 * nothing.
 */
package com.dorvinix.live

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioRouting
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

internal class SceneSpeechPlayer(
    private val context: Context,
    private val playable: SceneSpeechPlayable,
    profile: ConnectionProfile,
    private val current: () -> Boolean,
    private val status: (String) -> Unit,
    private val complete: (SceneSpeechCompletion) -> Unit,
    private val failed: () -> Unit,
    private val sharedAudio: CloudLocalAudioLease? = null,
) : Closeable {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Daemon single-thread executor, so validation and journal writes run off the main thread one
     * at a time, in order.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "kirin-original-speech-watch").also { it.isDaemon = true }
    }
    private val journal = SceneSpeechJournal(SceneSpeechSqlite.get(context))
    private val api = SceneProtocolApi(profile.endpoint, profile.token, false, timeoutSeconds = 3L)
    private val route = AuditionPlaybackRoute()
    private val flow = SceneSpeechFlow(
        api,
        SceneProtocolFlow(
            api,
            profile.namespace,
            false,
            { b ->
                SceneProtocolJournal(
                    File(context.filesDir, "scene-protocol-journal"),
                    File(context.filesDir, "scene-creation-journal"),
                    b,
                )
            },
            { BundleJson.map(JSONObject(BundleJson.utf8(it))) },
            { !closed && !ended && ownerCurrent() },
        ),
        journal,
        { BundleJson.map(JSONObject(BundleJson.utf8(it))) },
        { !closed && !ended && ownerCurrent() },
    )
    private var source: MemoryPreviewAudio? = null
    private var player: MediaPlayer? = null
    private var permit: SceneSpeechPlayPermit? = null
    private var lease: CloudLocalAudioLease? = null
    private var routing: AudioRouting.OnRoutingChangedListener? = null
    /**
     * Volatile because the guard lambdas given to flow, journal and source read these flags from
     * other threads; ended stops playback events, and closed marks full teardown.
     */
    @Volatile private var closed = false
    @Volatile private var ended = false
    private var started = false
    private var checking = false
    /**
     * Each verify takes a new serial; its timeout and post-back act only while the serial still
     * matches, so stale checks are ignored.
     */
    private var checkSerial = 0L

    val active: Boolean get() = !closed
    val playing: Boolean get() = started && !closed && !ended

    internal fun outputDiagnostics(): PlaybackOutputSnapshot {
        // Must be called on the main thread; once shut down or no longer owned it reports
        // NO_PLAYER, and focus comes from the shared lease when given, otherwise from this
        // player's own lease.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed || ended || !ownerCurrent()) {
            return PlaybackOutputSnapshot(PlaybackRouteState.NO_PLAYER)
        }
        return NativePlaybackOutputReader.sample(
            player = player,
            focus = (sharedAudio ?: lease)?.diagnosticSnapshot() ?: PlaybackFocusSnapshot(),
            nativePlaying = started,
        )
    }

    /**
     * Without a shared lease only current() decides ownership.
     */
    private fun ownerCurrent(): Boolean = current() && (sharedAudio?.active ?: true)

    private fun observeRoute() {
        val active = player ?: return
        // Any route change reported after playback started fails playback.
        if (started && route.changed(NativePlaybackOutputReader.sample(active, PlaybackFocusSnapshot(), true))) {
            fail()
        }
    }

    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper())
        try {
            sceneRequire(!closed && ownerCurrent(), "scene_protocol_cancelled")
            // Acquires its own focus lease only when no shared one was passed; losing that lease
            // fails playback.
            if (sharedAudio == null) lease = CloudLocalAudioLease.acquire(context) { fail() }
            source = MemoryPreviewAudio(playable.download.bytes) { !closed && !ended && ownerCurrent() }
            val next = MediaPlayer()
            player = next
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            next.setDataSource(source!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                routing = AudioRouting.OnRoutingChangedListener { routed ->
                    if (routed === next && player === next && started && !closed && !ended) observeRoute()
                }.also { next.addOnRoutingChangedListener(it, main) }
            }
            next.setOnPreparedListener { value ->
                if (player === value && !closed && !ended) {
                    // A zero or unreadable duration counts as an unusable clip; otherwise the
                    // first verify also starts playback.
                    if (runCatching { value.duration > 0 }.getOrDefault(false)) verify(start = true) else fail()
                }
            }
            // Completion while the owner is no longer current counts as failure, not as a finished
            // segment.
            next.setOnCompletionListener { value -> if (player === value && started && !closed && !ended) if (ownerCurrent()) finishNaturally() else fail() }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            next.setOnErrorListener { value, _, _ -> if (player === value && !closed) fail(); true }
            next.prepareAsync()
            status("正在准备本段音频…")
            main.post(localTick)
            // Watchdog: if prepare plus the first check have not started playback within 10
            // seconds, playback fails.
            main.postDelayed({ if (!closed && !ended && !started) fail() }, 10_000)
        } catch (_: Exception) {
            fail()
        }
    }

    private val localTick = object : Runnable {
        override fun run() {
            if (closed || ended) return
            if (!ownerCurrent()) {
                fail()
                return
            }
            if (started) observeRoute()
            // Reposts itself every 250 ms until closed or ended.
            if (!closed && !ended) main.postDelayed(this, 250)
        }
    }

    private fun verify(start: Boolean = false) {
        if (closed || ended) return
        // A new check while one is still pending counts as failure rather than being queued.
        if (!ownerCurrent() || checking) {
            fail()
            return
        }
        checking = true
        val serial = ++checkSerial
        // Per-check timeout of 7 seconds that fires only if this same check is still pending.
        main.postDelayed({ if (!closed && !ended && checking && checkSerial == serial) fail() }, 7_000)
        worker.execute {
            val value = runCatching {
                flow.validate(playable.review.record, playable.metadata, playable.review.account)
                // Only the first check begins playback in the journal and yields the permit; later
                // checks yield null.
                if (start) journal.beginPlayback(playable.metadata, true) {
                    !closed && !ended && ownerCurrent()
                } else null
            }
            main.post {
                // Clears the flag only when no newer check was started or invalidated by close.
                if (checkSerial == serial) checking = false
                if (closed || ended) return@post
                if (!ownerCurrent()) {
                    fail()
                    return@post
                }
                value.onSuccess { result ->
                    if (start) {
                        permit = result
                        try {
                            player!!.start()
                            started = true
                            observeRoute()
                            if (!closed) status("正在播放本段；结束后确认本场进度。观众收声尚未验证。")
                        } catch (_: Exception) {
                            fail()
                        }
                    }
                    // After any successful check, including the first, the next one is scheduled 2
                    // seconds later.
                    if (!closed && !ended) main.postDelayed({ verify() }, 2_000)
                }.onFailure { fail() }
            }
        }
    }

    private fun releaseAudio() {
        // Drops every pending tick, watchdog, timeout and scheduled verify posted through this
        // handler.
        main.removeCallbacksAndMessages(null)
        route.close()
        val active = player
        // Cleared before stop and release so the listener identity checks reject any late
        // callbacks.
        player = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            routing?.let { listener -> runCatching { active?.removeOnRoutingChangedListener(listener) } }
        }
        routing = null
        if (active != null) {
            runCatching {
                active.setOnCompletionListener(null)
                active.setOnPreparedListener(null)
                active.setOnErrorListener(null)
            }
            runCatching { active.stop() }
            runCatching { active.release() }
        }
        source?.close()
        source = null
        playable.close()
        // Only this player's own lease is closed; a shared lease stays with its owner.
        lease?.close()
        lease = null
    }

    private fun finishNaturally() {
        // Completion without a permit means journal playback never began, so it is treated as
        // failure.
        val final = permit ?: run {
            fail()
            return
        }
        // ended is set before release so callbacks stop, while closed stays false until the
        // completion record is written.
        ended = true
        releaseAudio()
        api.cancel()
        worker.execute {
            val value = runCatching {
                journal.completed(final) {
                    !closed && ownerCurrent()
                }
            }
            main.post {
                if (closed) return@post
                if (!ownerCurrent()) {
                    fail()
                    return@post
                }
                // Audio is already released here, so only the flag and the worker shutdown remain.
                closed = true
                worker.shutdown()
                value.onSuccess { complete(it) }.onFailure { failed() }
            }
        }
    }

    /**
     * Returns early once closed, so complete or failed is reported at most once.
     */
    private fun fail() {
        if (closed) return
        close()
        failed()
    }

    override fun close() {
        if (closed) return
        closed = true
        ended = true
        // Bumping the serial invalidates any pending check timeout and its post-back.
        checkSerial += 1
        api.cancel()
        releaseAudio()
        worker.shutdown()
    }
}
