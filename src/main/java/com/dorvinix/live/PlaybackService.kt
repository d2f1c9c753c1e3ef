package com.dorvinix.live

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Plays the session's current cue on this device through one MediaPlayer, as a foreground media
 * playback service. Started with action "start" and extra "sessionId", it reads the session once a
 * second, fetches the cue's audio (speech, prepared job audio or a cached filler phrase), plays it
 * under the shared audio focus with background music ducked, and acknowledges each completion.
 * Session reads go through ApiClient, so while LegacySceneAccessPolicy is off the first read is
 * refused and the service stops with its notice. Player state is confined to the main thread.
 */
class PlaybackService : Service() {
    /** One fetched cue: the scope it was fetched under and its own player identity. */
    private class Cue(
        val id: String,
        val purpose: String,
        val file: File,
        val filler: FillerPlaybackTicket?,
        val contentGeneration: Long,
        val barrierTicket: Long,
        val playerId: String = UUID.randomUUID().toString(),
    )

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "kirin-playback").apply { isDaemon = true }
    }
    private val serviceId = serials.incrementAndGet()
    private lateinit var focus: PlaybackAudioFocus
    private lateinit var bgm: BgmPlayer
    private var connection: ConnectionIdentityBarrier.Capture<ConnectionProfile>? = null
    private var api: ApiClient? = null
    private var fillerApi: FillerApi? = null
    private val barrier = ContentPlaybackBarrier()
    private val runs = PlaybackNativeRunGate()
    private val completion = CompletionPolicy()
    private val fillers = FillerPlaybackPolicy()
    private val faults = PlaybackFaultNotice()
    private val watchdog = PlaybackWatchdogMonitor(
        SystemClock::elapsedRealtime,
        { action, delay -> main.postDelayed(action, delay); Unit },
        { action -> main.removeCallbacks(action); Unit },
        ::acceptsWatch,
        { player?.let { PlaybackWatchSample(it.currentPosition.toLong(), it.isPlaying) } },
        { _, reason -> fault(reason) },
    )
    private var namespace = ""
    private var sessionId = ""
    private var status = ""
    private var controlEpoch = 0L
    private var contentRevision = 0L
    private var pacingRevision = 1L
    private var contentGeneration = 0L
    private var currentFiller: FillerCue? = null
    private var cue: Cue? = null
    private var player: MediaPlayer? = null
    private var run: PlaybackNativeRun? = null
    private var prepared = false
    private var started = false
    private var watch: PlaybackWatchTicket? = null
    private var speechLease: PlaybackFocusPolicy.Lease? = null
    private var duck: BgmDuckLease? = null
    private var fetching: String? = null
    private var reading = false
    private var requests = 0L
    /** A cue that failed or lost its output under this control epoch is not fetched again. */
    private var refused: Pair<String, Long>? = null
    private var halted = false
    private var visible = "正在读取本场…"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        focus = PlaybackAudioFocus(getSystemService(AudioManager::class.java)!!, main) { lostFocus() }
        bgm = BgmPlayer(this, main, focus, { publish(it) }) { publish("背景音乐未获得音频焦点，已暂停。") }
        instance = this
        alive = true
        notifyListeners(visible)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started through startForegroundService, so the notification goes up before anything
        // else, even for a stop.
        PlaybackNotificationCompat.ensureChannel(this, CHANNEL, "本场播报")
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION, notification())
        }
        val target = intent?.getStringExtra("sessionId").orEmpty()
        if (halted || intent?.action != "start" || target.isBlank()) {
            halt(null)
            return START_NOT_STICKY
        }
        if (target != sessionId) {
            begin(target)
            main.post(poll)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        halt(null)
        worker.shutdownNow()
        super.onDestroy()
    }

    /** Binds the service to one session of the current connection; any earlier cue is dropped. */
    internal fun begin(target: String) {
        stopOutput()
        val capture = LocalStore(this).captureConnection().also { connection = it }
        namespace = capture.value.namespace
        sessionId = target
        status = ""
        controlEpoch = 0L
        contentRevision = 0L
        currentFiller = null
        refused = null
        api = ApiClient(capture.value)
        fillerApi = FillerApi(capture.value.endpoint, capture.value.token, false)
        completion.clear()
        fillers.invalidate()
        faults.clear()
        awaitingPlaybackRecovery = false
        // A content change still unconfirmed from an earlier run keeps this session silent.
        ContentChangeCoordinator.attachPlayback(this, capture.value, target)
    }

    private val poll = object : Runnable {
        override fun run() {
            if (halted || reading) return
            val client = api ?: return
            val ticket = connection?.ticket ?: return
            val target = sessionId
            reading = true
            worker.execute {
                val result = runCatching { client.request("/v1/sessions/$target") }
                main.post {
                    reading = false
                    if (halted) return@post
                    if (target != sessionId) {
                        main.post(this)
                        return@post
                    }
                    if (!ConnectionIdentityLifecycle.barrier.current(ticket)) {
                        halt("连接已改变，本机已停声。")
                        return@post
                    }
                    result.onSuccess { adopt(it) }.onFailure { error ->
                        // A refused request (the paused legacy console) is final; a failed read
                        // keeps the output as it is and is tried again.
                        if (error is IllegalStateException) {
                            halt(error.message)
                        } else {
                            publish("本场状态读取失败：${FeedbackPolicy.failure(error).message}")
                        }
                    }
                    if (!halted) main.postDelayed(this, 1_000L)
                }
            }
        }
    }

    /** Takes one session read: its status, control epoch, content and current cue. */
    internal fun adopt(session: JSONObject) {
        if (halted || session.optString("id") != sessionId) return
        val nextStatus = session.optString("status")
        // An unknown status stops the output and drops pending requests rather than guessing.
        if (PlaybackResponseSafety.stopIfUnrecognized(nextStatus, { fillers.invalidate(); completion.clear() }, ::cancelRequests, ::releasePlayer)) {
            status = nextStatus
            publish("服务返回无法识别的场次状态，本机已停声。")
            return
        }
        status = nextStatus
        controlEpoch = session.optLong("controlEpoch", 0L)
        pacingRevision = session.optLong("pacingRevision", 1L)
        val revision = session.optLong("contentRevision", 1L)
        if (contentRevision != 0L && revision != contentRevision) {
            // New content: audio fetched or prepared for the old content is never played.
            contentGeneration += 1
            stopOutput()
            completion.clear()
            fillers.invalidate()
        }
        contentRevision = revision
        // A control that moved the epoch (resume, skip, stop) is the manual recovery after a fault.
        if (!faults.active(faultScope())) awaitingPlaybackRecovery = false
        val next = session.optJSONObject("currentCue")
        currentFiller = next?.takeIf { it.optString("kind") == "pacing_filler" }?.let {
            runCatching { FillerModels.cue(it, sessionId, contentRevision, pacingRevision) }.getOrNull()
        }
        when (status) {
            "stopped" -> {
                halt("本场已停止，本机播报结束。")
                return
            }
            "ready", "paused" -> {
                pauseOutput()
                publish(if (status == "paused") "本场已暂停；本机声音暂停。" else "本场尚未开始。")
                return
            }
        }
        // A filler outcome not yet accepted is sent again, one attempt at a time.
        if (fillers.outcome != null) sendFiller()
        // Nothing new starts while a content change holds the output, or after a fault.
        if (barrier.held || faults.active(faultScope())) return
        when (completion.next(sessionId, next?.optString("id"), status, controlEpoch)) {
            CompletionPolicy.Next.ACKNOWLEDGE -> acknowledge()
            CompletionPolicy.Next.WAIT -> if (next == null) stopOutput()
            CompletionPolicy.Next.PLAY -> {
                val id = next!!.optString("id")
                val current = cue
                if (current != null && current.id == id && current.contentGeneration == contentGeneration) {
                    // The same cue is still current: retained audio resumes where it stopped.
                    if (!started) PlaybackRetainedAudio.resume(prepared, ::playPrepared, ::ensurePreparingWatch)
                } else if (fetching != id && refused != id to controlEpoch && fillers.outcome?.ticket?.cue?.id != id) {
                    fetch(next)
                }
            }
        }
    }

    private fun fetch(value: JSONObject) {
        stopOutput()
        val id = value.optString("id")
        val client = api ?: return
        val fillerClient = fillerApi ?: return
        val filler = if (value.optString("kind") == "pacing_filler") {
            val parsed = currentFiller ?: run {
                refused = id to controlEpoch
                publish("当前过渡短语无法核验，本机未播放。")
                return
            }
            fillers.begin(parsed, fillerScope())
        } else null
        val directory = File(cacheDir, "playback").apply { mkdirs() }
        val speech = client.beginSpeech()
        val fillerTicket = fillerClient.capture()
        val generation = ++requests
        val content = contentGeneration
        val hold = barrier.generation
        fetching = id
        publish("正在获取本段音频…")
        worker.execute {
            val result = runCatching {
                when {
                    filler != null -> fillerClient.audio(filler.cue, directory, fillerTicket).file
                    value.has("audioPath") -> File.createTempFile("cue-", ".mp3", directory).also {
                        client.preparedAudio(value.getString("audioPath"), it, speech, value.optJSONObject("audioBundle")?.optInt("byteLength"))
                    }
                    else -> File.createTempFile("cue-", ".mp3", directory).also {
                        client.speech(value.getString("text"), value.getString("voiceId"), it, speech)
                    }
                }
            }
            main.post {
                if (generation != requests || halted) {
                    result.getOrNull()?.delete()
                    return@post
                }
                fetching = null
                result.onSuccess {
                    val purpose = if (filler != null) "filler" else if (value.has("audioBundle")) "bundle" else "speech"
                    prepare(Cue(id, purpose, it, filler, content, hold))
                }.onFailure { error ->
                    refused = id to controlEpoch
                    if (filler != null) reportFiller(filler.cue, "cache_unavailable")
                    publish("本段音频获取失败：${FeedbackPolicy.failure(error).message} 本机已暂停，请核对后手动恢复。")
                }
            }
        }
    }

    private fun prepare(next: Cue) {
        cue = next
        val native = MediaPlayer()
        player = native
        val nativeRun = runs.begin(native, controlEpoch).also { run = it }
        native.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        native.setOnPreparedListener { value ->
            if (!runs.accepts(nativeRun, value)) return@setOnPreparedListener
            prepared = true
            // A watch that went stale while preparing leaves the audio retained for the next read.
            if (watch?.let(watchdog::prepared) == true && status == "running") playPrepared()
        }
        native.setOnCompletionListener { value -> if (runs.accepts(nativeRun, value) && started) finished() }
        // Returning true keeps MediaPlayer from also calling the completion listener.
        native.setOnErrorListener { value, _, _ ->
            if (runs.accepts(nativeRun, value)) failed("本段音频无法播放")
            true
        }
        try {
            native.setDataSource(next.file.path)
            ensurePreparingWatch()
            native.prepareAsync()
            publish("正在准备本段音频…")
        } catch (error: Exception) {
            failed("本段音频无法打开")
        }
    }

    /** Arms the watchdog's preparing phase for the current cue unless it is already armed. */
    fun ensurePreparingWatch() {
        val current = cue ?: return
        if (player == null || prepared || halted) return
        val binding = binding(current)
        if (watch?.let { watchdog.ticket === it && it.binding == binding } == true) return
        watch = watchdog.begin(binding, "preparing")
    }

    /** Starts the prepared player once the session runs, the content is not held and focus is had. */
    fun playPrepared() {
        val current = cue ?: return
        val native = player ?: return
        val nativeRun = run ?: return
        if (halted || !prepared || started || status != "running" || faults.active(faultScope())) return
        if (!barrier.accepts(current.barrierTicket) || current.contentGeneration != contentGeneration) return
        if (current.filler != null && !fillers.mayPlay(current.filler, fillerContext())) return
        val lease = speechLease?.takeIf(focus::isCurrent) ?: focus.acquire("speech") ?: run {
            publish("未获得音频焦点，本段暂不播放；请关闭其他声音后手动恢复。")
            return
        }
        speechLease = lease
        // Music ducks first; the speech starts only once its duck lease is ready and still current.
        duck = bgm.speechReady(current.id, current.playerId) { ready ->
            if (player !== native || started || !runs.accepts(nativeRun, native) || !focus.isCurrent(lease) ||
                !bgm.speechCurrent(ready) || status != "running"
            ) return@speechReady
            val ticket = watchdog.begin(binding(current), "ready").also { watch = it }
            try {
                native.start()
            } catch (error: Exception) {
                failed("本段音频无法开始")
                return@speechReady
            }
            started = true
            watchdog.started(ticket)
            publish("正在播放本段；这是本机输出，观众收声尚未验证。")
        }
    }

    /** The watchdog's gate: the ticket must describe the cue, player and scope still in force. */
    internal fun acceptsWatch(ticket: PlaybackWatchTicket): Boolean {
        val current = cue ?: return false
        val capture = connection ?: return false
        return !halted && player != null && ticket.binding == binding(current) &&
            ConnectionIdentityLifecycle.barrier.current(capture.ticket)
    }

    private fun binding(current: Cue) = PlaybackWatchBinding(
        namespace, connection?.ticket?.generation ?: 0L, sessionId, controlEpoch, current.id,
        contentRevision, contentGeneration, current.playerId, current.file.name, current.purpose,
    )

    private fun faultScope() =
        PlaybackFaultScope(namespace, serviceId, sessionId, contentRevision, contentGeneration, controlEpoch)

    private fun fillerScope() = FillerPlaybackScope(
        connection?.ticket ?: this, connection?.ticket?.generation ?: 0L, serviceId, controlEpoch, contentGeneration,
    )

    private fun fillerContext() = FillerPlaybackContext(fillerScope(), status, currentFiller, true)

    private fun finished() {
        val current = cue ?: return
        watchdog.completed(watch)
        releasePlayer()
        val filler = current.filler
        if (filler != null) {
            fillers.mediaCompleted(filler, fillerContext())?.let { sendFiller() }
        } else {
            completion.mediaFinished(sessionId, current.id, controlEpoch)
            acknowledge()
        }
        publish("本段已播完，正在确认本场进度。")
    }

    private fun acknowledge() {
        val receipt = completion.beginAttempt(controlEpoch) ?: return
        val client = api ?: return
        worker.execute {
            val result = runCatching {
                client.request(
                    "/v1/sessions/${receipt.sessionId}/ack",
                    "POST",
                    JSONObject().put("cueId", receipt.cueId).put("evidence", receipt.source),
                )
            }
            main.post {
                if (halted) return@post
                result.onSuccess {
                    completion.accepted(receipt)
                    adopt(it)
                }.onFailure { publish("本段完成确认未送达：${FeedbackPolicy.failure(it).message}") }
            }
        }
    }

    private fun reportFiller(value: FillerCue, reason: String) {
        runCatching { fillers.failureAfterOutputStopped(value, fillerContext(), reason, UUID.randomUUID().toString()) }
            .onSuccess { sendFiller() }
    }

    private fun sendFiller() {
        val outcome = fillers.beginAttempt(fillerContext()) ?: return
        val client = fillerApi ?: return
        worker.execute {
            val result = runCatching {
                client.json(outcome.path, "POST", JSONObject(outcome.body()).toString().toByteArray(Charsets.UTF_8))
            }
            main.post {
                if (halted) return@post
                if (result.isSuccess) fillers.accepted(outcome) else fillers.reconcile(outcome, fillerContext())
            }
        }
    }

    private fun failed(message: String) {
        val current = cue
        releasePlayer()
        current?.let { refused = it.id to controlEpoch }
        current?.filler?.let { reportFiller(it.cue, "playback_failed") }
        publish("$message，本机已停声并暂停；请核对后手动恢复。")
    }

    private fun fault(reason: String) {
        val current = cue
        releasePlayer()
        faults.show(faultScope(), reason)
        awaitingPlaybackRecovery = true
        current?.filler?.let { reportFiller(it.cue, "playback_failed") }
        publish(faults.present(faultScope(), visible))
    }

    private fun lostFocus() {
        // Focus is already gone for every lease; the cue is left unconfirmed and not replayed.
        cue?.let { refused = it.id to controlEpoch }
        releasePlayer()
        bgm.suspend("focus")
        publish("其他应用取得了音频焦点，本机已停声；请核对后手动恢复。")
    }

    private fun pauseOutput() {
        watchdog.cancel()
        watch = null
        player?.takeIf { started }?.let { runCatching { it.pause() } }
        started = false
        releaseFocus()
    }

    private fun releaseFocus() {
        bgm.speechEnded(duck)
        duck = null
        focus.release(speechLease)
        speechLease = null
    }

    private fun cancelRequests() {
        requests += 1
        fetching = null
        api?.cancelSpeech()
        fillerApi?.cancel()
    }

    private fun releasePlayer() {
        watchdog.cancel()
        watch = null
        runs.invalidate()
        run = null
        val native = player
        player = null
        prepared = false
        started = false
        if (native != null) {
            runCatching {
                native.setOnPreparedListener(null)
                native.setOnCompletionListener(null)
                native.setOnErrorListener(null)
            }
            runCatching { native.stop() }
            runCatching { native.release() }
        }
        cue?.file?.delete()
        cue = null
        releaseFocus()
    }

    private fun stopOutput() {
        cancelRequests()
        releasePlayer()
    }

    private fun holdContent(): ContentPlaybackHold {
        val generation = barrier.hold()
        stopOutput()
        publish("正在换品，本机保持停声。")
        return ContentPlaybackHold(serviceId, generation)
    }

    private fun contentChanged(generation: Long, newContent: Boolean, nextStatus: String) {
        barrier.release(generation)
        if (newContent) {
            contentGeneration += 1
            completion.clear()
            fillers.invalidate()
            stopOutput()
        }
        if (PlaybackResponseSafety.stopIfUnrecognized(nextStatus, { fillers.invalidate(); completion.clear() }, ::cancelRequests, ::releasePlayer)) {
            publish("服务返回无法识别的场次状态，本机已停声。")
        }
        status = nextStatus
    }

    private fun halt(message: String?) {
        if (halted) return
        halted = true
        main.removeCallbacks(poll)
        stopOutput()
        bgm.destroy()
        focus.stop()
        fillers.invalidate()
        completion.clear()
        faults.clear()
        if (instance === this) {
            instance = null
            alive = false
            awaitingPlaybackRecovery = false
        }
        visible = message ?: "本机播报已停止。"
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        notifyListeners(visible)
    }

    private fun publish(value: String) {
        // The once-a-second read repeats its line; only a change is shown and told.
        if (halted || value == visible) return
        visible = value
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION, notification())
        notifyListeners(value)
    }

    private fun notification(): Notification {
        val stop = PendingIntent.getService(
            this,
            NOTIFICATION,
            Intent(this, PlaybackService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return PlaybackNotificationCompat.builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("麒麟AI直播 · 本场播报")
            .setContentText(visible)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setOngoing(!halted)
            .addAction(android.R.drawable.ic_media_pause, "停止本机声音", stop)
            .build()
    }

    companion object {
        private const val CHANNEL = "kirin_playback"
        private const val NOTIFICATION = 741
        private val serials = AtomicLong()
        @Volatile
        private var instance: PlaybackService? = null
        private val listeners = LinkedHashSet<(String) -> Unit>()

        /** True from the service's creation until it stops; other audio features wait for it. */
        @Volatile
        var alive = false
            private set

        /** True while a stalled cue left the output stopped and unconfirmed until a manual recovery. */
        @Volatile
        var awaitingPlaybackRecovery = false
            private set

        private fun assertMain() = check(Looper.myLooper() == Looper.getMainLooper())

        /** Listeners are told each status line, including when the service comes alive or stops. */
        fun observe(listener: (String) -> Unit) {
            assertMain()
            listeners += listener
        }

        fun unobserve(listener: (String) -> Unit) {
            assertMain()
            listeners -= listener
        }

        private fun notifyListeners(value: String) = listeners.toList().forEach { it(value) }

        /**
         * Stops this device's audio when it plays the session being edited. True when nothing is
         * left playing, so a service busy with another session answers false.
         */
        fun stopForBundleEdit(targetSession: String): Boolean {
            assertMain()
            instance?.takeIf { it.sessionId == targetSession }?.halt("本场音频正在改动，本机已停声。")
            return instance?.player == null
        }

        /**
         * Stops this device's audio only; the remote session is not told. It never starts the
         * service: a live instance stops in place, and stopService reaches only one that exists.
         */
        fun stopLocalOnly(context: Context) {
            assertMain()
            instance?.halt(LegacySceneAccessPolicy.localStopNotice)
            context.stopService(Intent(context, PlaybackService::class.java))
        }

        /**
         * Stops and holds the session's output while its content changes. With no service on that
         * session the hold names no service, and finishing it changes nothing.
         */
        internal fun holdForContentChange(sessionId: String): ContentPlaybackHold {
            assertMain()
            val active = instance?.takeIf { it.sessionId == sessionId } ?: return ContentPlaybackHold(0L, 0L)
            return active.holdContent()
        }

        /** Releases a hold of this very service; new content drops the cue fetched for the old. */
        internal fun finishContentChange(hold: ContentPlaybackHold?, newContent: Boolean, status: String) {
            assertMain()
            val active = instance ?: return
            if (hold == null || hold.serviceId != active.serviceId) return
            active.contentChanged(hold.generation, newContent, status)
        }

        fun outputDiagnostics(namespace: String, sessionId: String): PlaybackOutputSnapshot {
            assertMain()
            val active = instance ?: return PlaybackOutputSnapshot(PlaybackRouteState.SERVICE_INACTIVE)
            if (active.namespace != namespace || active.sessionId != sessionId) {
                return PlaybackOutputSnapshot(PlaybackRouteState.CONTEXT_CHANGED)
            }
            return NativePlaybackOutputReader.sample(
                player = active.player,
                focus = active.focus.diagnosticSnapshot(active.speechLease),
                nativePlaying = active.prepared,
            )
        }
    }
}
