/*
 * Shows a local rehearsal-preview screen that lists a customer's stored reply items, plays one
 * item's audio from memory and can show its text, while repeatedly checking that the captured
 * connection is still the one in use. Each network step runs on a single-thread executor through a
 * fresh LiveCheckTransport. Results come back through `main.post` and are applied only if
 * `current()` still holds and the `generation` captured before the work is unchanged.
 * `invalidate()`, called on pause, on destroy or on a change to connection prefs, replaces
 * `generation`, cancels transports and stops audio, so any result still in flight is dropped.
 * Playback runs through load, play, startAudio and then prepared, which lists again before
 * starting, and finally a watch loop that lists every five seconds.
 */
package com.dorvinix.live

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.Executors

class ReplyPreviewActivity : Activity() {
    private lateinit var store: LocalStore
    private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    private lateinit var prefs: SharedPreferences
    /**
     * Held in a field so that onDestroy can unregister this same listener instance.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs list, text and audio reads and the pre-start check one at a time, which serialises
     * them.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Used only for watch re-checks, so a watch check never waits behind a load, text or audio
     * read.
     */
    private val watchWorker = Executors.newSingleThreadExecutor()
    /**
     * Runs cancellation of a transport handed back by the audio gate, which keeps that cancel call
     * off the main thread.
     */
    private val cancelWorker = Executors.newSingleThreadExecutor()
    /**
     * Volatile because worker threads write it while `closeTransport()` on the main thread reads
     * and cancels it.
     */
    @Volatile private var transport: LiveCheckTransport? = null
    @Volatile private var watchTransport: LiveCheckTransport? = null
    private var watchDeadline: Runnable? = null
    private var nextWatch: Runnable? = null
    /**
     * A play request takes a ticket from `snapshot()` and binds its transport to that ticket.
     * `stop()` can then hand back a bound transport to cancel, which lets stopping audio abort an
     * audio read already in progress.
     */
    private val audioReadGate = ReplyPreviewAudioReadGate<LiveCheckTransport>()
    private val barrier = ConnectionIdentityLifecycle.barrier
    @Volatile private var visible = false
    @Volatile private var invalid = false
    /**
     * Replaced only in `invalidate()`, so every posted callback that captured the old value skips
     * its work.
     */
    @Volatile private var generation = UUID.randomUUID()
    /**
     * Replaced on every `stopWatch()`, so watch runnables scheduled earlier fail their `valid()`
     * check.
     */
    @Volatile private var watchGeneration = UUID.randomUUID()
    /**
     * Ticket of the audio read currently inside `work()`, or null. The Stop button reads it to
     * choose its message, and work's finally block clears it.
     */
    private var pendingAudio: UUID? = null

    private lateinit var status: TextView
    private lateinit var rows: LinearLayout
    private lateinit var reload: Button

    private var player: MediaPlayer? = null
    private var activeItem: ReplyPreviewItem? = null
    private var source: PreviewMemoryAudio? = null
    private var lease: CloudLocalAudioLease? = null
    private var account: CreditInstanceAccount? = null
    /**
     * True from the start of `work()` until its finally block posts back. It blocks overlapping
     * load, text and play requests.
     */
    private var busy = false

