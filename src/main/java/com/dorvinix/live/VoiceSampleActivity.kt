/*
 * Runs the voice-sample library screen. It records 16 kHz mono PCM16 audio or imports a WAV, holds
 * the result as an unsaved pending sample, previews audio through MediaPlayer, and saves or
 * deletes samples in a per-owner VoiceSampleFiles store. Every user action passes through
 * verified, which re-checks the customer identity on one worker thread and then runs on the main
 * thread. A posted result is dropped unless its SampleOperationPolicy ticket is still accepted and
 * the owner still matches. Recording and preview share one SampleAudioGate lease plus exclusive
 * transient focus, and cancelAudio tears both down on pause, focus loss, a noisy-audio broadcast,
 * playback-service start or a preference change.
 */
package com.dorvinix.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class VoiceSampleActivity : Activity() {
    private lateinit var store: LocalStore
    private lateinit var files: VoiceSampleFiles
    private lateinit var body: LinearLayout
    private lateinit var list: LinearLayout
    private lateinit var name: EditText
    private lateinit var consent: CheckBox
    private lateinit var pendingPanel: LinearLayout
    private lateinit var pendingLabel: TextView
    private lateinit var feedback: AsyncFeedbackView
    private lateinit var recordButton: Button
    private lateinit var importButton: Button
    private lateinit var stopRecordButton: Button
    private lateinit var stopPlayButton: Button
    private lateinit var discardButton: Button
    private lateinit var audio: AudioManager
    private lateinit var focus: AudioFocusRequest
    private lateinit var prefs: SharedPreferences
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val policy = SampleOperationPolicy()
    /**
     * Token from SampleAudioGate.acquire, held while a recording or preview owns the audio device;
     * releaseAudio returns it and clears the field.
     */
    private var lease: UUID? = null
    private var recorder: AudioRecord? = null
    /**
     * Stop flag shared with the worker's recording loop; setting it to false makes the loop exit
     * after its current read.
     */
    private var recordingRunning: AtomicBoolean? = null
    private var player: MediaPlayer? = null
    /**
     * Temporary WAV written under cacheDir for the current preview; stopPlayback deletes it.
     */
    private var previewFile: File? = null
    /**
     * In-memory source of an audition result being played; stopPlayback closes it, which wipes
     * the bytes.
     */
    private var previewMemory: AuditionMemoryAudio? = null
    private var sampleDialog: AlertDialog? = null
    /**
     * Validated audio that is waiting for a name and consent. While it is non-null the pending
     * panel is shown and engaged() is true, which blocks new recordings and imports.
     */
    private var pending: ByteArray? = null
    /**
     * Origin passed to files.save. accept sets it to "recording" or "fileImport".
     */
    private var source = "recording"
    private var recording = false
    /**
     * Set by finishRecording for the gap between stopping the loop and the worker's posted result,
     * so engaged() stays true meanwhile.
     */
    private var finishing = false
    /**
     * True while an import read runs on the worker.
     */
    private var importing = false
    /**
     * Follows resume and pause; most entry points and posted callbacks do nothing while it is
     * false.
     */
    private var visible = false
    /**
     * Tickets held across asynchronous system round trips: the permission dialog, the document
     * picker, and a picked Uri that waits for runImport until the screen is visible and verified.
     */
    private var waitingPermission: SampleOperationPolicy.Ticket? = null
    private var choosing: SampleOperationPolicy.Ticket? = null
    private var waitingImport: Pair<SampleOperationPolicy.Ticket, Uri>? = null
    /**
     * Derived from the profile's endpoint and token. "offline" means no server check is ever made.
     */
    private var profileScope = ""
    /**
     * Owner key for files. It is empty until a verification succeeds, or "offline" from the start;
     * record and import stay disabled while it is empty.
     */
    private var owner = ""
    private var identityBusy = false
    /**
     * Incremented by each verification and by onPause; a posted verification result whose captured
     * generation differs is ignored.
     */
    private var identityGeneration = 0L
    /**
     * Last account the server returned; it is passed to checkedCustomerScope on the next check.
     */
    private var account: CreditInstanceAccount? = null
    /**
     * Voice audition on the service (online scopes only): the status read with its voices, the
     * chosen voice, a prepared request awaiting confirmation with the original records the user
     * reviews, and the one request in flight, whose result is dropped once the generation moves.
     */
    private lateinit var auditionPanel: LinearLayout
    private lateinit var auditionText: EditText
    private var auditionSetup: VoiceAuditionSetup? = null
    private var auditionVoice = ""
    private var auditionPrepared: Pair<VoiceAuditionPrepared, List<Pair<String, String>>>? = null
    private var auditionBusy = false
    private var auditionGeneration = 0L
    private var auditionTransport: LiveCheckTransport? = null
    /**
     * This connection's auditions from the journal, below the panel, and what 核对 last read for
     * each: the status, the details, and, once expired, whether the service has archived it.
     */
    private lateinit var auditionList: LinearLayout
    private val auditionChecks = HashMap<String, Triple<String, VoiceAuditionDetails, Boolean?>>()
    // While a preview plays, re-checks the customer identity every two seconds.
    private val identityMonitor = object : Runnable {
        override fun run() {
            // Stops rescheduling once the screen is hidden, the preview has ended (player is null)
            // or the scope is offline. stopPlayback also removes queued runs.
            if (!visible || isFinishing || player == null || profileScope == "offline")
                return
            // Skips this round if a check is already in flight but keeps the schedule. The quiet
            // check with an empty action only confirms or revokes the identity.
            if (!identityBusy) verified(true) {}
            main.postDelayed(this, 2_000L)
        }
    }

    /**
     * Resolves the scope first, because allowed() and currentOwner() depend on the store. The
     * screen refuses to open while SampleOperationPolicy.mayStart rejects the current session id
     * and playback-service state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        files = VoiceSampleFiles(File(filesDir, "voice-samples"))
        val profile = store.profile()
        profileScope = VoiceSamplePolicy.scope(profile.endpoint, profile.token)
        // An offline scope needs no server check, so its owner is usable at once; any other scope
        // waits for verified to fill owner.
        if (profileScope == "offline") owner = "offline"
        // Binds the operation policy to this scope before any ticket is taken.
        policy.bind(profileScope)
        if (!allowed()) {
            Toast.makeText(this, "请先结束演练和本机播放，再打开声音样本库。", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // A change to endpoint, token cipher or session invalidates outstanding tickets and drops
        // all unsaved work. A session-only change keeps the screen open only while allowed() still
        // holds.
        prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "endpoint" || key == "tokenCipher" || key == "session") {
                policy.invalidate()
                cancelAll("连接身份或场次已改变，旧样本操作已取消。")
                if (key != "session" || !allowed()) {
                    Toast.makeText(this, "身份或场次已改变，请重新打开当前身份的样本库。", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.also { prefs.registerOnSharedPreferenceChangeListener(it) }
        audio = checkNotNull(getSystemService(AudioManager::class.java))
        // Exclusive transient focus is requested anew for each recording or preview, through
        // acquireAudio.
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setOnAudioFocusChangeListener {
                // Negative focus changes are the loss variants (permanent, transient or can-duck),
                // so any loss stops audio and nothing resumes automatically.
                if (it < 0) { cancelAudio("音频焦点已失去，已停止样本音频；请手动重试。"); updateControls() }
            }
            .build()
        // From API 33 the receiver is registered as not exported; older releases use the flagless
        // overload.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("DEPRECATION")
        registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // Lets playbackListener cancel everything when the playback service comes alive; onDestroy
        // unsubscribes.
        PlaybackService.observe(playbackListener)
        buildUI()
    }

    /**
     * Returns owner only while the stored profile still maps to the scope this screen opened with;
     * otherwise it returns "". Callers compare the result with owner, so once owner is set a
     * profile switch makes those checks fail.
     */
    private fun currentOwner() =
        store.profile().let { if (VoiceSamplePolicy.scope(it.endpoint, it.token) == profileScope) owner else "" }

    /**
     * Gate for every user action. It returns without running action if the screen is hidden or
     * finishing, a check is already running, the profile now maps to another scope, or allowed()
     * fails. Offline scopes run action at once. Otherwise the account is fetched on the worker
     * with a 3-second transport, and action runs on the main thread only if checkedCustomerScope
     * accepts it. quiet suppresses only the loading status.
     */
    private fun verified(quiet: Boolean = false, action: () -> Unit) {
        if (!visible || isFinishing || identityBusy || currentOwner() != owner || !allowed())
            return
        if (profileScope == "offline") return action()
        // Captured so a result that arrives after onPause or after a newer check is discarded.
        val generation = ++identityGeneration
        // Snapshot taken now so the request and the later scope check use the same endpoint and
        // token.
        val profile = store.profile()
        identityBusy = true
        updateControls()
        if (!quiet) status(FeedbackPhase.LOADING, "正在核对客户实例", "验证完成后才读取本机声音样本。")
        worker.execute {
            val result = runCatching {
                val transport = LiveCheckTransport(profile.endpoint, profile.token, false, 3_000L)
                try {
                    VoiceAuditionClient(transport, profile.endpoint).account()
                } finally {
                    // Runs whether account() returns or throws.
                    transport.cancel()
                }
            }
            main.post {
                // A stale result returns here without clearing identityBusy; onPause resets that
                // flag when it bumps the generation.
                if (generation != identityGeneration || !visible || isFinishing || currentOwner() != owner)
                    return@post
                identityBusy = false
                result.onSuccess {
                    val checked = runCatching {
                        // Any exception from the scope check becomes null and is treated as a
                        // mismatch.
                        VoiceSamplePolicy.checkedCustomerScope(profile.endpoint, account, owner, it)
                    }.getOrNull()
                    if (checked == null) {
                        policy.invalidate()
                        cancelAll("服务端客户身份已变化，请重新打开样本库。")
                        if (::list.isInitialized) list.removeAllViews()
                        // A changed customer identity closes the screen rather than showing
                        // samples under the old owner.
                        finish()
                    } else {
                        account = it
                        owner = checked
                        action()
                    }
                }.onFailure {
                    // When the check fails, tickets are invalidated and unsaved work is dropped,
                    // but the screen stays open with an empty list and only the error shown.
                    policy.invalidate()
                    cancelAll("无法核对客户身份，未读取样本。")
                    if (::list.isInitialized) list.removeAllViews()
                    status(FeedbackPhase.ERROR, "客户身份未确认", it.message ?: "请检查客户连接后重新打开。")
                }
                updateControls()
            }
        }
    }

    /**
     * Delegates to mayStart with the current session id and whether the playback service is alive.
     * It is checked before every start and inside verified.
     */
    private fun allowed() = SampleOperationPolicy.mayStart(store.sessionId, PlaybackService.alive)
    /**
     * A ticket is honoured only while the screen is visible, not finishing or destroyed, the owner
     * still matches, the policy still accepts that ticket and allowed() holds. Worker results and
     * player callbacks all pass through this.
     */
    private fun accepts(ticket: SampleOperationPolicy.Ticket) =
        !isFinishing && !isDestroyed && visible && owner == currentOwner() &&
            policy.accepts(ticket) && allowed()

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(8) gives 22.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(value: String, size: Float = 14f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(ivory); setPadding(0, dp(8), 0, dp(8)); setLineSpacing(dp(3).toFloat(), 1f)
    }
    private fun button(parent: LinearLayout, title: String, action: () -> Unit) = Button(this).apply {
        text = title; isAllCaps = false; textSize = 14f; setTextColor(gold); minimumHeight = dp(48)
        background = NativeControlBackground.create(this@VoiceSampleActivity, 0)
        setOnClickListener { action() }
        parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
    }
    private fun status(phase: FeedbackPhase, title: String, message: String = "") {
        if (::feedback.isInitialized) feedback.bind(FeedbackState(phase, title, message))
    }
    /**
     * Keeps at most one sample dialog open. The dismiss listener clears the field only while it
     * still refers to this dialog, so dismissing an older dialog does not forget a newer one.
     */
    private fun showSampleDialog(dialog: AlertDialog) {
        sampleDialog?.dismiss()
        sampleDialog = dialog
        dialog.setOnDismissListener { if (sampleDialog === dialog) sampleDialog = null }
        dialog.show()
    }
    private fun fail(error: Throwable) {
        status(FeedbackPhase.ERROR, "样本操作未完成", error.message ?: "请检查文件、权限和本机存储后重试。")
        updateControls()
    }

    /**
     * Builds the whole view tree in code. The sample list stays empty until reload runs after a
     * verified resume.
     */
    private fun buildUI() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(bg)
        }
        val scroll = ScrollView(this).apply { isFillViewport = true }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(12), dp(20), dp(24))
        }
        root.addView(scroll, LinearLayout.LayoutParams(-1, -1)); scroll.addView(body); setContentView(root)
        // With decor fitting turned off on API 30+, the root pads itself by the system-bar and IME
        // insets. Older releases use the deprecated system-window insets.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val gesture = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                view.setPadding(gesture.left, gesture.top, gesture.right, gesture.bottom)
            } else @Suppress("DEPRECATION") view.setPadding(
                insets.systemWindowInsetLeft, insets.systemWindowInsetTop ,
                insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            insets
        }
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        button(body, "返回") { finish() }
        body.addView(label("麒麟AI直播 · 声音样本库", 24f))
        body.addView(label("本机原始声音样本，不是可用主播音色。不会上传或提交克隆，也不发送直播播放回执。"))
        body.addView(label(if (profileScope == "offline") "当前：独立离线空间，连接客户后不会自动带入。"
        else "当前：经服务核验的客户实例空间；旧凭据空间样本不自动迁移。", 12f))
        feedback = AsyncFeedbackView(this); body.addView(feedback)
        body.addView(label("WAV PCM16 小端 · 单声道 · 16000/24000 Hz\n3–10秒 · 最大1 MiB · 每个身份最多20条", 13f))
        body.addView(label("本机录制为16000 Hz。请在安静环境清晰说话；校验格式不代表声音清晰度或克隆效果已通过。",12f))

        // Record and import go through verified first, so the owner is rechecked before the
        // microphone or a file is touched.
        recordButton = button(body, "录制声音样本") {
            verified { requestRecording() }
        }
        importButton = button(body, "从系统文件导入 WAV") { verified { chooseFile() } }
        // The stop buttons skip verified, so stopping still works while an identity check runs.
        stopRecordButton = button(body, "停止录音并校验") { finishRecording() }
        stopPlayButton = button(body, "立即停止试听") { stopPlayback(); status(FeedbackPhase.SUCCESS, "样本试听已停止"); updateControls() }
        // Discards pending, in-flight and picker state; samples already saved stay on disk.
        discardButton = button(body, "取消操作 / 丢弃未保存样本") { cancelAll(); updateControls() }
        button(body, "打开系统麦克风权限设置") { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"))) }

        pendingPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(pendingPanel)
        pendingLabel = label("待保存样本"); pendingPanel.addView(pendingLabel)
        val nameLabel = label("样本名称（1–80字）", 12f)
        name = EditText(this).apply {
            setTextColor(ivory); setHintTextColor(gold); hint = "例如：本人讲解声音"
            maxLines = 1; setSingleLine(true); filters = arrayOf(InputFilter.LengthFilter(80))
            minimumHeight = dp(48)
        }
        NativeFieldSupport.bind(nameLabel, name)
        pendingPanel.addView(nameLabel); pendingPanel.addView(name)
        consent = CheckBox(this).apply { text = "我已核对声音授权"; setTextColor(ivory); minimumHeight = dp(48) }
        pendingPanel.addView(consent)
        pendingPanel.addView(label("我确认这是我本人的声音，或已获得声音本人明确授权，可在当前客户的本机样本库保存和试听。此确认不授权上传、克隆或用于其他客户。", 12f))
        button(pendingPanel, "试听待保存样本") { verified { pending?.let { play(it) } } }
        button(pendingPanel, "保存到当前身份样本库") { verified { save() } }

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        body.addView(label("离开页面会停止录音和试听；未保存内容不持久化。已保存样本与授权记录一起保留，只在原客户身份读取。", 12f))
        if (profileScope != "offline") {
            body.addView(label("声音试听", 20f))
            body.addView(label("由服务用所选声音合成试听文本。提交前核对原试听记录；提交后的结果以服务记录为准。", 12f))
            auditionText = EditText(this).apply {
                setTextColor(ivory); setHintTextColor(gold); hint = "试听文本（1–1000字）"; minimumHeight = dp(48)
                filters = arrayOf(InputFilter.LengthFilter(1000))
            }
            body.addView(auditionText)
            auditionPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            body.addView(auditionPanel)
            auditionList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            body.addView(auditionList)
            renderAudition()
        }
        updateControls()
    }

    private fun renderAudition() {
        if (!::auditionPanel.isInitialized) return
        auditionPanel.removeAllViews()
        auditionList.removeAllViews()
        button(auditionPanel, "读取可试听声音") {
            verified { audition("正在读取试听声音", { client, _ -> client.setup() }) { setup ->
                auditionSetup = setup; auditionPrepared = null
                auditionVoice = setup.voices.firstOrNull { it.id == auditionVoice }?.id ?: setup.voices.firstOrNull()?.id.orEmpty()
                status(if (setup.configured && setup.voices.isNotEmpty()) FeedbackPhase.SUCCESS else FeedbackPhase.EMPTY,
                    "试听声音已读取", if (setup.configured) "共 ${setup.voices.size} 种声音。" else "服务尚未配置试听。")
            } }
        }.isEnabled = !auditionBusy
        val setup = auditionSetup ?: return
        renderAuditions(setup)
        val voices = setup.voices
        val chosen = voices.firstOrNull { it.id == auditionVoice }
        button(auditionPanel, "试听声音：${chosen?.name ?: "请选择"}") {
            showSampleDialog(AlertDialog.Builder(this).setTitle("选择试听声音")
                .setItems(voices.map { it.name }.toTypedArray()) { _, index ->
                    auditionVoice = voices[index].id; auditionPrepared = null; renderAudition()
                }.create())
        }.isEnabled = !auditionBusy && voices.isNotEmpty()
        button(auditionPanel, "准备试听") { verified { prepareAudition() } }
            .isEnabled = !auditionBusy && setup.configured && chosen != null
        val (prepared, reviewed) = auditionPrepared ?: return
        auditionPanel.addView(label("待确认：${chosen?.name ?: prepared.voiceId}\n${prepared.text}" +
            if (reviewed.isEmpty()) "" else "\n另有 ${reviewed.size} 条原试听结果未确认，提交即表示已核对。", 12f))
        button(auditionPanel, "确认提交试听") {
            showSampleDialog(AlertDialog.Builder(this).setTitle("提交这次试听？")
                .setMessage("用“${chosen?.name ?: prepared.voiceId}”合成：${prepared.text}\n提交后由服务合成，不会自动重试。" +
                    reviewed.joinToString("") { "\n原试听 ${it.first} · ${it.second}" })
                .setNegativeButton("取消", null)
                .setPositiveButton("确认提交") { _, _ -> verified { submitAudition() } }
                .create())
        }.isEnabled = !auditionBusy
    }

    /**
     * Lists the journal's auditions, each with 核对 (the operation and its details, and whether an
     * expired one is archived on the service), 播放结果 once it is ready, and 归档 once the service
     * reports it expired and not archived: the review is confirmed, the service archives it, and
     * the journal marks it archived.
     */
    private fun renderAuditions(setup: VoiceAuditionSetup) {
        val journal = auditionJournal()
        val (originals, archived) = runCatching { journal.all() to journal.archived() }.getOrElse { fail(it); return }
        fun voiceName(id: String) = setup.voices.firstOrNull { it.id == id }?.name ?: id
        if (originals.isNotEmpty()) auditionList.addView(label("本机试听记录", 18f))
        originals.forEach { original ->
            val checked = auditionChecks[original.requestId]
            auditionList.addView(label("原编号 ${original.requestId}\n" +
                (checked?.let { "已核对（${it.first}）· ${voiceName(it.second.voiceId)}" } ?: "尚未核对") +
                if (original in archived) " · 本机已归档" else "", 12f))
            button(auditionList, "核对") {
                verified { audition("正在核对试听", { client, _ ->
                    val status = client.query(setup.account, original)
                    Triple(status, client.details(setup.account, original),
                        if (status == "expired") client.archiveState(setup, original) else null)
                }) {
                    auditionChecks[original.requestId] = it
                    status(FeedbackPhase.SUCCESS, "试听已核对", "原编号 ${original.requestId} · ${it.first}")
                } }
            }.isEnabled = !auditionBusy
            if (checked?.first == "ready") button(auditionList, "播放结果") {
                verified { audition("正在读取试听结果", { client, _ -> client.audio(setup.account, original) }) {
                    play(it, AuditionMemoryAudio(it))
                } }
            }.isEnabled = !auditionBusy
            if (checked?.third == false && original !in archived) button(auditionList, "归档") {
                verified { audition("正在准备归档", { client, _ -> client.archivePrepare(setup, original) }) { review ->
                    showSampleDialog(AlertDialog.Builder(this).setTitle("归档这次试听？")
                        .setMessage("原编号 ${original.requestId}\n声音：${voiceName(review.voiceId)}\n提交于 ${review.createdAt} · 已过期\n" +
                            "归档后服务保留记录，本机原记录仍保留。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认归档") { _, _ -> verified { audition("正在归档试听", { client, _ ->
                            client.archive(setup, original, review)
                            auditionJournal().markArchived(original) { client.archiveState(setup, original) }
                        }) {
                            auditionChecks[original.requestId] = checked.copy(third = true)
                            status(FeedbackPhase.SUCCESS, "试听已归档", "原编号 ${original.requestId}")
                        } } }
                        .create())
                } }
            }.isEnabled = !auditionBusy
        }
    }

    /**
     * Runs one audition step on the worker with its own transport, which onPause cancels. The
     * result reaches the main thread only while the screen, owner and generation are unchanged.
     */
    private fun <T> audition(title: String, work: (VoiceAuditionClient, ConnectionProfile) -> T, done: (T) -> Unit) {
        if (auditionBusy || !visible || isFinishing || owner.isEmpty() || currentOwner() != owner) return
        val generation = ++auditionGeneration
        val profile = store.profile()
        val transport = LiveCheckTransport(profile.endpoint, profile.token, false)
        auditionTransport = transport; auditionBusy = true
        status(FeedbackPhase.LOADING, title, "离开页面会停止本机请求；已提交的试听以服务记录为准。")
        renderAudition()
        worker.execute {
            val result = runCatching {
                try { work(VoiceAuditionClient(transport, profile.endpoint), profile) } finally { transport.cancel() }
            }
            main.post {
                if (generation != auditionGeneration || !visible || isFinishing || currentOwner() != owner) return@post
                auditionBusy = false; auditionTransport = null
                result.onSuccess(done).onFailure { fail(it) }
                renderAudition()
            }
        }
    }

    /** The pending audition records of this customer, read only while the owner is unchanged. */
    private fun auditionJournal(): VoiceAuditionJournal {
        val scope = owner
        return VoiceAuditionJournal(File(File(filesDir, "voice-audition"), scope), { currentOwner() == scope })
    }

    /**
     * Prepares the request, restores what the service archived but this device lost, and lists
     * the original records still unknown or running for the user to review before submitting. A
     * private cloud voice is first pinned and verified for the owner.
     */
    private fun prepareAudition() {
        val setup = auditionSetup ?: return
        val voice = auditionVoice
        val text = auditionText.text.toString().trim()
        if (text.isEmpty()) { status(FeedbackPhase.ERROR, "请填写试听文本", "1–1000字。"); return }
        audition("正在准备试听", { client, profile ->
            if (voice.startsWith("kirin-clone:")) {
                PrivateAuditionTarget(setup.account.tenantId, setup.account.tenantInstanceId, setup.account.credentialId, voice)
                    .choose(setup.account, setup.voices)
                PrivateAuditionVerifier(profile.endpoint, profile.token, false).verify(client, setup.account, voice)
            }
            val prepared = client.prepare(setup, UUID.randomUUID().toString(), voice, text)
            val journal = auditionJournal()
            val inventory = client.recoveryInventory(setup)
            val plan = VoiceAuditionRecovery.plan(client.endpointHash, setup.account, inventory, journal.all(), journal.archived())
            if (plan.missingArchived.isNotEmpty() || plan.markArchived.isNotEmpty()) {
                journal.recoverArchived(plan, client.endpointHash, setup.account) { client.recoveryInventory(setup) }
            }
            prepared to client.reviewPreflight(setup, journal.all(), journal.archived())
        }) {
            auditionPrepared = it
            status(FeedbackPhase.SUCCESS, "试听已准备，尚未提交", "请核对声音与文本后确认提交。")
        }
    }

    /** Records the original locally, then submits it with the archive check the journal verified. */
    private fun submitAudition() {
        val setup = auditionSetup ?: return
        val (prepared, reviewed) = auditionPrepared ?: return
        audition("正在提交试听", { client, _ ->
            val original = VoiceAuditionOriginal(client.endpointHash, setup.account.tenantId,
                setup.account.tenantInstanceId, setup.scope, prepared.requestId, prepared.hash)
            auditionJournal().reserveAndSubmitPreflight(original,
                { local, history -> client.submitPreflight(setup, local, history, reviewed) }) { check ->
                client.submit(setup, prepared, check)
            }
        }) { result ->
            auditionPrepared = null
            status(FeedbackPhase.SUCCESS, "试听已提交", "原编号 ${prepared.requestId} · ${if (result == "ready") "已完成" else "处理中（$result）"}")
        }
    }

    /**
     * Any in-progress or unsaved state counts. It blocks new record and import starts and decides
     * whether the discard button is shown.
     */
    private fun engaged() = recording || finishing || importing || choosing != null ||
        waitingPermission != null || player != null || pending != null
    private fun updateControls() {
        if (!::recordButton.isInitialized) return
        // Import is enabled exactly when record is.
        recordButton.isEnabled = !identityBusy && owner.isNotEmpty() && !engaged() && allowed()
        importButton.isEnabled = recordButton.isEnabled
        stopRecordButton.visibility = if (recording) View.VISIBLE else View.GONE
        stopPlayButton.visibility = if (player != null) View.VISIBLE else View.GONE
        discardButton.visibility = if (engaged()) View.VISIBLE else View.GONE
        // Hidden during an identity check, so name, consent and save cannot be used mid-check.
        pendingPanel.visibility = if (!visible || identityBusy || pending == null)
            View.GONE else View.VISIBLE
    }

    /**
     * Rebuilds the list from files.list(owner). Each sample gets play, consent and delete buttons
     * whose handlers verify again before acting, and unreadable entries get one bulk clean-up
     * button. Any exception is reported through fail.
     */
    private fun reload() {
        try {
            val snapshot = files.list(owner)
            list.removeAllViews()
            // The header counts against the 20-sample limit, for example "已保存 3/20".
            list.addView(label("已保存 ${snapshot.samples.size}/${VoiceSamplePolicy.MAX_SAMPLES}", 20f))
            if (snapshot.samples.isEmpty()) list.addView(label("还没有可用的本机样本。"))
            snapshot.samples.forEach { sample ->
                list.addView(label(sample.name, 18f))
                list.addView(label(info(sample.info), 12f))
                list.addView(label("${if (sample.source == "recording") "本机录制" else "文件导入"} · " +
                    DateFormat.getDateTimeInstance().format(Date(sample.createdAt)), 12f))
                button(list, "试听：${sample.name}") {
                    verified {
                        // Audio is read only after verification, by sample id under the current
                        // owner.
                        runCatching { files.audio(owner, sample.id) }
                            .onSuccess { play(it) }
                            .onFailure { fail(it) }
                    }
                }
                button(list, "查看授权确认") {
                    verified {
                        showSampleDialog(AlertDialog.Builder(this)
                            .setTitle("用户自行声明")
                            .setMessage("我确认这是我本人的声音，或已获得声音本人明确授权，可在当前客户的本机样本库保存和试听。此确认不授权上传、克隆或用于其他客户。\n\nvoice-sample-consent-v1\n确认时间：${DateFormat.getDateTimeInstance().format(Date(sample.createdAt))}")
                            .setPositiveButton("知道了", null)
                            .create())
                    }
                }
                button(list, "删除：${sample.name}") {
                    verified {
                        // Owner at the time the dialog opened. The confirm handler verifies again
                        // and gives up if the owner changed while the dialog was showing.
                        val capturedOwner = owner
                        showSampleDialog(AlertDialog.Builder(this)
                            .setTitle("删除本机样本？")
                            .setMessage("删除“${sample.name}”的音频与授权记录，无法撤销。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除") { _, _ ->
                                verified {
                                    if (capturedOwner != owner || currentOwner() != owner || isFinishing) return@verified
                                    // Any preview is stopped before the delete; on success the
                                    // list is rebuilt from disk.
                                    runCatching { stopPlayback(); files.delete(owner, sample.id) }
                                        .onSuccess { reload() }
                                        .onFailure { fail(it) }
                                }
                            }
                            .create())
                    }
                }
            }
            // Unreadable files appear only as a count; deleteUnreadable removes them and leaves
            // readable samples alone.
            if (snapshot.unreadable.isNotEmpty()) {
                list.addView(label("${snapshot.unreadable.size} 个样本不能完整读取，原文件未覆盖。", 12f))
                button(list, "清理无法读取的样本") {
                    verified {
                        showSampleDialog(AlertDialog.Builder(this)
                            .setTitle("删除损坏的本机样本文件？")
                            .setMessage("只删除当前身份中不能完整校验的文件，可用样本保留。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除") { _, _ ->
                                verified {
                                    if (owner != currentOwner() || isFinishing) return@verified
                                    runCatching { files.deleteUnreadable(owner) }
                                        .onSuccess { reload() }
                                        .onFailure { fail(it) }
                                }
                            }
                            .create())
                    }
                }
            }
            // Status is overwritten only when nothing is in progress, so a reload during recording
            // keeps its progress message.
            if (!engaged()) status(if (snapshot.samples.isEmpty()) FeedbackPhase.EMPTY else FeedbackPhase.SUCCESS,
                "本机样本库已读取", "样本不等于主播音色，未上传或克隆。")
            updateControls()
        } catch (error: Exception) { fail(error) }
    }

    /**
     * Example: 3.5 s at 16000 Hz with 112000 bytes gives "3.50秒 · 16000 Hz · PCM16/单声道 · 109 KiB",
     * since 112000 / 1024 = 109.4, rounded by %.0f.
     */
    private fun info(value: SampleAudioInfo) =
        String.format(Locale.CHINA, "%.2f秒 · %d Hz · PCM16/单声道 · %.0f KiB",
            value.seconds, value.sampleRate, value.byteCount / 1_024.0)

    /**
     * Permission is requested under a ticket, but recording never starts from the callback; the
     * user must tap record again.
     */
    private fun requestRecording() {
        if (!visible || engaged() || !allowed() || owner != currentOwner()) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            // While waitingPermission is held, engaged() is true, which disables record and import
            // until the result arrives.
            waitingPermission = policy.begin()
            status(FeedbackPhase.LOADING, "等待麦克风权限", "授权完成后请再次点击录制；不会在迟到的授权回调里自动录音。")
            updateControls()
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION)
            return
        }
        startRecording()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION) return
        // Only handles a result for a request this instance made; the ticket is dropped either
        // way.
        val ticket = waitingPermission ?: return
        waitingPermission = null
        // A stale result (ticket no longer accepted, owner changed, finishing) is ignored without
        // any status. Otherwise the ticket is invalidated before the outcome is reported.
        if (!policy.accepts(ticket) || owner != currentOwner() || isFinishing) return
        policy.invalidate()
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            status(FeedbackPhase.SUCCESS, "麦克风权限已开启", "请再次点击录制声音样本，不会自动录音。")
        else status(FeedbackPhase.ERROR, "麦克风权限未开启", "可在系统设置开启，或直接导入已有 WAV。")
        updateControls()
    }

    /**
     * Takes the process-wide audio lease first, then exclusive transient focus. If focus is
     * refused, the lease is released again so no half-held state remains. Returns false with no
     * status when the gate is already held.
     */
    private fun acquireAudio(): Boolean {
        if (!allowed() || !visible || owner != currentOwner()) return false
        val token = SampleAudioGate.acquire() ?: return false
        lease = token
        return if (audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) true
        else { releaseAudio(); status(FeedbackPhase.ERROR, "音频设备正被占用", "请稍后重试。"); false }
    }
    private fun releaseAudio() {
        // Guarded because onDestroy reaches here through cancelAll even when onCreate returned
        // before setting audio and focus.
        if (::audio.isInitialized && ::focus.isInitialized) audio.abandonAudioFocusRequest(focus)
        SampleAudioGate.release(lease); lease = null
    }

    /**
     * Opens the mic at 16000 Hz mono PCM16 and reads on the worker into memory until stopped or
     * until 320000 bytes (10 s at 32000 bytes per second) are captured. The PCM is then wrapped by
     * fromPCM and inspected. The main-thread post clears shared state only if recorder is still
     * this instance, and it reaches accept only if the ticket is still accepted.
     */
    private fun startRecording() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return
        if (!acquireAudio()) return
        val ticket = policy.begin()
        try {
            // getMinBufferSize returns zero or a negative code for an unsupported configuration.
            // The buffer is at least 8192 bytes, which is 256 ms at 32000 bytes per second.
            val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) error("设备不支持16000 Hz 单声道录音。")
            val created = AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, 8_192))
            // Stored before the state checks so the catch block can release a half-built recorder.
            recorder = created
            if (created.state != AudioRecord.STATE_INITIALIZED) error("麦克风初始化失败。")
            created.startRecording()
            if (created.recordingState != AudioRecord.RECORDSTATE_RECORDING) error("录音未能开始。")
            recording = true
            // A fresh flag for each recording, so an older loop cannot be restarted through it.
            val running = AtomicBoolean(true); recordingRunning = running
            status(FeedbackPhase.LOADING, "正在录音 · 最多10秒", "请清晰说话，至少3秒。停止后需要校验和确认保存。")
            updateControls()
            worker.execute {
                val result = runCatching {
                    val output = ByteArrayOutputStream()
                    // 3200 bytes is 1600 samples, or 0.1 s, so progress updates about ten times a
                    // second.
                    val buffer = ByteArray(3_200)
                    while (running.get() && output.size() < 320_000) {
                        val read = created.read(buffer, 0,
                            minOf(buffer.size, 320_000 - output.size()), AudioRecord.READ_BLOCKING)
                        // A read that returns after finishRecording cleared the flag is discarded
                        // rather than treated as an error.
                        if (!running.get()) break
                        if (read <= 0) error("录音读取失败，样本未保存。")
                        // Each PCM16 sample is two bytes, so an odd count means a split sample.
                        if (read % 2 != 0) error("录音帧不完整。")
                        output.write(buffer, 0, read)
                        // Bytes to seconds at 32000 bytes per second; for example, 96000 bytes
                        // shows 3.0 s.
                        val seconds = output.size() / 32_000.0
                        main.post {
                            if (accepts(ticket) && recording) status(FeedbackPhase.LOADING,
                                String.format(Locale.CHINA, "正在录音 · %.1f秒", seconds),
                                "10秒自动停止；请勿切后台。")
                        }
                    }
                    VoiceSamplePolicy.fromPCM(output.toByteArray()).also { VoiceSamplePolicy.inspect(it) }
                }
                // The worker always stops and releases its own recorder, even after cancelAudio
                // has cleared the field.
                runCatching { created.stop() }; created.release()
                main.post {
                    // Shared state is cleared only if no newer recorder has replaced this one.
                    if (recorder === created) {
                        recorder = null; recording = false; finishing = false
                        recordingRunning = null; releaseAudio()
                    }
                    // A result for an invalidated ticket (cancel, pause, identity change) is
                    // dropped, so its bytes never reach pending.
                    if (accepts(ticket)) result.onSuccess { accept(it, "recording") }.onFailure { fail(it) }
                    updateControls()
                }
            }
        } catch (error: Exception) {
            // The field is cleared first, so cancelAudio frees the lease and focus without
            // stopping this recorder, which is then released here.
            val partial = recorder; recorder = null; cancelAudio(); runCatching { partial?.release() }
            fail(error)
        }
    }

    /**
     * Only flips the flags and stops the device. The worker loop sees the cleared flag, builds the
     * sample and posts it, and that post clears finishing.
     */
    private fun finishRecording() {
        if (!recording) return
        recording = false; finishing = true
        // Stopping the device here, instead of waiting for the worker, ends capture at the button
        // press.
        recordingRunning?.set(false); runCatching { recorder?.stop() }
        status(FeedbackPhase.LOADING, "正在校验录音", "不足3秒的录音不会保存。")
        updateControls()
    }

    /**
     * The picker ticket keeps engaged() true until onActivityResult; if the picker cannot launch,
     * the ticket is dropped and invalidated at once.
     */
    private fun chooseFile() {
        if (!visible || engaged() || !allowed() || owner != currentOwner()) return
        choosing = policy.begin()
        status(FeedbackPhase.LOADING, "请选择 WAV 文件", "只读取你选择的文件，导入后按实际字节校验。")
        updateControls()
        try {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE); type = "audio/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/wav", "audio/x-wav", "audio/wave"))
            }, IMPORT)
        } catch (error: Exception) {
            choosing = null; policy.invalidate(); fail(error)
        }
    }

    /**
     * Handles only IMPORT results while a picker ticket exists. A cancel or a missing Uri
     * invalidates and reports. Otherwise the Uri is parked in waitingImport and run now if
     * visible; if not, onResume runs it after verification.
     */
    @Deprecated("Uses the platform Activity result API without an AndroidX dependency")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != IMPORT) return
        val ticket = choosing ?: return
        choosing = null
        if (!policy.accepts(ticket) || owner != currentOwner()) return
        val selected = data?.data
        if (resultCode != Activity.RESULT_OK || selected == null) {
            policy.invalidate(); status(FeedbackPhase.EMPTY, "文件选择已取消"); updateControls(); return
        }
        waitingImport = ticket to selected
        if (visible) verified { runImport() }
    }

    /**
     * Consumes the parked Uri once. On the worker it reads through readBounded and inspects the
     * bytes; a null stream becomes an error. The bytes reach accept only if the ticket is still
     * accepted when the result is posted.
     */
    private fun runImport() {
        val (ticket, selected) = waitingImport ?: return
        waitingImport = null
        if (!accepts(ticket)) return
        importing = true
        status(FeedbackPhase.LOADING, "正在校验文件", "最大读取1 MiB，不自动转码。")
        updateControls()
        worker.execute {
            val read = runCatching {
                contentResolver.openInputStream(selected)?.use { stream ->
                    VoiceSamplePolicy.readBounded(stream) }
                    ?.also { VoiceSamplePolicy.inspect(it) }
                    ?: error("所选文件暂时无法读取。")
            }
            main.post {
                if (!accepts(ticket)) return@post
                importing = false
                read.onSuccess { accept(it, "fileImport") }.onFailure { fail(it) }
                updateControls()
            }
        }
    }

    /**
     * Replaces any earlier pending sample and resets name and consent, so consent is never carried
     * over to new audio. inspect runs again here to produce the displayed info.
     */
    private fun accept(bytes: ByteArray, origin: String) {
        pending = bytes; source = origin; name.setText(""); consent.isChecked = false
        pendingLabel.text = "待保存 · ${info(VoiceSamplePolicy.inspect(bytes))}"
        status(FeedbackPhase.SUCCESS, "格式校验通过，尚未保存",
            "请填写名称，试听后确认声音授权。格式通过不代表清晰度合格。")
        updateControls()
    }

    /**
     * Name, consent and source go to files.save as entered. On success, cancelAll drops the
     * pending sample, reload rebuilds the list, and the final status replaces the EMPTY status set
     * by cancelAll.
     */
    private fun save() {
        val bytes = pending ?: return
        if (!visible || owner != currentOwner() || !allowed()) return
        runCatching { files.save(owner, name.text.toString(), source, consent.isChecked, bytes) }
            .onSuccess { cancelAll(); reload(); status(FeedbackPhase.SUCCESS, "样本和授权记录已保存在本机") }
            .onFailure { fail(it) }
    }

    /**
     * Plays validated bytes. Any current preview is stopped, the lease and focus are taken, and
     * the bytes are written to a temp file in a per-owner cache folder because MediaPlayer is
     * given a file path; an audition result's bytes are played from memory instead. Preparation is
     * asynchronous, and each callback acts only if its player is still the current one.
     */
    private fun play(bytes: ByteArray, memory: AuditionMemoryAudio? = null) {
        if (recording || finishing || importing || choosing != null || waitingPermission != null ||
            !allowed() || !visible || owner != currentOwner()) return
        // Stopping first frees the audio lease so acquireAudio can take it again.
        stopPlayback()
        if (!acquireAudio()) return
        try {
            // An audition result plays from memory; a sample goes through a temp file.
            previewMemory = memory
            val temp = if (memory != null) null else {
                VoiceSamplePolicy.inspect(bytes)
                val directory = File(cacheDir, "voice-sample-preview-${owner}")
                if (!directory.isDirectory && !directory.mkdirs()) error("无法建立当前身份的试听缓存。")
                // Stored before writing, so stopPlayback deletes the file even if a later step throws.
                File.createTempFile("sample-preview-", ".wav", directory).also { previewFile = it; it.writeBytes(bytes) }
            }
            val created = MediaPlayer()
            player = created
            created.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            if (memory != null) created.setDataSource(memory) else created.setDataSource(temp!!.absolutePath)
            // Taken once the player exists; the prepared callback checks it.
            val ticket = policy.begin()
            created.setOnPreparedListener { prepared ->
                if (player !== prepared || !accepts(ticket) || !SampleAudioGate.isHeld()) {
                    if (player === prepared) stopPlayback(); return@setOnPreparedListener
                }
                prepared.start()
                // The identity monitor runs only for online scopes; removing it first keeps a
                // single schedule.
                if (profileScope != "offline") {
                    main.removeCallbacks(identityMonitor)
                    main.postDelayed(identityMonitor, 2_000L)
                }
                if (memory == null) status(FeedbackPhase.SUCCESS, "正在试听本机样本", "不是生成音色，也未发送到直播间。")
                else status(FeedbackPhase.SUCCESS, "正在播放试听结果", "由服务合成，只在本机内存播放，未发送到直播间。")
                updateControls()
            }
            created.setOnCompletionListener { completed ->
                if (player === completed) {
                    stopPlayback(); status(FeedbackPhase.SUCCESS, "样本试听结束", "没有发送场次播放回执。"); updateControls()
                }
            }
            created.setOnErrorListener { failed, _, _ ->
                if (player === failed) {
                    stopPlayback(); status(FeedbackPhase.ERROR, "样本未能播放", "请检查文件与音频设备后重试。")
                    updateControls()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            created.prepareAsync(); status(FeedbackPhase.LOADING, "正在准备样本试听"); updateControls()
        } catch (error: Exception) { stopPlayback(); releaseAudio(); fail(error) }
    }

    /**
     * Safe to call repeatedly. It clears player first so late callbacks see they are no longer
     * current, releases the lease and focus only when a player existed, and deletes the temp file.
     * A failed delete sets an error status.
     */
    private fun stopPlayback() {
        main.removeCallbacks(identityMonitor)
        val active = player; player = null
        if (active != null) { runCatching { active.stop() }; active.release(); releaseAudio() }
        previewFile?.let { if (!it.delete()) status(FeedbackPhase.ERROR, "临时试听文件等待清理", "音频已停止，请检查本机存储。") }
        previewFile = null
        previewMemory?.close(); previewMemory = null
    }

    private fun cancelAudio(message: String? = null) {
        // Tickets are invalidated only when audio was active, so a picker or parked-import ticket
        // survives a call made with nothing playing.
        if (recording || finishing || player != null) policy.invalidate()
        // The recorder is stopped but not released here; the worker loop releases it after it
        // exits.
        recordingRunning?.set(false); val active = recorder; recorder = null
        runCatching { active?.stop() }
        recording = false; finishing = false; stopPlayback(); releaseAudio()
        if (message != null) status(FeedbackPhase.ERROR, "样本音频已停止", message)
    }

    /**
     * Full reset: invalidates every ticket, forgets permission, picker and parked-import state,
     * stops audio, drops pending bytes and clears name and consent. The guards allow calls before
     * buildUI has run.
     */
    private fun cancelAll(message: String? = null) {
        policy.invalidate(); waitingPermission = null; choosing = null
        waitingImport = null; importing = false; cancelAudio(); pending = null
        if (::name.isInitialized) { name.setText(""); consent.isChecked = false }
        status(if (message == null) FeedbackPhase.EMPTY else FeedbackPhase.ERROR,
            "样本操作已停止", message ?: "未保存内容已丢弃；已保存的样本仍保留。")
    }

    /**
     * On return, a profile or session change closes the screen. Otherwise the identity is verified
     * before the list reloads and any parked import runs.
     */
    override fun onResume() {
        super.onResume(); visible = true
        if (!::store.isInitialized || isFinishing) return
        if (currentOwner() != owner || !allowed()) {
            cancelAll("身份或场次已改变，请重新打开样本库。")
            finish(); return
        }
        verified { reload(); runImport(); updateControls() }
    }
    override fun onPause() {
        // Bumping the generation discards any in-flight verification; identityBusy is reset
        // because that result will no longer clear it.
        visible = false; identityGeneration++; identityBusy = false
        // The list is cleared while hidden and rebuilt on resume after verification.
        if (::list.isInitialized) list.removeAllViews()
        if (::pendingPanel.isInitialized) pendingPanel.visibility = View.GONE
        sampleDialog?.dismiss(); sampleDialog = null
        // A pending audition step is stopped and its review dropped; the user prepares again.
        auditionGeneration++; auditionBusy = false; auditionPrepared = null
        auditionTransport?.cancel(); auditionTransport = null; renderAudition()
        if (::store.isInitialized) {
            cancelAudio(if (recording || finishing || player != null)
                "页面已离开，录制或试听停止；不会自动恢复。" else null)
            // An in-flight import is invalidated so its posted result is dropped; pending is
            // cleared with it.
            if (importing) { policy.invalidate(); importing = false; pending = null }
            updateControls()
        }
        super.onPause()
    }
    /**
     * Invalidates and releases everything, then unregisters the preference listener, service
     * observer and receiver. unregisterReceiver is wrapped in runCatching because onCreate may
     * have returned before registering. Finally it stops the worker and drops posted callbacks.
     */
    override fun onDestroy() {
        policy.invalidate(); cancelAll(); prefsListener?.let { if (::prefs.isInitialized)
            prefs.unregisterOnSharedPreferenceChangeListener(it) }
        PlaybackService.unobserve(playbackListener); runCatching { unregisterReceiver(noisy) }
        worker.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy()
    }

    /**
     * An audio-becoming-noisy broadcast, such as headphones being unplugged, stops recording and
     * preview.
     */
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            cancelAudio("音频设备已改变，录制和试听已停止。"); updateControls()
        }
    }
    /**
     * The string argument is ignored; everything is cancelled only when the service reports alive.
     */
    private val playbackListener: (String) -> Unit = { _ ->
        if (PlaybackService.alive) {
            cancelAll("播放服务已启动，样本操作已停止。"); updateControls()
        }
    }

    companion object {
        private const val RATE = 16_000
        /**
         * Request codes that tell picker results apart from permission results.
         */
        private const val IMPORT = 704
        private const val PERMISSION = 703
    }
    /**
     * Screen palette: background, accent for buttons and hints, and text colour.
     */
    private val bg = Color.rgb(29, 31, 34)
    private val gold = Color.rgb(213, 183, 120)
    private val ivory = Color.rgb(243, 239, 229)
}
