/*
 * Auditions a stored voice-clone sample on the main thread, pinning its file on a background
 * worker first. play opens a gate ticket and an audio-focus lease, pins the draft, then builds a
 * MediaPlayer whose release is registered with the ticket; stop, callable from any thread, tears
 * this down. A watchdog samples playback and stops it if position stalls. Each instance plays
 * once, since play requires no earlier ticket and the worker is shut down after its one task.
 */
package com.dorvinix.live

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.Closeable
import java.util.concurrent.Executors

internal class VoiceCloneLocalPreview(
    private val context: Context,
    private val files: VoiceCloneFiles,
    private val gate: VoiceCloneImportGate,
    private val current: () -> Boolean,
    private val status: (String) -> Unit,
    private val ended: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "kirin-local-clone-preview").apply { isDaemon = true }
    }
    private var ticket: VoiceCloneImportTicket? = null
    private var player: MediaPlayer? = null
    private var cleanup: Closeable? = null
    private var stopped = false
    /**
     * The watch lives only while not stopped, the identity and ticket are current, a player exists
     * and the binding has a descriptor; a stall report stops playback.
     */
    private val monitor = PlaybackWatchdogMonitor(
        SystemClock::elapsedRealtime,
        { action, delay -> main.postDelayed(action, delay); Unit },
        { action -> main.removeCallbacks(action); Unit },
        { watch ->
            !stopped && current() && ticket?.isCurrent() == true &&
                player != null && watch.binding.descriptorId.isNotBlank()
        },
        { player?.let { PlaybackWatchSample(it.currentPosition.toLong(), it.isPlaying) } },
        { _, _ ->
            stop("本机样本播放器未继续前进，已停止；没有重新合成或上传。")
        },
    )

    fun play(draft: VoiceCloneDraft) {
        // One play per instance, not yet stopped, identity still current; otherwise
        // IllegalStateException.
        check(ticket == null && !stopped && current())
        val handle = gate.beginRecording().also { ticket = it }
        // If the lease cannot be acquired, the new ticket is cancelled and finished so the gate
        // keeps no open run, then the error propagates.
        val lease = try {
            CloudLocalAudioLease.acquire(context) {
                CloudRecordingInterruption.deliver(handle, ticket) {
                    stop("音频焦点已改变，本机样本试听已停止。")
                }
            }
        } catch (error: Throwable) {
            handle.cancel()
            handle.finish()
            throw error
        }
        // Runs when the ticket settles on any path: the lease is released and the end callback is
        // posted to the main thread.
        handle.onSettled {
            runCatching { lease.close() }
            main.post(ended)
        }

        status("正在核对本机样本，尚未播放。")
        worker.execute {
            val draftResult = runCatching {
                check(current())
                // Identity is checked again after pinning, since it can change while the worker
                // blocks; the pin is closed before failing.
                files.pinForPreparation(draft, handle).also {
                    if (!current()) {
                        it.close()
                        throw IllegalStateException("identity_changed")
                    }
                }
            }
            main.post {
                val pinned = draftResult.getOrNull()
                // Stopped or superseded during pinning: the ticket is settled here, because no
                // cleanup is registered yet for stop to finish.
                if (stopped || !current() || !handle.isCurrent()) {
                    pinned?.close()
                    handle.cancel()
                    handle.finish()
                    worker.shutdown()
                    return@post
                }
                if (pinned == null) {
                    status("本机样本无法读取或校验不一致，未播放。 ")
                    handle.finish()
                    worker.shutdown()
                    return@post
                }
                try {
                val nextPlayer = MediaPlayer()
                player = nextPlayer
                // Releases player and pin together at most once, whichever of stop, the gate or
                // the error path closes it first.
                val nextCleanup = object : Closeable {
                    private var released = false

                    @Synchronized
                    override fun close() {
                        if (!released) {
                            nextPlayer.release()
                            pinned.close()
                            released = true
                        }
                    }
                }
                cleanup = nextCleanup
                // Once registered, the gate can close it, and stop finishes the ticket itself.
                handle.register(nextCleanup)
                val binding = PlaybackWatchBinding(
                    draft.namespace,
                    handle.connectionEpoch,
                    "local-clone-preview",
                    handle.generation,
                    draft.id,
                    0L,
                    0L,
                    draft.id,
                    draft.sample.sha256,
                    "audition",
                )
                val playback = monitor.begin(binding, "preparing")
                // Starts only if this player is still active, nothing changed during preparation
                // and the monitor still accepts this playback.
                nextPlayer.setOnPreparedListener { prepared ->
                    if (player !== prepared || stopped || !current() ||
                        !handle.isCurrent() || !monitor.prepared(playback)
                    ) {
                        stop("页面或身份已改变，本机试听未开始。")
                    } else try {
                        prepared.start()
                        monitor.started(playback)
                        status("正在试听本机样本；没有上传或调用云端合成。")
                    } catch (error: Exception) {
                        stop("本机样本试听未能开始。")
                    }
                }
                nextPlayer.setOnCompletionListener { completed ->
                    if (player === completed && !stopped) {
                        monitor.completed(playback)
                        stop("本机样本试听完成。")
                    }
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                nextPlayer.setOnErrorListener { _, _, _ ->
                    stop("本机样本无法播放，已停止。")
                    true
                }
                nextPlayer.setDataSource(pinned.file.absolutePath)
                nextPlayer.prepareAsync()
                } catch (error: Throwable) {
                    pinned.close()
                    stop("本机样本试听未能开始。")
                    if (cleanup == null) handle.finish()
                } finally {
                    worker.shutdown()
                }
            }
        }
    }

    fun stop(message: String = "本机样本试听已停止。") {
        // Re-posts itself so teardown and field changes all run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { stop(message) }
            return
        }
        // The first call wins; later messages are dropped.
        if (stopped) return
        stopped = true
        monitor.cancel()
        runCatching {
            val active = player
            if (active?.isPlaying == true) active.pause()
        }
        val active = ticket
        active?.let {
            cleanup?.let { owned -> runCatching { it.closeResource(owned) } }
            it.cancel()
            // Without a registered cleanup, the pending preparation callback settles the ticket.
            if (cleanup != null) it.finish()
        }
        // Cleared so late callbacks from this player fail their identity check and do nothing.
        player = null
        status(message)
    }
}
