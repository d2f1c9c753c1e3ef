/*
 * Runs a foreground media-playback service that plays a scene's speech segments one after another,
 * and only after a one-shot grant issued by the companion `start`. The companion keeps
 * process-wide state under `lock`: the pending grant, the service instance that owns the run, and
 * the status text shown to callers. `start` issues a grant and sends a "begin" intent, and
 * `onStartCommand` must claim that grant within 15 s, then goes foreground, takes a wake lock and
 * runs playback on a single worker thread. For each segment the worker downloads the audio, then
 * blocks on a future while the main thread plays it. `halt` tears everything down once, and
 * `settle` waits for the protocol API to go idle before it releases ownership and stops the
 * service.
 */
package com.dorvinix.live

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class SceneContinuousService : Service() {
  /**
   * One-shot permission for a run: `id` travels in the intent extra, `issued` is elapsedRealtime
   * for the 15 s window, and `identity` is checked against the connection barrier.
   */
  private data class Grant(
    val id: String,
    val profile: ConnectionProfile,
    val review: SceneProtocolPlayback,
    val issued: Long,
    val identity: ConnectionIdentityBarrier.Ticket,
  )
  /**
   * Room binding requested by the comment console and consumed on the worker by
   * `sendPageComments`; `ready` is invoked on the main thread only after the bind succeeds while
   * the capture is still active.
   */
  private data class PageStart(
    val captureId: String,
    val origin: String,
    val roomId: String,
    val ready: () -> Unit,
  )
  private lateinit var store: LocalStore
  /**
   * Shared by every flow in `run`; `halt` cancels it so that blocking worker calls abort.
   */
  private var client: SceneProtocolApi? = null
  /**
   * A second API instance used only for page-comment uploads; volatile because it is written on
   * the worker and cancelled from the main thread.
   */
  @Volatile private var commentClient: SceneProtocolApi? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * A single thread, so at most one `run` executes per instance.
   */
  private val worker: ExecutorService =
    Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "kirin-continuous-scene").apply { isDaemon = true }
    }
  /**
   * The grant this instance claimed; null until `onStartCommand` accepts one. Callbacks compare
   * against it by reference.
   */
  private var origin: Grant? = null
  private var overlay: SceneContinuousOverlay? = null
  private var wake: PowerManager.WakeLock? = null
  /**
   * Set once by `halt`; it makes `halt` idempotent and turns `current()` false.
   */
  private var stopped = false
  /**
   * Set in `onDestroy` so that `publish` and `settle` no longer touch the notification or the
   * foreground state.
   */
  private var destroyed = false
  /**
   * Written by the progress callback on the worker and read by the companion's `completed`.
   */
  @Volatile private var completedCount = 0
  private var player: SceneSpeechPlayer? = null
  private var audioRun: CloudLocalAudioLease? = null
  /**
   * The future the worker is blocked on during `play`; `halt` cancels it so the worker unwinds.
   */
  @Volatile private var wait: CompletableFuture<SceneSpeechCompletion>? = null
  private val comments = CreatorCommentQueue()
  @Volatile private var pendingRoom: PageStart? = null
  /**
   * Reused as the notification text and as the first text of a newly created overlay.
   */
  private var lastStatus = "正在启动连续播报…"

  /**
   * A change to the endpoint, the token cipher or the script invalidates the run. After `halt`
   * records its result notice, the notice is cleared straight away.
   */
  private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
    if (key in setOf("endpoint", "tokenCipher", "script")) {
      main.post {
        halt("连接或讲稿已变化，连续播报已停止。")
        origin?.let { notices.clear(it.id) }
      }
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * `store` is lateinit and is first set here; the listener registered here is removed in
   * `onDestroy`.
   */
  override fun onCreate() {
    super.onCreate()
    store = LocalStore(this)
    getSharedPreferences("kirin_private", MODE_PRIVATE)
      .registerOnSharedPreferenceChangeListener(prefsListener)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A stop intent halts only the run whose grant id it carries. An instance that never claimed a
    // run just stops itself.
    if (intent?.action == "stop") {
      if (intent?.getStringExtra("grant") == origin?.id) {
        halt("连续播报已停止；原场次和语音记录保留。")
      } else if (origin == null) {
        stopSelf()
      }
      return START_NOT_STICKY
    }
    // A service instance serves at most one run, so a later "begin" is ignored while a run holds
    // `origin`.
    if (origin != null) return START_NOT_STICKY
    // A grant is only honoured within 15 s of being issued and while the connection identity is unchanged.
    val planned =
      synchronized(lock) {
        // The grant is claimed atomically under `lock`: `grant` is cleared and `owner` is set
        // together, so a duplicate "begin" cannot claim it. For example, with `issued` at 100000
        // ms, a begin at 114000 gives 14000 and passes, while one at 116000 gives 16000 and fails.
        grant?.takeIf { current ->
          intent?.action == "begin" &&
            intent.getStringExtra("grant") == current.id &&
            owner == null &&
            SystemClock.elapsedRealtime() - current.issued in 0..15_000L &&
            ConnectionIdentityLifecycle.barrier.current(current.identity) &&
            same(store.profile(), current.profile)
        }?.also {
          grant = null
          owner = this@SceneContinuousService
          origin = it
        }
      }
    // On rejection, drop the grant only if no run owns it and it is the one this intent named, so
    // that `busy()` clears; a grant for another attempt is left alone.
    if (planned == null) {
      synchronized(lock) {
        if (owner == null && grant?.id == intent?.getStringExtra("grant")) {
          grant = null
          visible = ""
        }
      }
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      // The channel must exist before the notification is built. From SDK 29 the media-playback
      // service type is passed.
      PlaybackNotificationCompat.ensureChannel(this, "kirin_scene_continuous", "连续播报")
      val notification = notification()
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(731, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      } else {
        startForeground(731, notification)
      }
      // A partial wake lock keeps the CPU running with the screen off; it is acquired without a
      // timeout and released only in `halt`.
      val powerLock =
        getSystemService(PowerManager::class.java)!!
          .newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "KirinAI:ContinuousSpeech",
          )
      powerLock.acquire()
      wake = powerLock
      // Assigned before the worker starts, because `run` treats a null client as cancelled.
      client =
        SceneProtocolApi(planned.profile.endpoint, planned.profile.token, debug = false)
      worker.execute {
        // On success the count of played segments goes into the message; failures are mapped by
        // `SceneContinuousRecovery`. `halt` is skipped when already stopped, so the first stop
        // message is kept, while `settle` always runs.
        val completed = runCatching { run(planned) }
        main.post {
          val message =
            completed.fold(
              onSuccess = { "当前话术已连续播完，共 $it 段。" },
              onFailure = { SceneContinuousRecovery.message(it) },
            )
          if (!stopped) halt(message)
          settle()
        }
      }
    } catch (_: Exception) {
      // Any setup failure, such as the foreground start or the wake lock, ends the run and
      // releases ownership.
      halt("连续播报未能启动，请核对设备与原场次。")
      settle()
    }
    return START_NOT_STICKY
  }

  /**
   * Passed to every flow as the cancellation check. It is true only while not stopped, the
   * identity ticket is still valid, and the stored profile still equals the run's.
   */
  private fun current(): Boolean =
    !stopped &&
      origin?.takeIf { ConnectionIdentityLifecycle.barrier.current(it.identity) }
        ?.profile
        ?.let { same(it, store.profile()) } == true

  /**
   * Requires a current run that this instance owns. An existing overlay is reused and its
   * visibility returned. Callbacks check against `running`, so they do nothing once this run is no
   * longer current.
   */
  private fun showOverlayForOriginal(): Boolean {
    if (!current() || synchronized(lock) { owner !== this }) return false
    overlay?.let { return it.visible() }
    val running =
      origin ?: return false
    val created =
      try {
        SceneContinuousOverlay(
          service = this,
          current = {
            current() && origin === running && synchronized(lock) { owner === this }
          },
          stop = {
            if (current() && origin === running) {
              halt("连续播报已停止；原场次和语音记录保留。")
            }
          },
          open = {
            if (current() && origin === running) {
              runCatching {
                startActivity(
                  Intent(this, SceneProtocolActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
              }
            }
          },
          dismissed = { closed -> if (overlay === closed) overlay = null },
        )
      } catch (_: Exception) {
        return false
      }
    overlay = created
    // If showing fails, drop the reference so that a later call can try again.
    if (!created.show()) {
      if (overlay === created) overlay = null
      return false
    }
    created.update(lastStatus)
    return true
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    overlay?.reposition(force = true)
  }

  /**
   * Records the status, mirrors it into the companion's `visible` only while this instance owns
   * the run (that is what `status()` returns), and reposts the notification under id 731. After
   * destroy nothing is posted.
   */
  private fun publish(text: String) {
    if (destroyed) return
    lastStatus = text
    synchronized(lock) {
      if (owner === this) visible = text
    }
    overlay?.update(text)
    getSystemService(NotificationManager::class.java)!!.notify(731, notification())
  }

  private fun notification(): Notification {
    // The grant id in the data URI makes stop intents for different runs distinct PendingIntents,
    // and FLAG_UPDATE_CURRENT refreshes the grant extra.
    val stop =
      PendingIntent.getService(
        this,
        731,
        Intent(this, SceneContinuousService::class.java)
          .setAction("stop")
          .setData(Uri.parse("kirin://continuous/${origin?.id}"))
          .putExtra("grant", origin?.id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val open =
      PendingIntent.getActivity(
        this,
        732,
        Intent(this, SceneProtocolActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    return PlaybackNotificationCompat.builder(this, "kirin_scene_continuous")
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle("麒麟AI直播 · 连续播报")
      .setContentText(lastStatus)
      .setContentIntent(open)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setOnlyAlertOnce(true)
      .setOngoing(!stopped)
      .addAction(android.R.drawable.ic_media_pause, "停止播报", stop)
      .build()
  }

  /**
   * The overlay is closed on every call, and the rest runs once. The result notice is written
   * first; then the comment queue and both clients are cancelled so that network calls abort, the
   * wait is cancelled to unblock the worker, and the player, audio lease and wake lock are
   * released. Ownership and the service are left for `settle`.
   */
  internal fun halt(message: String) {
    overlay?.close()
    overlay = null
    if (stopped) return
    stopped = true
    origin?.let { notices.finish(it.id, "上次连续播报结果\n$message") }
    pendingRoom = null
    comments.close()
    commentClient?.cancel()
    client?.cancel()
    // `cancel(false)` makes `result.get()` in `play` throw, ending `run` on the worker.
    wait?.cancel(false)
    player?.close()
    player = null
    audioRun?.close()
    audioRun = null
    wake?.takeIf { it.isHeld }?.release()
    wake = null
    publish(message)
  }

  /**
   * Polls every 250 ms until the protocol API is idle; for example, if it is busy for 600 ms, the
   * checks run at 0, 250, 500 and 750 ms. Only then is ownership released and the worker shut
   * down. The service stops itself unless it is already being destroyed.
   */
  private fun settle() {
    if (SceneProtocolApi.busy()) {
      main.postDelayed({ settle() }, 250L)
      return
    }
    synchronized(lock) { if (owner === this) { owner = null; visible = "" } }
    worker.shutdown()
    if (!destroyed) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }

  /**
   * Runs on the worker. It builds the protocol and speech flows over one client with journals
   * under `filesDir`, wires them into `SceneContinuousPlayback`, and returns the number of
   * segments completed.
   */
  private fun run(g: Grant): Int {
    val protocol = client ?: throw SceneProtocolException("scene_protocol_cancelled")
    // Decodes UTF-8 JSON bytes into a map; every flow receives this same decoder.
    val canonical: (ByteArray) -> Map<String, Any?> = {
      BundleJson.map(JSONObject(BundleJson.utf8(it)))
    }
    val flow =
      SceneProtocolFlow(protocol, g.profile.namespace, debug = false, { binding ->
        SceneProtocolJournal(
          File(filesDir, "scene-protocol-journal"),
          File(filesDir, "scene-creation-journal"),
          binding,
        )
      }, canonical, ::current)
    val speech =
      SceneSpeechFlow(
        protocol,
        flow,
        SceneSpeechJournal(SceneSpeechSqlite.get(this)),
        canonical,
        ::current,
      )
    // A separate instance, so the comment console's stop can cancel uploads without cancelling
    // playback requests.
    val commentProtocol =
      SceneProtocolApi(g.profile.endpoint, g.profile.token, debug = false)
    commentClient = commentProtocol
    val operations =
      object : SceneContinuousOperations {
        override fun read(record: SceneProtocolRecord): SceneProtocolPlayback =
          flow.playback(record)
        override fun latest(
          record: SceneProtocolRecord,
          cue: String,
        ): SceneSpeechEntry? =
          speech.latest(record, cue)
        override fun generate(review: SceneProtocolPlayback): SceneSpeechMetadata =
          speech.generate(review, SceneSpeechRate(), explicit = true)
        override fun query(
          review: SceneProtocolPlayback,
          original: SceneSpeechOriginal,
        ): SceneSpeechMetadata =
          speech.query(review.record, original)
        // The download happens on the worker; the player is started on the main thread, and the
        // worker blocks until the player completes, fails or is cancelled.
        override fun play(
          review: SceneProtocolPlayback,
          metadata: SceneSpeechMetadata,
        ): SceneSpeechCompletion {
          val playable = speech.download(review, metadata)
          val result = CompletableFuture<SceneSpeechCompletion>()
          wait = result
          main.post {
            // If the run stopped, or `halt` cancelled the future before this post ran, discard the
            // audio instead of playing it.
            if (!current() || result.isDone) {
              playable.close()
              result.cancel(false)
              return@post
            }
            try {
              // The audio lease is acquired once per run and reused for later segments; losing it
              // halts the whole run.
              val run = audioRun ?: CloudLocalAudioLease.acquireSpeechRun(this@SceneContinuousService) {
                halt("声音被其他应用接管或设备已变化，连续播报已停止；请核对后手动恢复。")
              }.also { audioRun = it }
              // An inactive lease throws into the catch below, which fails this segment.
              check(run.active)
              player =
                SceneSpeechPlayer(
                  context = this@SceneContinuousService,
                  playable = playable,
                  profile = g.profile,
                  current = ::current,
                  status = { publish("连续播报中；可切换应用，通知栏可停止。") },
                  complete = {
                    player = null
                    result.complete(it)
                  },
                  failed = {
                    player = null
                    result.completeExceptionally(
                      SceneProtocolException("scene_continuous_audio_stopped"),
                    )
                  },
                  sharedAudio = run,
                )
              checkNotNull(player).start()
            } catch (thrown: Throwable) {
              playable.close()
              player?.close()
              player = null
              result.completeExceptionally(thrown)
            }
          }
          // `wait` is cleared whatever the outcome, so `halt` never cancels a future that belongs
          // to a finished segment.
          return try {
            result.get()
          } finally {
            wait = null
          }
        }
        // Queued page comments are sent first, then the segment is acknowledged. If the
        // acknowledgement throws, the record is reread. When its pending control is an ack for
        // this cue, token and audio hash and is marked dispatched, the control result is queried
        // and must be "applied"; otherwise the original error is rethrown.
        override fun acknowledge(
          review: SceneProtocolPlayback,
          original: SceneSpeechOriginal,
        ): SceneProtocolPlayback {
          sendPageComments(this@SceneContinuousService, commentProtocol, g, canonical)
          return try {
            speech.acknowledge(review, original, explicit = true)
          } catch (thrown: Exception) {
            // No recovery is attempted once the run is stopped or its identity has changed.
            sceneRequire(current(), "scene_protocol_cancelled")
            val latest =
              flow.rereadFor(review.record).local.record ?: throw thrown
            val pending = latest.control ?: throw thrown
            val playback = speech.entry(latest, original).playback
            val dispatched =
              pending.action == "ack" &&
                pending.cueHash == original.cueHash &&
                pending.expectedToken == original.token &&
                pending.audioHash == playback?.audioHash &&
                pending.dispatchMarked
            if (!dispatched) throw thrown
            return flow
              .queryControl(latest)
              .also { sceneRequire(it.record.control?.result?.status == "applied", "scene_protocol_control_pending") }
          }
        }
      }
    // The progress callback runs on the worker. The count is stored directly, and the status
    // update is posted to main and shown only while the run is current.
    return SceneContinuousPlayback(operations, ::current) { _, count ->
      completedCount = count
      main.post {
        if (current()) publish("连续播报中，已完成 $count 段；正在准备下一段…")
      }
    }.run(g.review)
  }

  override fun onDestroy() {
    // Set first, so that the `publish` inside `halt` does nothing and a later `settle` skips
    // `stopForeground`.
    destroyed = true
    halt("连续播报已停止；不会自动重新启动。")
    getSharedPreferences("kirin_private", MODE_PRIVATE)
      .unregisterOnSharedPreferenceChangeListener(prefsListener)
    worker.shutdown()
    super.onDestroy()
  }

  companion object {
    /**
     * Guards `grant`, `owner` and `visible`, which are shared between service instances and
     * callers on any thread.
     */
    private val lock = Any()
    private val notices = SceneContinuousNotice(ConnectionIdentityLifecycle.barrier, SystemClock::elapsedRealtime)
    private var grant: Grant? = null
    private var owner: SceneContinuousService? = null
    private var visible = ""
    /**
     * Two profiles count as the same connection when namespace, endpoint and token all match.
     */
    private fun same(left: ConnectionProfile, right: ConnectionProfile) =
      left.namespace == right.namespace &&
        left.endpoint == right.endpoint &&
        left.token == right.token
    /**
     * True from the moment `start` issues a grant until `settle` releases ownership, or until an
     * unclaimed grant is withdrawn or expires.
     */
    fun busy() = synchronized(lock) { grant != null || owner != null }
    /**
     * Prefers the owning run's grant over a pending one. A matching, still-valid run returns the
     * live status; with no run at all, the last notice for the namespace is returned; a mismatched
     * run returns null.
     */
    fun status(profile: ConnectionProfile): String? =
      synchronized(lock) {
        val chosen = owner?.origin ?: grant
        if (chosen != null &&
          ConnectionIdentityLifecycle.barrier.current(chosen.identity) &&
          same(chosen.profile, profile)
        ) {
          visible
        } else if (chosen == null) {
          notices.read(profile.namespace)
        } else {
          null
        }
      }

    /**
     * Returns the owner's grant id only while that run is current; a pending grant counts only
     * when there is no owner. Either way the profile must match.
     */
    internal fun diagnosticRunId(profile: ConnectionProfile): String? =
      synchronized(lock) {
        val active = owner
        active?.takeIf { it.current() }?.origin
          ?: grant?.takeIf { owner == null }
      }?.takeIf { same(it.profile, profile) }
        ?.id

    /**
     * Main thread only. A run id that no longer matches gives CONTEXT_CHANGED. Without a player,
     * NO_PLAYER is returned, together with the audio lease's focus snapshot when a lease exists.
     */
    internal fun outputDiagnostics(
      profile: ConnectionProfile,
      runId: String,
    ): PlaybackOutputSnapshot {
      check(Looper.myLooper() === Looper.getMainLooper())
      if (diagnosticRunId(profile) != runId) {
        return PlaybackOutputSnapshot(PlaybackRouteState.CONTEXT_CHANGED)
      }
      val active = synchronized(lock) { owner } ?: return PlaybackOutputSnapshot(PlaybackRouteState.NO_PLAYER)
      val audio = active.player?.outputDiagnostics()
      if (audio != null) return audio
      return PlaybackOutputSnapshot(
        PlaybackRouteState.NO_PLAYER,
        focus = active.audioRun?.diagnosticSnapshot(),
      )
    }

    /**
     * Throws through `sceneRequire` when the account is not admitted, notifications are off or the
     * channel is muted, or the scene is not running or still has a control without a result.
     */
    fun start(context: Context, profile: ConnectionProfile, review: SceneProtocolPlayback) {
      SceneProtocolCreationAdmission.requireAccount(review.account)
      val notificationManager = context.getSystemService(NotificationManager::class.java)!!
      PlaybackNotificationCompat.ensureChannel(context, "kirin_scene_continuous", "连续播报")
      val notificationsReady =
        notificationManager.areNotificationsEnabled() &&
          notificationManager.getNotificationChannel("kirin_scene_continuous")?.importance != NotificationManager.IMPORTANCE_NONE
      sceneRequire(notificationsReady, "scene_continuous_notification_required")
      sceneRequire(
        review.supported &&
          review.observation.session["status"] == "running" &&
          (review.record.control == null || review.record.control.result != null),
        "scene_continuous_not_running",
      )
      // The ticket is taken before the profile comparison and rechecked under the lock, so an
      // identity change in between rejects the start.
      val ticket = ConnectionIdentityLifecycle.barrier.ticket()
      sceneRequire(same(LocalStore(context).profile(), profile), "scene_protocol_identity_changed")
      val next = Grant(UUID.randomUUID().toString(), profile, review, SystemClock.elapsedRealtime(), ticket)
      synchronized(lock) {
        // Only one playback path may run at a time: no other grant, no owner, no busy protocol
        // API, no live `PlaybackService` and no held sample audio gate.
        sceneRequire(
          grant == null &&
            owner == null &&
            !SceneProtocolApi.busy() &&
            !PlaybackService.alive &&
            !SampleAudioGate.isHeld(),
          "scene_protocol_busy",
        )
        sceneRequire(ConnectionIdentityLifecycle.barrier.current(ticket), "scene_protocol_identity_changed")
        grant = next
        notices.begin(next.id, profile.namespace, ticket)
        visible = "正在启动连续播报…"
      }
      try {
        // If the service cannot be started, the grant is withdrawn, but only if it is still this
        // one, and the error is rethrown.
        PlaybackNotificationCompat.start(
          context,
          Intent(context, SceneContinuousService::class.java)
            .setAction("begin")
            .putExtra("grant", next.id),
        )
      } catch (thrown: Throwable) {
        synchronized(lock) {
          if (grant === next) {
            grant = null
            visible = ""
          }
        }
        throw thrown
      }
      // Matches the 15 s claim window in `onStartCommand`: an unclaimed grant is then dropped so
      // that `busy()` clears.
      Handler(Looper.getMainLooper()).postDelayed(
        {
          synchronized(lock) {
            if (grant === next && owner == null) {
              grant = null
              visible = ""
            }
          }
        },
        15_000L,
      )
    }

    /**
     * Main thread only; it acts only on an owner whose grant matches the profile.
     */
    fun showOverlay(profile: ConnectionProfile): Boolean {
      check(Looper.myLooper() === Looper.getMainLooper())
      val active =
        synchronized(lock) {
          owner?.takeIf { it.origin.selectedWith(profile) }
        } ?: return false
      return active.showOverlayForOriginal()
    }

    fun hideOverlay(profile: ConnectionProfile) {
      val active =
        synchronized(lock) {
          owner?.takeIf { it.origin.selectedWith(profile) }
        } ?: return
      // Posted to the owner's main handler, so this may be called from any thread.
      active.main.post { active.overlay?.close() }
    }

    internal fun overlayVisible(profile: ConnectionProfile): Boolean =
      synchronized(lock) {
        owner?.takeIf { it.origin.selectedWith(profile) }?.overlay?.visible() == true
      }

    /**
     * A null grant never matches.
     */
    private fun (Grant?).selectedWith(profile: ConnectionProfile) =
      this?.let { same(it.profile, profile) } == true

    /**
     * Null when no run matching the profile is owned.
     */
    internal fun completed(profile: ConnectionProfile): Int? =
      synchronized(lock) {
        owner?.origin?.takeIf { same(it.profile, profile) }?.let { owner?.completedCount }
      }
    internal fun playing(profile: ConnectionProfile): Boolean =
      synchronized(lock) {
        owner?.origin?.takeIf { same(it.profile, profile) }?.let { owner?.player?.playing } == true
      }
    /**
     * Requires a current owned run for this profile whose session reports platform "douyin" and
     * has `sceneSpeechReplies` set to true.
     */
    fun canConnectComments(profile: ConnectionProfile): Boolean =
      synchronized(lock) {
        val active = owner?.takeIf { it.current() }?.origin
        active != null &&
          same(active.profile, profile) &&
          active.review.observation.session["platform"] == "douyin" &&
          active.review.observation.session["sceneSpeechReplies"] == true
      }

    /**
     * Binds a console target to this exact run. Its `current()` fails once the run stops, the
     * owner changes or the grant differs from the one captured here.
     */
    fun openCommentConsole(context: Context, profile: ConnectionProfile) {
      check(Looper.myLooper() === Looper.getMainLooper())
      check(canConnectComments(profile))
      val active =
        synchronized(lock) { owner } ?: error("Continuous playback stopped")
      val grant = checkNotNull(active.origin) { "Missing scene" }
      val target =
        object : CreatorCommentTarget {
          override val account: SceneProtocolAccount = grant.review.account

          override fun current(): Boolean =
            active.current() && active.origin === grant && synchronized(lock) { owner === active }

          // Starts the capture in the queue and records the room. The bind itself happens on the
          // worker during the next acknowledgement.
          override fun begin(captureId: String, origin: String, roomId: String, ready: () -> Unit) {
            check(current())
            active.comments.begin(captureId, origin, roomId)
            active.pendingRoom = PageStart(captureId, origin, roomId, ready)
          }

          override fun accept(items: List<ScenePageComment>) {
            check(current())
            active.comments.accept(items)
          }

          // Acts only after a capture has started. Stopping the comments cancels uploads and then
          // also halts the whole playback on the main thread.
          override fun stop() {
            if (active.comments.started()) {
              active.comments.close()
              active.commentClient?.cancel()
              active.main.post {
                active.halt("页面评论采集已停止；连续播报同时停止，原记录保留。")
              }
            }
          }

        }
      CreatorConsoleBroker.open(context, target = target)
    }

    /**
     * With no owner, any pending grant is withdrawn; otherwise `halt` is posted to the owner's
     * main handler.
     */
    fun stopCurrent() {
      val active =
        synchronized(lock) {
          if (owner == null) {
            grant = null
            visible = ""
          }
          owner
        } ?: return
      active.main.post { active.halt("连续播报已停止；原场次和语音记录保留。") }
    }

    /**
     * Called on the worker inside `acknowledge`. It first binds a pending room, then sends at most
     * 5 queued comments per call; for example, with 8 queued, 5 go now and 3 at the next segment's
     * acknowledgement. Any failure, including a capture that is no longer active or an account
     * mismatch, propagates out of `acknowledge`.
     */
    private fun sendPageComments(
      active: SceneContinuousService,
      protocol: SceneProtocolApi,
      grant: Grant,
      canonical: (ByteArray) -> Map<String, Any?>,
    ) {
      active.pendingRoom?.let { start ->
        val roomCurrent = {
          active.current() &&
            active.comments.active(start.captureId) &&
            active.pendingRoom === start
        }
        val flow =
          SceneProtocolFlow(
            protocol,
            grant.profile.namespace,
            debug = false,
            { binding ->
              SceneProtocolJournal(
                File(active.filesDir, "scene-protocol-journal"),
                File(active.filesDir, "scene-creation-journal"),
                binding,
              )
            },
            canonical,
            roomCurrent,
          )
        ScenePageRoomFlow(protocol, flow, canonical, roomCurrent)
          .bind(
            r = grant.review.record,
            account = grant.review.account,
            origin = start.origin,
            room = start.roomId,
          )
        active.main.post {
          // `ready` fires and the request is cleared only if nothing changed while the bind ran.
          if (roomCurrent()) {
            active.pendingRoom = null
            start.ready()
          }
        }
      }
      for (attempt in 0 until 5) {
        val item = active.comments.take() ?: break
        val commentCurrent = {
          active.current() && active.comments.active(item.observation.captureId)
        }
        sceneRequire(commentCurrent(), "scene_protocol_cancelled")
        val flow =
          SceneProtocolFlow(
            protocol,
            grant.profile.namespace,
            debug = false,
            { binding ->
              SceneProtocolJournal(
                File(active.filesDir, "scene-protocol-journal"),
                File(active.filesDir, "scene-creation-journal"),
                binding,
              )
            },
            canonical,
            commentCurrent,
          )
        val playback =
          SceneCommentFlow(
            protocol,
            flow,
            SceneCommentJournal(File(active.filesDir, "scene-comment-journal"), canonical),
            canonical,
            commentCurrent,
          ).perform(
            r = grant.review.record,
            page = item,
            expectedAccount = grant.review.account,
          ).first
        sceneRequire(playback.account == grant.review.account, "scene_protocol_identity_changed")
      }
    }
  }
}