    /**
     * Example: at density 2.75, `dp(20)` gives 55 pixels, with the fraction truncated.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Also called from worker threads. It requires the stored endpoint and token to still equal
     * the captured ones, no session id and no PlaybackService activity, so previewing is refused
     * while a live session or its playback recovery exists.
     */
    private fun current(): Boolean = visible && !invalid && ::capture.isInitialized &&
            barrier.current(capture.ticket) &&
            store.profile().let { profile ->
                profile.endpoint == capture.value.endpoint && profile.token == capture.value.token
            } && store.sessionId.isBlank() &&
            !PlaybackService.alive && !PlaybackService.awaitingPlaybackRecovery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps screenshots and non-secure displays from showing the reply text.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore(this)
        // Captured once. If the stored profile changes later, `current()` turns false; the screen
        // does not switch to the new target.
        capture = store.captureConnection()
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // A change to any of these three keys closes the screen. Because `invalidate()` leaves
        // `invalid` true, the screen cannot be used again.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher", "session")) runOnUiThread { invalidate(); finish() }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        Button(this).apply {
            text = "返回"
            isAllCaps = false
            setOnClickListener { finish() }
        }.also(root::addView)
        Button(this).apply {
            text = "编辑客户关键词草稿"
            isAllCaps = false
            // Finishing here leads to onPause, which invalidates all pending work.
            setOnClickListener { startActivity(Intent(this@ReplyPreviewActivity, KeywordDraftActivity::class.java)); finish() }
        }.also(root::addView)
        label(root, "自动回复 · 本机演练试听", 23f)
        label(root, "仅查看服务已有的演练文字及音频。未连接直播房间，不表示平台收到或观众听到；本页不会生成回复或扣除模型额度。")
        status = label(root, "请读取本客户的演练音频。")
        reload = Button(this).apply {
            text = "读取本客户演练音频"
            isAllCaps = false
            setOnClickListener { load() }
        }.also(root::addView)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(root::addView)
        Button(this).apply {
            text = "停止本机试听"
            isAllCaps = false
            setOnClickListener {
                // Read before `stopAudio()`, which does not clear `pendingAudio`. The in-progress
                // message stays until work's finally block replaces it.
                val wasActive = pendingAudio != null
                stopAudio()
                status.text = if (wasActive) "已停止试听，正在结束读取…" else "已停止本机试听。"
            }
        }.also(root::addView)
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    private fun label(parent: LinearLayout, value: String, size: Float = 15f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(235, 220, 190))
        setPadding(0, dp(9), 0, dp(9))
    }.also(parent::addView)

    /**
     * Cancels only the request transport; the watch transport is cancelled in `stopWatch()`.
     */
    private fun closeTransport() {
        transport?.cancel()
        transport = null
    }

    private fun clearRows() {
        if (!::rows.isInitialized) return
        // Each row holds the play button, the text button and the detail view at child index 2.
        // The detail text is blanked before the rows are removed.
        for (index in 0 until rows.childCount) ((rows.getChildAt(index) as? LinearLayout)?.getChildAt(2) as? TextView)?.text = ""
        rows.removeAllViews()
    }

    private fun setRowControlsEnabled(enabled: Boolean) {
        if (!::rows.isInitialized) return
        for (index in 0 until rows.childCount) {
            val row = rows.getChildAt(index) as? LinearLayout ?: continue
            (row.getChildAt(0) as? Button)?.isEnabled = enabled
            (row.getChildAt(1) as? Button)?.isEnabled = enabled
        }
    }

    /**
     * `invalid` is never reset, so after the first pause `onResume` cannot make this instance
     * visible again and every check fails.
     */
    private fun invalidate() {
        invalid = true
        visible = false
        generation = UUID.randomUUID()
        closeTransport()
        stopAudio()
        account = null
        clearRows()
        if (::status.isInitialized) status.text = "连接已关闭。"
    }

    /**
     * Cancels both pending watch runnables and the watch transport, and replaces the token so any
     * worker result already posted is ignored.
     */
    private fun stopWatch() {
        watchGeneration = UUID.randomUUID()
        nextWatch?.let(main::removeCallbacks)
        nextWatch = null
        watchDeadline?.let(main::removeCallbacks)
        watchDeadline = null
        watchTransport?.cancel()
        watchTransport = null
    }

    private fun stopAudio() {
        // `runCatching` absorbs the rejection `execute` throws once `cancelWorker` has been shut
        // down.
        audioReadGate.stop()?.let { stale -> runCatching { cancelWorker.execute(stale::cancel) } }
        stopWatch()
        // `player` is cleared before stop and release so that listeners firing for the old player
        // see `player !== it` and do nothing.
        val oldPlayer = player
        player = null
        activeItem = null
        if (oldPlayer != null) {
            runCatching { oldPlayer.stop() }
            runCatching { oldPlayer.release() }
        }
        source?.close()
        source = null
        lease?.close()
        lease = null
    }

    /**
     * Cancels any earlier watch first, so only one chain runs at a time, keyed to the new
     * `watchGeneration`.
     */
    private fun watchPlayback(expected: MediaPlayer, owner: CreditInstanceAccount, item: ReplyPreviewItem) {
        stopWatch()
        scheduleWatch(expected, watchGeneration, generation, owner, item)
    }

    /**
     * Each cycle waits 5 s, re-lists on watchWorker and arms an 8 s deadline. For example, a check
     * fired at 5 s has its deadline at 13 s; if the list returns at 6 s, the next check fires at
     * 11 s.
     */
    private fun scheduleWatch(expected: MediaPlayer, watchToken: UUID, token: UUID, owner: CreditInstanceAccount, item: ReplyPreviewItem) {
        // Every cycle and callback rechecks that the same player, watch token, generation, account
        // and item are still active.
        fun valid(): Boolean = player === expected && watchGeneration == watchToken &&
                current() && generation == token && account == owner && activeItem == item
        val next = Runnable {
            if (!valid()) return@Runnable
            val capture = capture
            val activeTransport = LiveCheckTransport(capture.value.endpoint, capture.value.token, false)
            watchTransport = activeTransport
            val timeout = Runnable {
                // A deadline from an earlier cycle whose transport has already been replaced does
                // nothing.
                if (!valid() || watchTransport !== activeTransport) return@Runnable
                stopAudio()
                clearRows()
                account = null
                status.text = "无法及时核对客户与音色授权，试听已停止。"
            }
            watchDeadline = timeout
            main.postDelayed(timeout, 8_000L)
            try {
                watchWorker.execute {
                    val result = runCatching {
                        // Rechecked on the worker thread because state can change between
                        // scheduling and running.
                        if (!current() || generation != token || watchGeneration != watchToken) error("Check failed.")
                        ReplyPreviewClient(activeTransport).list()
                    }
                    activeTransport.cancel()
                    main.post {
                        if (!valid() || watchTransport !== activeTransport) return@post
                        watchTransport = null
                        main.removeCallbacks(timeout)
                        watchDeadline = null
                        // A failed list gives null here and is treated as a mismatch, which stops
                        // playback.
                        if (result.getOrNull()?.let { ReplyPreviewWatchPolicy.matches(owner, item, it) } == true) {
                            scheduleWatch(expected, watchToken, token, owner, item)
                        } else {
                            stopAudio()
                            clearRows()
                            account = null
                            status.text = "客户身份或音色授权未能确认，试听已停止。"
                        }
                    }
                }
            } catch (_: Exception) {
                if (valid()) {
                    stopAudio()
                    clearRows()
                    account = null
                    status.text = "无法核对客户与音色授权，试听已停止。"
                }
            }
        }
        nextWatch = next
        main.postDelayed(next, 5_000L)
    }

    private fun work(value: String, audioTicket: UUID? = null, block: (ReplyPreviewClient) -> Unit) {
        // Returns silently when the screen is not current or a request is running, so taps made
        // during a request are dropped.
        if (!current() || busy) return
        busy = true
        pendingAudio = audioTicket
        reload.isEnabled = false
        setRowControlsEnabled(false)
        status.text = value
        val capture = capture
        val token = generation
        worker.execute {
            val activeTransport = LiveCheckTransport(capture.value.endpoint, capture.value.token, false)
            // Published so that `invalidate()` on the main thread can cancel the request partway
            // through.
            transport = activeTransport
            try {
                // If the gate refuses to bind the ticket, the request fails through the catch path
                // below.
                if (audioTicket != null && !audioReadGate.bind(audioTicket, activeTransport)) error("Check failed.")
                if (!current() || generation != token ||
                    (audioTicket != null && !audioReadGate.current(audioTicket))) error("Check failed.")
                val client = ReplyPreviewClient(activeTransport)
                block(client)
            } catch (_: Exception) {
                main.post {
                    // The read error is shown only if the audio ticket is still current, so a
                    // deliberate stop does not display a failure message.
                    if (current() && generation == token && (audioTicket == null || audioReadGate.current(audioTicket))) {
                        stopAudio()
                        clearRows()
                        account = null
                        status.text = "无法读取演练内容，请核对客户连接和服务状态。"
                    }
                }
            } finally {
                // Runs whether the request succeeded or failed. If `invalidate()` changed
                // `generation`, the post below leaves `busy` true, which is harmless because the
                // screen is already dead.
                audioReadGate.unbind(activeTransport)
                activeTransport.cancel()
                if (transport === activeTransport) transport = null
                main.post {
                    if (current() && generation == token) {
                        // Cleared only when it still belongs to this request, so a newer request's
                        // ticket is kept.
                        if (pendingAudio == audioTicket) {
                            pendingAudio = null
                            if (audioTicket != null && !audioReadGate.current(audioTicket) &&
                                status.text.toString() == "已停止试听，正在结束读取…"
                            ) status.text = "已停止本机试听。"
                        }
                        busy = false
                        reload.isEnabled = true
                        setRowControlsEnabled(true)
                    }
                }
            }
        }
    }

    private fun load() {
        if (!current() || busy) return
        stopAudio()
        clearRows()
        account = null
        work("正在核对客户并读取演练列表…") { client ->
            val listing = client.list()
            main.post {
                if (!current()) return@post
                account = listing.account
                // Each row keeps `listing.account`. `showText` and `play` refuse to run unless it
                // still equals `account`, so rows from a replaced listing do nothing.
                status.text = if (listing.items.isEmpty()) "当前客户暂无可试听的演练音频。" else "仅本机演练：选择一条试听；观众收声未验证。"
                listing.items.forEachIndexed { index, item ->
                    LinearLayout(this).apply row@{
                        orientation = LinearLayout.VERTICAL
                        val detail = TextView(this@ReplyPreviewActivity).apply {
                            textSize = 15f
                            setTextColor(Color.rgb(235, 220, 190))
                        }
                        Button(this@ReplyPreviewActivity).apply {
                            text = "试听演练音频 ${index + 1} · ${item.createdAt}"
                            isAllCaps = false
                            // Still true inside this post, because work's finally block posts
                            // later on the same queue. The buttons therefore start disabled and
                            // become enabled when that later post calls
                            // `setRowControlsEnabled(true)`.
                            isEnabled = !busy
                            setOnClickListener { play(listing.account, item) }
                        }.also(::addView)
                        Button(this@ReplyPreviewActivity).apply {
                            text = "查看本条回复文字"
                            isAllCaps = false
                            isEnabled = !busy
                            setOnClickListener { showText(listing.account, item, this@row, detail) }
                        }.also(::addView)
                        addView(detail)
                    }.also(rows::addView)
                }
            }
        }
    }

    private fun showText(a: CreditInstanceAccount, item: ReplyPreviewItem, row: LinearLayout, detail: TextView) {
        if (account != a || !current() || busy) return
        detail.text = ""
        work("正在核对客户并读取回复文字…") { client ->
            val value = client.text(a, item)
            // Read on the worker thread after the request, then compared again on the main thread
            // before the text is shown.
            val token = generation
            main.post {
                if (current() && generation == token && account == a) {
                    // The row is gone once `clearRows()` has run, so the text is not put into a
                    // detached view.
                    if (rows.indexOfChild(row) < 0) return@post
                    detail.text = value ?: "本条暂无文字试听；音频仍可单独试听。"
                    status.text = "仅本机查看；不表示文字已发送平台。"
                    // Blanks the shown text after 15 s, but only while the screen is still valid
                    // and the row still exists.
                    main.postDelayed({
                        if (current() && generation == token && rows.indexOfChild(row) >= 0) detail.text = ""
                    }, 15_000L)
                }
            }
        }
    }

    private fun play(a: CreditInstanceAccount, item: ReplyPreviewItem) {
        if (account != a || !current() || busy) return
        stopAudio()
        // The ticket is taken after `stopAudio()`, so the stop call does not make this request's
        // ticket stale.
        val ticket = audioReadGate.snapshot()
        work("正在核对客户并读取音频…", ticket) { client ->
            val bytes = client.audio(a, item)
            val token = generation
            main.post {
                // Discarded audio is zero-filled before it is dropped.
                if (!current() || generation != token || account != a || audioReadGate.clearIfStale(ticket, bytes)) {
                    bytes.fill(0)
                    return@post
                }
                activeItem = item
                startAudio(bytes)
            }
        }
    }

    private fun startAudio(bytes: ByteArray) {
        try {
            if (!current()) error("Check failed.")
            // The callback given to the lease stops playback and reports that the audio device
            // changed.
            lease = CloudLocalAudioLease.acquire(this) {
                stopAudio()
                if (current()) status.text = "音频设备已变化，试听已停止。"
            }
            val memory = PreviewMemoryAudio(bytes)
            source = memory
            // Assigned before setup so that the catch block's `stopAudio()` releases a player that
            // was only partly configured.
            val activePlayer = MediaPlayer().also { player = it }
            activePlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            activePlayer.setDataSource(memory)
            activePlayer.setOnPreparedListener { ready -> prepared(ready) }
            activePlayer.setOnCompletionListener { done ->
                if (player === done) {
                    stopAudio()
                    if (current()) status.text = "本机试听已结束；不代表观众已听到。"
                }
            }
            activePlayer.setOnErrorListener { failed, _, _ ->
                if (player === failed) { stopAudio(); if (current()) status.text = "本机无法解码该音频。" }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                true
            }
            activePlayer.prepareAsync()
        } catch (_: Exception) {
            // Zeroes the received audio on any setup failure.
            bytes.fill(0)
            stopAudio()
            status.text = "本机试听不可用，请核对音频设备。"
        }
    }

    /**
     * Prepares without starting: playback begins only after a fresh listing confirms the same
     * account and that the item is still listed.
     */
    private fun prepared(ready: MediaPlayer) {
        if (player !== ready) return
        val owner = account
        val item = activeItem
        if (!current() || owner == null || item == null) { stopAudio(); return }
        val token = generation
        worker.execute {
            val activeTransport = LiveCheckTransport(capture.value.endpoint, capture.value.token, false)
            transport = activeTransport
            try {
                if (!current() || generation != token) error("Check failed.")
                // Runs on `worker` outside `work()`, so it does not touch `busy` and the row
                // buttons stay enabled.
                val refreshed = ReplyPreviewClient(activeTransport).list()
                main.post {
                    if (player !== ready) return@post
                    if (!current() || generation != token || account != owner || activeItem != item ||
                        refreshed.account != owner || item !in refreshed.items
                    ) {
                        stopAudio()
                        if (current()) status.text = "客户身份已变化，试听已停止。"
                    } else {
                        // Receives the start call, a follow-up that updates status and begins the
                        // watch loop, and a handler that stops audio.
                        ReplyPreviewStart.run({ ready.start() }, {
                            status.text = "正在本机试听；观众收声未验证。"
                            watchPlayback(ready, owner, item)
                        }) { stopAudio(); if (current()) status.text = "本机无法开始播放。" }
                    }
                }
            } catch (_: Exception) {
                main.post {
                    if (player === ready) {
                        stopAudio()
                        if (current()) status.text = "无法核对客户身份，试听已停止。"
                    }
                }
            } finally {
                activeTransport.cancel()
                if (transport === activeTransport) transport = null
            }
        }
    }

    /**
     * `visible` is set only if the screen has never been invalidated.
     */
    override fun onResume() { super.onResume(); if (!invalid) visible = true }
    /**
     * Invalidates before `super.onPause()`, so leaving the screen always ends playback and drops
     * results in flight.
     */
    override fun onPause() { invalidate(); super.onPause() }
    override fun onDestroy() {
        invalidate()
        listener?.takeIf { ::prefs.isInitialized }?.let(prefs::unregisterOnSharedPreferenceChangeListener)
        // `shutdownNow` interrupts running checks. `cancelWorker` only gets `shutdown`, so
        // cancellations already queued still run.
        worker.shutdownNow()
        watchWorker.shutdownNow()
        cancelWorker.shutdown()
        super.onDestroy()
    }

}
