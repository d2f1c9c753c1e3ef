/*
 * Plays synthesized clone audio locally from an in-memory buffer while an import-gate ticket and
 * an audio lease are held. It stops on identity change, focus loss, expiry, completion or player
 * error. play must run on the main thread and succeeds at most once per instance: it takes the
 * ticket, acquires the lease, wraps the bytes in a MediaDataSource and prepares a MediaPlayer
 * asynchronously. A 500 ms check and the player callbacks all funnel into stop, which runs once,
 * on the main thread, and hands the player and source to the ticket for release.
 */
package com.dorvinix.live

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.Closeable

internal class VoiceCloneV2Preview(
    private val context: Context,
    private val gate: VoiceCloneImportGate,
    private val current: () -> Boolean,
    private val status: (String) -> Unit,
    private val ended: () -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private var ticket: VoiceCloneImportTicket? = null
    private var player: MediaPlayer? = null
    private var cleanup: Closeable? = null
    private var startedAt = 0L
    private var expiresAt = 0L
    private var stopped = false
    /**
     * Re-posts itself every 500 ms until stopped. It stops playback if current() turns false, the
     * clock reads earlier than the start time, or the expiry passes.
     */
    private val expiration = object : Runnable {
        override fun run() {
            if (stopped) return
            val now = System.currentTimeMillis()
            if (!current() || now < startedAt || now >= expiresAt) {
                stop("客户、授权或试听时效已变化，已停止本机试听。")
                return
            }
            main.postDelayed(this, 500)
        }
    }

    fun play(bytes: ByteArray, expiry: Long) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Rejects a call after stop or after an earlier play, a stale identity, empty audio, or an
        // expiry already passed; the bytes are wiped before throwing.
        if (stopped || ticket != null || !current() || bytes.isEmpty() ||
            expiry <= System.currentTimeMillis()
        ) {
            bytes.fill(0)
            error("试听结果已过期或身份变化。")
        }
        val audioTicket = try {
            gate.beginRecording()
        } catch (error: Throwable) {
            bytes.fill(0)
            throw error
        }
        ticket = audioTicket
        // If the lease cannot be taken, the ticket is cancelled and finished before rethrowing,
        // since nothing else holds it yet.
        val lease = try {
            CloudLocalAudioLease.acquire(context) {
                stop("音频焦点变化，本机试听已停止。")
            }
        } catch (error: Throwable) {
            bytes.fill(0)
            audioTicket.cancel()
            audioTicket.finish()
            throw error
        }
        // Once the ticket settles, the lease is closed and ended() is delivered on the main
        // thread.
        audioTicket.onSettled {
            runCatching { lease.close() }
            main.post { ended() }
        }
        val source = object : MediaDataSource() {
            private var closed = false

            @Synchronized
            override fun getSize(): Long = if (closed) 0 else bytes.size.toLong()

            @Synchronized
            override fun readAt(
                position: Long,
                buffer: ByteArray,
                offset: Int,
                size: Int
            ): Int {
                // Reads past the end or after close return -1. With 100 bytes, readAt(90, buf, 0,
                // 32) copies 10.
                if (closed || position < 0 || position >= bytes.size) return -1
                val copied = minOf(size, bytes.size - position.toInt())
                System.arraycopy(bytes, position.toInt(), buffer, offset, copied)
                return copied
            }

            @Synchronized
            override fun close() {
                if (closed) return
                closed = true
                // Closing wipes the audio, so getSize drops to 0 and later reads end.
                bytes.fill(0)
            }
        }
        try {
            val created = MediaPlayer()
            player = created
            // Releases the player before the source it reads from, at most once; it is registered
            // with the ticket so stop can close it through the ticket.
            val resource = object : Closeable {
                private var released = false

                @Synchronized
                override fun close() {
                    if (released) return
                    created.release()
                    source.close()
                    released = true
                }
            }
            cleanup = resource
            audioTicket.register(resource)
            startedAt = System.currentTimeMillis()
            expiresAt = expiry
            created.setOnPreparedListener { prepared ->
                if (player == prepared && !stopped && current() && audioTicket.isCurrent()) {
                    val now = System.currentTimeMillis()
                    if (now >= startedAt && now < expiresAt) {
                        try {
                            prepared.start()
                            status("正在本机试听首次合成音频；没有发送到直播间。")
                        } catch (_: Throwable) {
                            stop("首次合成音频未能播放。")
                        }
                    } else stop("客户或试听时效已变化，未播放。")
                } else stop("客户或试听时效已变化，未播放。")
            }
            created.setOnCompletionListener { completed ->
                if (player === completed && !stopped) stop("本机试听完成；没有发送到直播间。")
            }
            created.setOnErrorListener { _, _, _ ->
                stop("首次合成音频无法播放，已停止。")
                // Returning true marks the error handled, so the completion listener is not called
                // afterwards.
                true
            }
            created.setDataSource(source)
            created.prepareAsync()
            main.post(expiration)
        } catch (error: Throwable) {
            // If setup failed before cleanup existed, the source and ticket are closed here
            // directly; otherwise stop passes cleanup to the ticket.
            if (cleanup == null) source.close()
            stop("首次合成音频未能播放。")
            if (cleanup == null) audioTicket.finish()
            throw error
        }
    }

    fun stop(message: String = "本机试听已停止。") {
        // Calls from other threads are re-posted to the main looper, where all of this state is
        // read and written.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { stop(message) }
            return
        }
        // Only the first stop pauses, releases and reports; later calls and their messages are
        // dropped.
        if (stopped) return
        stopped = true
        main.removeCallbacks(expiration)
        player?.let { playing -> runCatching { if (playing.isPlaying) playing.pause() } }
        ticket?.let { audioTicket ->
            cleanup?.let { resource -> runCatching { audioTicket.closeResource(resource) } }
            audioTicket.cancel()
            // finish runs here only when cleanup exists; failures before that point finish the
            // ticket in play's own catch blocks.
            if (cleanup != null) audioTicket.finish()
        }
        player = null
        status(message)
    }
}
