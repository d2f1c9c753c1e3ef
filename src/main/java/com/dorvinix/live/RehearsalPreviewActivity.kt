/*
 * Hosts a local preview screen for rehearsal replies. The user enters a route and reads the
 * current candidate reply through a RehearsalPreviewRead client, then either synthesizes audio for
 * it once or replays audio by an earlier request id. A second flow processes one "next" event,
 * queries and archives its request id, lists archived records, and copies legacy journal records
 * once the server confirms them. Every action runs its network and journal work on the single
 * worker thread and posts back to the main Handler, where the result is dropped unless the
 * action's generation ticket still passes allowed(). A request id is always written to a journal
 * before the submission that uses it, so an unclear result can only be queried, never resent.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/**
 * All mutable state is touched on the main thread except generation, visible and invalid, which
 * worker tasks read through allowed() and which are therefore volatile.
 */
class RehearsalPreviewActivity : Activity() {

    /**
     * Worker result of loadCandidate, applied on the main thread as one unit. It holds the server
     * account and candidate, the speech journal built for that account, and the snapshot taken
     * from it under the same ticket.
     */
    private data class Loaded(
        val account: CreditInstanceAccount,
        val candidate: PreviewCandidate,
        val journal: RehearsalSpeechJournal,
        val snapshot: SpeechJournalSnapshot
    )

    /**
     * Worker result of loadNextHistory. original is the next request id still reserved in the
     * local journal, if any. supported is true only when that id's route equals the client route
     * and the durable-next capability call returned true.
     */
    private data class HistoryLoaded(
        val account: CreditInstanceAccount,
        val journal: RehearsalNextJournal,
        val original: NextOriginal?,
        val supported: Boolean
    )

    /**
     * Worker result of loadNext. It pairs the server's next context with the local next journal
     * and any request id that journal still holds, so presentation can compare their session and
     * route.
     */
    private data class NextLoaded(
        val account: CreditInstanceAccount,
        val context: NextContext,
        val journal: RehearsalNextJournal,
        val original: NextOriginal?
    )

    /**
     * Result of one submit or status query. completed is true exactly for the statuses ready,
     * empty and unavailable, the same set that controls() and confirmArchive require before
     * archiving.
     */
    private data class NextResolved(
        val outcome: NextOutcome,
        val completed: Boolean
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Single thread, so journal writes and network calls from different actions run one at a time
     * in submission order. shutdownNow in onDestroy interrupts the running task.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Process-wide barrier. identity() checks that the captured ticket is still current, and every
     * journal write in this screen runs inside barrier.emit with that ticket.
     */
    private val barrier = ConnectionIdentityLifecycle.barrier
    /**
     * Ticket of the latest action. Each loader replaces it, so any worker result or callback
     * carrying an older ticket fails allowed() and is discarded.
     */
    @Volatile private var generation = UUID.randomUUID()
    /**
     * Set only in onResume while invalid is false. Cleared by invalidate().
     */
    @Volatile private var visible = false
    /**
     * Never reset once set. After the first invalidate(), identity() stays false for the rest of
     * this activity's life.
     */
    @Volatile private var invalid = false
    /**
     * Held from SampleAudioGate.acquire in onCreate until onDestroy releases it.
     */
    private var lease: UUID? = null
    /**
     * Endpoint and token captured at creation. identity() requires the live profile to still match
     * both, and the journals are keyed to this endpoint and token.
     */
    private var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>? = null
    private lateinit var store: LocalStore
    private lateinit var prefs: SharedPreferences
    private lateinit var audio: AudioManager
    private lateinit var focus: AudioFocusRequest
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var client: RehearsalPreviewRead? = null
    private var account: CreditInstanceAccount? = null
    private var candidate: PreviewCandidate? = null
    private var journal: RehearsalSpeechJournal? = null
    /**
     * True only when the last speech snapshot had no pending record. Every generate attempt clears
     * it, so a second synthesis needs a fresh load first.
     */
    private var journalReady = false
    /**
     * The single speech journal record whose claim and cue match the current candidate. While it
     * is set, generate stays disabled and only replay by id is offered.
     */
    private var saved: SpeechOriginal? = null
    private var nextJournal: RehearsalNextJournal? = null
    private var nextContext: NextContext? = null
    private var nextOriginal: NextOriginal? = null
    /**
     * Gates querying and archiving the reserved next id. It is true only when the service
     * confirmed capability, or when the id's session matches the loaded next context.
     */
    private var nextQueryAllowed = false
    private var nextOutcome: NextOutcome? = null
    /**
     * True while a worker task is in flight or while a prepared player is being re-verified.
     * controls() then disables every input.
     */
    private var busy = false
    /**
     * Non-null from prepare until stopPlayer. MediaPlayer callbacks compare against it by
     * reference to ignore players that were already replaced or stopped.
     */
    private var player: MediaPlayer? = null
    private var source: MemoryPreviewAudio? = null
    private var dialog: AlertDialog? = null

    private lateinit var route: EditText
    private lateinit var load: Button
    private lateinit var generate: Button
    private lateinit var play: Button
    private lateinit var reply: TextView
    private lateinit var original: EditText
    private lateinit var approved: CheckBox
    private lateinit var status: TextView
    private lateinit var nextLoad: Button
    private lateinit var nextRun: Button
    private lateinit var nextQuery: Button
    private lateinit var nextArchive: Button
    private lateinit var nextAudit: Button
    private lateinit var nextHistory: Button
    private lateinit var migrateNextButton: Button
    private lateinit var migrateSpeechButton: Button

    /**
     * Preview and live playback are exclusive. Once PlaybackService reports alive, this screen
     * invalidates itself and closes. The String argument is ignored.
     */
    private val playbackListener: (String) -> Unit = {
        if (PlaybackService.alive) {
            invalidate()
            finish()
        }
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(22) gives 60.5, which
     * becomes 60.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Single gate for every action and callback. Capture must exist, the screen must be resumed
     * and not invalidated, and the barrier must still accept the captured ticket. The stored
     * profile's endpoint and token must equal the captured ones, and live playback must not be
     * running.
     */
    private fun identity(): Boolean {
        val bound = capture ?: return false
        return visible && !invalid && barrier.current(bound.ticket) &&
            store.profile().let { it.endpoint == bound.value.endpoint && it.token == bound.value.token } &&
            !PlaybackService.alive
    }

    /**
     * Used as the validity lambda passed to clients and journals, and checked before any result is
     * applied. It requires both that no newer action replaced the ticket and that identity() still
     * holds.
     */
    private fun allowed(ticket: UUID): Boolean = generation == ticket && identity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        capture = store.captureConnection()
        // If the gate refuses a lease, the activity finishes with only store and capture set. This
        // is why invalidate, stopPlayer, show and controls all guard their lateinit fields.
        lease = SampleAudioGate.acquire() ?: return finish()
        if (PlaybackService.alive) {
            finish()
            return
        }
        audio = requireNotNull(getSystemService(AudioManager::class.java))
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                if (change < 0) {
                    // Negative focus changes are the loss variants. Any loss, even a transient
                    // one, invalidates the screen instead of pausing playback.
                    invalidate()
                    show("音频焦点已变化，请重新打开。")
                }
            }
            .build()
        // Changing the connection endpoint, the stored token or the session invalidates the page,
        // because the captured identity may no longer describe the live connection.
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher", "session")) {
                invalidate()
                show("连接或场次已变化，请重新打开。")
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        this.listener = listener
        // Registered last, after the checks that can end onCreate early. onDestroy removes it
        // unconditionally.
        PlaybackService.observe(playbackListener)
        buildUi()
    }

    /**
     * Builds the whole view tree in code. button() appends itself to root, so the call order here
     * is the on-screen order.
     */
    private fun buildUi() {
        val accent = Color.rgb(221, 177, 103)
        val ink = Color.rgb(245, 240, 230)
        val muted = Color.rgb(188, 182, 172)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        root.addView(label("演练回复 · 试听", 24f, ink))
        root.addView(label("需要部署端启用演练服务，并填写对应演练路由。确认后处理一条或生成一次试听；结果不明时只查询原编号，不自动重发。播放不代表观众听到。", 14f, muted))
        val routeLabel = label("演练路由（由服务管理员提供）", 14f, muted)
        root.addView(routeLabel)
        route = EditText(this).apply {
            hint = "例如 shop_a"
            setTextColor(ink)
            setHintTextColor(muted)
            setSingleLine()
            // Framework state saving is off, so the route is not restored when the activity is
            // recreated.
            setSaveEnabled(false)
            // Route input is capped at 48 characters before any client validation.
            filters = arrayOf(InputFilter.LengthFilter(48))
        }
        NativeFieldSupport.bind(routeLabel, route)
        root.addView(route)
        status = label("请先读取当前演练回复。", 14f, accent)
        root.addView(status)
        nextLoad = button(accent, root, "读取下一条处理状态") { loadNext() }
        nextRun = button(accent, root, "核对并处理下一条") { confirmNext() }
        nextHistory = button(accent, root, "读取本机处理原编号") { loadNextHistory() }
        nextQuery = button(accent, root, "按处理原编号查询") { queryNext() }
        nextArchive = button(accent, root, "核对并整理原编号") { confirmArchive() }
        nextAudit = button(accent, root, "查看已整理记录") { showAudit() }
        migrateNextButton = button(accent, root, "核对旧处理记录归属") { confirmLegacy(false) }
        migrateSpeechButton = button(accent, root, "核对旧试听记录归属") { confirmLegacy(true) }
        load = button(accent, root, "读取当前演练回复") { loadCandidate() }
        reply = label("", 16f, ink)
        root.addView(reply)
        val originalLabel = label("原试听编号", 14f, muted)
        root.addView(originalLabel)
        original = EditText(this).apply {
            hint = "填写已准备的原试听编号"
            setTextColor(ink)
            setHintTextColor(muted)
            minimumHeight = dp(48)
            setSingleLine(true)
        }
        NativeFieldSupport.bind(originalLabel, original)
        root.addView(original)
        approved = CheckBox(this).apply {
            text = "我已核对当前回复，仅在本机试听"
            setTextColor(ink)
            minimumHeight = dp(48)
            setOnCheckedChangeListener { _, _ -> controls() }
        }
        root.addView(approved)
        generate = button(accent, root, "确认生成一次并试听") { generateOnce() }
        play = button(accent, root, "按原编号读取并试听") { playAudio() }
        // Any edit to the route, even one character, calls clearForRouteChange. This bumps the
        // generation, so a result fetched for the old route can never be shown under the new one.
        route.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = clearForRouteChange()
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // Runs once here so the initial button states reflect the empty page. After this, every
        // state change calls it explicitly.
        controls()
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = true
            addView(root)
            // Pads the scroll view by the system bar and cutout insets so content is not drawn
            // underneath them. The insets are returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // API 30 and later read typed insets. Older releases fall back to the
                    // deprecated system window insets.
                    val bars = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                    )
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                }
                insets
            }
        }
        setContentView(scroll)
        scroll.requestApplyInsets()
    }

    /**
     * Text is selectable so ids and status messages can be copied.
     */
    private fun label(value: String, size: Float, color: Int): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        setPadding(0, dp(8), 0, dp(8))
        setTextIsSelectable(true)
    }

    /**
     * Creates the button, wires the click to action and adds it to parent in one step.
     */
    private fun button(color: Int, parent: LinearLayout, value: String, action: () -> Unit): Button =
        Button(this).apply {
            text = value
            isAllCaps = false
            setTextColor(Color.BLACK)
            setBackgroundColor(color)
            minimumHeight = dp(54)
            setOnClickListener { action() }
            parent.addView(this)
        }

    /**
     * May be called from invalidate() before buildUi has run, hence the initialization check.
     */
    private fun show(value: String) {
        if (::status.isInitialized) status.text = value
    }

    /**
     * Central enable rules. Nothing is enabled while the page is invalid, busy or playing. The
     * play and generate buttons are also checked, because they are the last views buildUi creates.
     */
    private fun controls() {
        if (!::play.isInitialized || !::generate.isInitialized) return
        val idle = !invalid && !busy && player == null
        route.isEnabled = idle
        load.isEnabled = idle
        original.isEnabled = idle
        approved.isEnabled = idle && candidate != null
        play.isEnabled = idle && candidate != null && account != null && approved.isChecked
        // Generate additionally needs a pending-free journal and no saved record, which keeps
        // synthesis to at most one attempt per candidate per load.
        generate.isEnabled = idle && candidate != null && account != null && approved.isChecked &&
            journalReady && saved == null
        nextLoad.isEnabled = idle
        nextHistory.isEnabled = idle
        // Processing a next event is allowed only when neither the local journal nor the server
        // reports an unresolved request id.
        nextRun.isEnabled = idle && nextContext != null && account != null && nextJournal != null &&
            nextOriginal == null && nextContext?.unresolvedRequestId == null
        // Querying also requires the reserved id's route to equal the current client route. A
        // route mismatch found by loadNext still leaves this disabled, even when nextQueryAllowed
        // is true.
        nextQuery.isEnabled = idle && nextQueryAllowed &&
            account != null && nextJournal != null && nextOriginal != null &&
            nextOriginal?.routeId == client?.route
        // Archiving requires a terminal outcome. presentNext sets nextOutcome only on a successful
        // resolution, so a failed query keeps this disabled.
        nextArchive.isEnabled = idle && nextQueryAllowed &&
            nextOutcome?.status in setOf("ready", "empty", "unavailable") &&
            nextOriginal?.routeId == client?.route
        nextAudit.isEnabled = idle
        migrateNextButton.isEnabled = idle
        migrateSpeechButton.isEnabled = idle
    }

    /**
     * Releases the player, its memory source and audio focus. Safe to call when nothing is
     * playing, because every step tolerates null.
     */
    private fun stopPlayer() {
        val active = player
        // The field is cleared before stopping, so callbacks fired during stop or release see a
        // different player and ignore themselves.
        player = null
        // stop() throws when the player was never prepared. Release must still run, so both calls
        // are wrapped separately.
        runCatching { active?.stop() }
        runCatching { active?.release() }
        source?.close()
        source = null
        // Focus is requested in prepare. Abandoning it here pairs every request with exactly one
        // release path.
        if (::audio.isInitialized && ::focus.isInitialized) audio.abandonAudioFocusRequest(focus)
    }

    /**
     * Clears in-memory state like invalidate() but leaves visible and invalid untouched, so the
     * page stays usable for the new route. Reserved ids persist in the journals.
     */
    private fun clearForRouteChange() {
        generation = UUID.randomUUID()
        dialog?.dismiss()
        dialog = null
        client?.cancel()
        client = null
        candidate = null
        account = null
        journal = null
        journalReady = false
        saved = null
        nextContext = null
        nextJournal = null
        nextOriginal = null
        nextQueryAllowed = false
        nextOutcome = null
        busy = false
        stopPlayer()
        if (::approved.isInitialized) approved.isChecked = false
        if (::reply.isInitialized) reply.text = ""
        if (::original.isInitialized) original.text.clear()
        show("路由已变化，页面内容已清除；未决原编号仍保留。")
        controls()
    }

    /**
     * Permanent shutdown of the page. A fresh generation makes every pending worker result and
     * player callback fail allowed(), and the client is cancelled. Journals on disk and in
     * preferences are not touched.
     */
    private fun invalidate() {
        invalid = true
        visible = false
        generation = UUID.randomUUID()
        dialog?.dismiss()
        dialog = null
        client?.cancel()
        client = null
        candidate = null
        account = null
        journal = null
        journalReady = false
        saved = null
        nextContext = null
        nextJournal = null
        nextOriginal = null
        nextQueryAllowed = false
        nextOutcome = null
        busy = false
        stopPlayer()
        if (::approved.isInitialized) approved.isChecked = false
        if (::reply.isInitialized) reply.text = ""
        if (::original.isInitialized) original.text.clear()
        show("已离开或身份已改变，试听已停止；原编号记录保留，请重新打开核对。 ")
        controls()
    }

    /**
     * "shared_v3" selects the AndroidCreditKeys store. Any other status falls back to the
     * RehearsalOwnedKeys keys.
     */
    private fun existingCrypto(status: String, sharedKeys: AndroidCreditKeys, ownedKeys: RehearsalOwnedKeys): CreditJournalCrypto =
        if (status == RehearsalKeySource.SHARED) sharedKeys.cryptoExisting() else ownedKeys.existing()

    /**
     * Chooses and verifies the key source for the speech and next journals. It is serialized on a
     * shared lock so concurrent callers cannot both run first-time initialization. Throws when
     * storage is unusable or verification fails.
     */
    private fun identityCrypto(): CreditJournalCrypto = synchronized(RehearsalIdentityInitialization.lock) {
        val root = File(filesDir, "rehearsal-speech-journal")
        val sharedKeys = AndroidCreditKeys(root)
        val ownedKeys = RehearsalOwnedKeys()
        val identityPrefs = getSharedPreferences(
            "kirin_rehearsal_identity_v3", MODE_PRIVATE
        )
        // After initialization, the recorded keySource marker alone decides the status. The file
        // and owned-key probes below are skipped.
        val alreadyInitialized = identityPrefs.getBoolean("initialized", false)
        val status = if (alreadyInitialized) {
            RehearsalKeySource.select(
                initialized = true,
                stored = identityPrefs.getString("keySource", null),
                markerHasData = false,
                hasRecords = false,
                ownedKeysPresent = false
            )
        } else {
            // A symlinked journal root, or a root path that is a file, aborts initialization
            // instead of being followed or replaced.
            if (Files.isSymbolicLink(root.toPath())) {
                throw IllegalArgumentException("identity_storage_invalid")
            }
            val rootExists = root.exists()
            if (rootExists && !root.isDirectory) {
                throw IllegalArgumentException("identity_storage_invalid")
            }
            // A null listing, meaning an unreadable directory, aborts instead of being treated as
            // empty.
            val rootEmpty = if (rootExists) {
                (root.listFiles() ?: throw IllegalStateException("identity_storage_unavailable")).isEmpty()
            } else {
                true
            }
            val nextEmpty = getSharedPreferences("kirin_rehearsal_next", MODE_PRIVATE).all.isEmpty()
            // hasRecords is true when the root holds any file or the next preferences hold any
            // entry, since && binds tighter than ||. It is false only on a clean install.
            RehearsalKeySource.select(
                initialized = false,
                stored = null,
                markerHasData = identityPrefs.all.isNotEmpty(),
                hasRecords = rootExists && !rootEmpty || !nextEmpty,
                ownedKeysPresent = ownedKeys.anyPresent()
            )
        }
        // Filled by initialize when it runs in this call. Otherwise validate falls back to the stored
        // hmacCheck and aesCheck.
        var hmac: String? = null
        var aes: String? = null
        var crypto: CreditJournalCrypto? = null
        // Key creation, probe verification and persistence are handed to
        // RehearsalIdentityInitialization.open as callbacks. Only validate assigns crypto.
        RehearsalIdentityInitialization.open(
            initialized = alreadyInitialized,
            initialize = {
                val source = if (status == RehearsalKeySource.SHARED) sharedKeys.cryptoExisting()
                else ownedKeys.createBeforeFirstRecord()
                val sealed = source.seal("kirin-identity-probe", ByteArray(0))
                try {
                    // The sealed probe over an empty payload is kept as Base64. The raw ciphertext
                    // buffer is zeroed in finally, even if encoding fails.
                    aes = Base64.getEncoder().encodeToString(sealed)
                } finally {
                    sealed.fill(0)
                }
                hmac = source.tokenBinding("kirin-identity-probe", "initialization")
            },
            validate = {
                val source = existingCrypto(status, sharedKeys, ownedKeys)
                RehearsalIdentityInitialization.verify(
                    source,
                    hmac ?: identityPrefs.getString("hmacCheck", null),
                    aes ?: identityPrefs.getString("aesCheck", null)
                )
                crypto = source
            },
            commit = {
                identityPrefs.edit()
                    .putString("keySource", status)
                    .putString("hmacCheck", hmac)
                    .putString("aesCheck", aes)
                    .putBoolean("initialized", true)
                    .commit()
            }
        )
        // Throws when validate never completed, so callers never receive unverified keys.
        requireNotNull(crypto)
    }

    /**
     * Binds the captured token to an owner tuple: a fixed label, the validated endpoint, tenant,
     * tenant instance, credential and role. The journals use this value to separate records per
     * endpoint, account and token.
     */
    private fun tokenBinding(account: CreditInstanceAccount): String {
        val owner = SceneProtocolCanonical.encode(
            listOf(
                "kirin-preview-token-3",
                Catalog.validateEndpoint(capture!!.value.endpoint, true),
                account.tenantId,
                account.tenantInstanceId,
                account.credentialId,
                account.role
            )
        )
        return identityCrypto().tokenBinding(owner, capture!!.value.token)
    }

    /**
     * Next journal kept in SharedPreferences and scoped by endpoint, account and token binding. It
     * calls identityCrypto, so it may throw on storage or key problems.
     */
    private fun nextJournalFor(account: CreditInstanceAccount): RehearsalNextJournal =
        RehearsalNextJournal(
            NextPreferences(getSharedPreferences("kirin_rehearsal_next", MODE_PRIVATE)),
            Catalog.validateEndpoint(capture!!.value.endpoint, true),
            account,
            tokenBinding(account)
        )

    /**
     * Speech journal kept under filesDir, scoped the same way. It runs identityCrypto twice, once
     * for crypto and once inside tokenBinding.
     */
    private fun speechJournalFor(account: CreditInstanceAccount): RehearsalSpeechJournal =
        RehearsalSpeechJournal(
            root = File(filesDir, "rehearsal-speech-journal"),
            endpoint = Catalog.validateEndpoint(capture!!.value.endpoint, true),
            account = account,
            crypto = identityCrypto(),
            isolateCredential = true,
            tokenBinding = tokenBinding(account)
        )

    /**
     * Asks for explicit confirmation before migrating. The guard repeats the button rules, because
     * the dialog can outlive a state change.
     */
    private fun confirmLegacy(speech: Boolean) {
        if (!identity() || busy || player != null) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle(if (speech) "核对旧试听记录归属" else "核对旧处理记录归属")
            .setMessage(
                "旧版没有记录令牌归属。确认后只读查询当前服务，逐条核对旧记录属于当前客户及令牌；" +
                    "全部通过后复制到当前令牌的本机隔离区，旧记录保留。服务不支持、404 或身份变化时不迁移、不发起新处理。请先填写旧记录所属路由。 "
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("确认核对") { _, _ -> migrateLegacy(speech) }
            .show()
    }

    /**
     * Copies legacy speech or next records into the current token's journal, but only after each
     * record is proven against the live service. Any failed check aborts the whole run. It resets
     * the page, and a success still requires a fresh load.
     */
    private fun migrateLegacy(speech: Boolean) {
        if (!identity() || busy || player != null) return
        // New ticket, so results from any earlier action stop applying once this one starts.
        generation = UUID.randomUUID()
        val ticket = generation
        val reader = runCatching {
            // Client construction validates the route and connection. A failure aborts on the main
            // thread before any state is cleared.
            RehearsalPreviewRead(
                capture!!.value.endpoint,
                capture!!.value.token,
                { allowed(ticket) },
                routeId = route.text.toString().trim()
            )
        }.getOrElse {
            show("请填写有效路由并确认服务连接。")
            return
        }
        // State is cleared only after the new client is built, so a rejected route leaves the
        // previous page intact.
        client?.cancel()
        client = reader
        candidate = null
        account = null
        journal = null
        journalReady = false
        saved = null
        nextContext = null
        nextJournal = null
        nextOriginal = null
        nextQueryAllowed = false
        nextOutcome = null
        approved.isChecked = false
        original.text.clear()
        reply.text = ""
        busy = true
        show("正在只读核对旧记录归属；不会提交新处理…")
        controls()
        worker.execute {
            var phase = "account"
            val result = runCatching {
                val loaded = reader.account()
                // Only owner and operator roles may touch journals here, and the same rule holds
                // in every loader.
                require(loaded.role in setOf("owner", "operator"))
                phase = "journal"
                // Wraps every journal write performed by the migration. Before and inside the
                // barrier it checks that the account is unchanged and the ticket still valid, so a
                // write cannot land after the identity changed.
                val emit: (() -> Unit) -> Unit = { write ->
                    require(reader.account() == loaded && allowed(ticket))
                    barrier.emit(capture!!.ticket) { require(allowed(ticket)); write() }
                }
                if (speech) {
                    speechJournalFor(loaded).migrateLegacy(
                        confirmed = true,
                        check = { allowed(ticket) },
                        commit = emit
                    ) { legacy ->
                        require(reader.account() == loaded && allowed(ticket))
                        val preview = PreviewCandidate(
                            legacy.claimId, legacy.sessionId, legacy.cueId,
                            legacy.sourceHash, legacy.textHash, ""
                        )
                        reader.metadata(loaded, legacy.requestId, preview)
                        require(reader.account() == loaded && allowed(ticket))
                    }
                } else {
                    phase = "capability"
                    // Next records are migrated only when the service confirms durable next
                    // support. A false or failed call aborts before any journal is opened.
                    require(reader.durableNextCapability(loaded))
                    phase = "identity"
                    val journal = nextJournalFor(loaded)
                    phase = "legacy"
                    journal.migrateLegacy(
                        confirmed = true,
                        commit = emit
                    ) { migrated, outcome ->
                        phase = "proof"
                        require(
                            migrated.routeId == reader.route &&
                                reader.account() == loaded && allowed(ticket)
                        )
                        // Live status for the migrated id, used as proof that the record belongs
                        // to this account and route.
                        val proof = reader.nextStatus(loaded, migrated)
                        // A recorded outcome must match the live status. The one allowed drift is
                        // ready becoming unavailable. When both are ready, claim and cue must also
                        // match.
                        if (outcome != null) {
                            require(
                                proof.status == outcome.status ||
                                    outcome.status == "ready" && proof.status == "unavailable"
                            )
                            if (outcome.status == "ready" && proof.status == "ready") {
                                require(
                                    proof.claimId == outcome.claimId &&
                                        proof.cueId == outcome.cueId
                                )
                            }
                        }
                        require(reader.account() == loaded && allowed(ticket))
                    }
                }
            }
            // A stale or invalid ticket drops the result silently. State loaded by migration is
            // never applied, so the user has to read again.
            main.post {
                if (!allowed(ticket)) return@post
                busy = false
                show(
                    if (result.isSuccess) "旧记录已核对并复制到当前令牌的隔离区；原记录保留。请重新读取。" else
                        "旧记录归属未全部核实；原记录已保留，新提交继续受阻。请核对原路由和原令牌，或联系管理员。"
                )
                controls()
            }
        }
    }

    /**
     * Read-only view of the locally reserved next id. It works without a started rehearsal,
     * because it does not need the server's next context.
     */
    private fun loadNextHistory() {
        if (!identity() || busy || player != null) return
        generation = UUID.randomUUID()
        val ticket = generation
        val reader = runCatching {
            RehearsalPreviewRead(
                capture!!.value.endpoint,
                capture!!.value.token,
                { allowed(ticket) },
                routeId = route.text.toString().trim()
            )
        }.getOrElse {
            show("请填写有效演练路由并确认服务连接；正式版需要 HTTPS。 ")
            return
        }
        client?.cancel()
        client = reader
        candidate = null
        account = null
        journal = null
        journalReady = false
        saved = null
        nextContext = null
        nextJournal = null
        nextOriginal = null
        nextQueryAllowed = false
        nextOutcome = null
        approved.isChecked = false
        original.text.clear()
        reply.text = ""
        busy = true
        show("正在核对客户并读取本机原编号，不处理新事件…")
        controls()
        worker.execute {
            val result = runCatching {
                // Worker sequence: confirm the account, read the journal, probe capability, then
                // re-check that the account and ticket are unchanged before returning.
                val loaded = reader.account()
                require(loaded.role in setOf("owner", "operator"))
                val journal = nextJournalFor(loaded)
                val original = journal.read()
                // An unknown capability keeps the reservation but leaves the query disabled.
                val supported = original?.routeId == reader.route && runCatching {
                    reader.durableNextCapability(loaded)
                }.getOrDefault(false)
                require(reader.account() == loaded && allowed(ticket))
                HistoryLoaded(loaded, journal, original, supported)
            }
            main.post {
                if (!allowed(ticket)) return@post
                busy = false
                if (result.isSuccess) {
                    val loaded = result.getOrThrow()
                    account = loaded.account
                    nextJournal = loaded.journal
                    nextOriginal = loaded.original
                    // Only this path and presentNext set nextQueryAllowed. Here it comes straight
                    // from the route and capability check.
                    nextQueryAllowed = loaded.supported
                    show(
                        when {
                            loaded.original == null -> "当前客户和操作人没有本机未决编号。"
                            // A route mismatch is reported before capability, and querying stays
                            // disabled until the user switches back to that route.
                            loaded.original.routeId != reader.route ->
                                "原编号 ${loaded.original.requestId} 属于路由 ${loaded.original.routeId}；请切回原路由查询，不会发送。"
                            !loaded.supported ->
                                "原编号 ${loaded.original.requestId} 已保留；服务未确认支持场次外查询，请联系管理员，不会重发。"
                            else ->
                                "原编号 ${loaded.original.requestId} 已保留；可只读查询，不需要启动演练，不会重发。"
                        }
                    )
                } else {
                    show("未能核对客户或读取本机记录；旧记录可能需要先核对归属，原编号未删除，也没有发送。")
                }
                controls()
            }
        }
    }

    /**
     * Loads the server's next context together with the local journal. processing is offered only
     * when both report no unresolved id.
     */
    private fun loadNext() {
        if (!identity() || busy || player != null) return
        generation = UUID.randomUUID()
        val ticket = generation
        val reader = runCatching {
            RehearsalPreviewRead(
                capture!!.value.endpoint,
                capture!!.value.token,
                { allowed(ticket) },
                routeId = route.text.toString().trim()
            )
        }.getOrElse {
            show("请填写有效演练路由并确认服务连接；正式版需要 HTTPS。 ")
            return
        }
        client?.cancel()
        client = reader
        candidate = null
        account = null
        journal = null
        journalReady = false
        saved = null
        nextContext = null
        nextJournal = null
        nextOriginal = null
        nextQueryAllowed = false
        nextOutcome = null
        approved.isChecked = false
        original.text.clear()
        reply.text = ""
        busy = true
        show("正在读取已绑定演练的处理状态…")
        controls()
        worker.execute {
            val result = runCatching {
                val loaded = reader.account()
                require(loaded.role in setOf("owner", "operator"))
                // Throws when next processing is not enabled, which ends in the generic failure
                // message.
                val context = reader.nextContext(loaded)
                val journal = nextJournalFor(loaded)
                val original = journal.read()
                require(reader.account() == loaded && allowed(ticket))
                NextLoaded(loaded, context, journal, original)
            }
            main.post {
                if (!allowed(ticket)) return@post
                busy = false
                if (result.isSuccess) {
                    val loaded = result.getOrThrow()
                    account = loaded.account
                    nextContext = loaded.context
                    nextJournal = loaded.journal
                    nextOriginal = loaded.original
                    // A local id can be queried from here only when it belongs to the session the
                    // server reports. Other sessions go through loadNextHistory.
                    nextQueryAllowed = loaded.original?.sessionId == loaded.context.sessionId
                    show(
                        when {
                            // The branches run in priority order: local route mismatch, local
                            // session mismatch, local pending id, then server-side unresolved id.
                            // Only when none applies is processing offered.
                            loaded.original != null && loaded.original.routeId != reader.route ->
                                "原编号 ${loaded.original.requestId} 属于路由 ${loaded.original.routeId}；请切回原路由查询，不会发送。"
                            loaded.original != null && loaded.original.sessionId != loaded.context.sessionId ->
                                "原编号 ${loaded.original.requestId} 属于其他演练；请读取本机原编号后查询。"
                            loaded.original != null ->
                                "原编号 ${loaded.original.requestId} 待核对；只能查询，不会重发。"
                            loaded.context.unresolvedRequestId != null ->
                                "服务端仍有未决原编号 ${loaded.context.unresolvedRequestId}；请在原设备核对，不会换号重发。"
                            else -> {
                                val state = if (loaded.context.hasCandidate) "处理下一条会替换当前试听候选。" else "可以确认处理一条。"
                                "已核对客户与演练 ${loaded.context.sessionId}。$state 不代表真实直播。"
                            }
                        }
                    )
                } else {
                    show("处理功能未开启或演练不可用；不会处理或发送。")
                }
                controls()
            }
        }
    }

    /**
     * Confirmation dialog for processing one event. It captures context now, and runNext verifies
     * the server still reports exactly this context.
     */
    private fun confirmNext() {
        val context = nextContext ?: return
        val currentAccount = account ?: return
        if (!identity() || busy || nextOriginal != null || context.unresolvedRequestId != null) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle("核对并处理一条")
            .setMessage(
                "客户：${HumanReviewFormatting.literal(currentAccount.tenantName)}\n" +
                    "本地演练：${context.sessionId}\n" +
                    "${if (context.hasCandidate) "现有回复和试听会被新结果替换。" else "只处理一条已接收的演练事件。"}\n结果不明时只能按原编号查询，不会自动重发；不代表观众听到。"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("明确确认") { _, _ -> runNext(context) }
            .show()
    }

    /**
     * Runs on the worker after a submit or query. It verifies that the journal still holds the
     * same reserved id and that the account and ticket are unchanged. A ready outcome must also
     * match the live candidate. Any failure throws, so the outcome is not trusted.
     */
    private fun resolveNext(
        client: RehearsalPreviewRead,
        account: CreditInstanceAccount,
        journal: RehearsalNextJournal,
        original: NextOriginal,
        outcome: NextOutcome,
        ticket: UUID
    ): NextResolved {
        require(
            journal.read() == original && client.account() == account && allowed(ticket)
        )
        // Completion needs candidate-integrity proof in addition to the status.
        if (outcome.status == "ready") {
            require(
                RehearsalNextModels.matches(
                    outcome,
                    client.candidate(account)
                ) &&
                    client.account() == account && allowed(ticket)
            )
        }
        return NextResolved(
            outcome,
            outcome.status in setOf("ready", "empty", "unavailable")
        )
    }

    /**
     * Main-thread handler shared by runNext and queryNext. The reserved id is kept even on
     * failure, so the page always shows it and offers only a query.
     */
    private fun presentNext(
        result: Result<NextResolved>,
        original: NextOriginal,
        ticket: UUID
    ) {
        if (!allowed(ticket)) return
        busy = false
        // Set regardless of result, which keeps nextRun disabled while an id is outstanding.
        nextOriginal = original
        nextOutcome = null
        // Once granted, permission is kept. Otherwise it is granted when the loaded context's
        // session and the client route both match the reserved id.
        nextQueryAllowed = nextQueryAllowed ||
            nextContext?.sessionId == original.sessionId && client?.route == original.routeId
        result.fold(
            onSuccess = { resolved ->
                nextOutcome = resolved.outcome
                show(
                    "原编号 ${original.requestId} 状态 ${resolved.outcome.status}；已保留，" +
                        "${if (resolved.completed) "可核对整理" else "只能查询"}；不会自动重发。" +
                        when (resolved.outcome.status) {
                            "ready" -> "可手动读取当前演练回复试听。"
                            "unavailable" -> "候选已不可恢复。"
                            else -> ""
                        }
                )
            },
            onFailure = { show("结果未确认。原编号 ${original.requestId} 已保留；请只查询，不重发。") }
        )
        controls()
    }

    /**
     * Shows exactly what will be archived and requires explicit confirmation. The guard repeats
     * the button rules.
     */
    private fun confirmArchive() {
        val currentAccount = account ?: return
        val outcome = nextOutcome ?: return
        val value = nextOriginal ?: return
        if (
            !identity() || busy || !nextQueryAllowed ||
            outcome.status !in setOf("ready", "empty", "unavailable")
        ) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle("核对并整理原编号")
            .setMessage(
                "客户：${HumanReviewFormatting.literal(currentAccount.tenantName)}\n" +
                    "路由：${value.routeId}\n" +
                    "原编号：${value.requestId}\n状态：${outcome.status}\n" +
                    "${if (outcome.status == "unavailable") "候选已不可恢复。\n" else ""}" +
                    "确认后将再次只读核对服务端结果，保存本机整理记录；不会重发、启动场次或证明观众听到。 "
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("确认整理") { _, _ -> archiveNext(value, outcome) }
            .show()
    }

    /**
     * Archives a terminal outcome only after a second read-only check. The guard makes sure the
     * page still shows the same id, outcome and route that the dialog displayed.
     */
    private fun archiveNext(value: NextOriginal, previous: NextOutcome) {
        val read = client ?: return
        val currentAccount = account ?: return
        val journal = nextJournal ?: return
        if (
            !identity() || busy || !nextQueryAllowed ||
            nextOriginal != value || nextOutcome != previous || read.route != value.routeId
        ) return
        // Reuses the current ticket rather than bumping it, so any reload started meanwhile makes
        // this archive's result stale.
        val ticket = generation
        busy = true
        show("正在只读重新核对终态…")
        controls()
        worker.execute {
            val result = runCatching {
                // The first checks are the account, capability and journal state, followed by a
                // fresh status that must equal the previously shown outcome exactly.
                require(read.account() == currentAccount && read.durableNextCapability(currentAccount))
                require(journal.read() == value)
                require(allowed(ticket))
                val confirmed = read.nextStatus(currentAccount, value)
                require(confirmed == previous)
                if (confirmed.status == "ready") {
                    require(
                        RehearsalNextModels.matches(
                            confirmed,
                            read.candidate(currentAccount)
                        )
                    )
                }
                require(read.account() == currentAccount && journal.read() == value)
                require(allowed(ticket))
                // The archive write runs inside the barrier with a ticket re-check. The final true
                // argument comes from the confirmed dialog.
                barrier.emit(capture!!.ticket) {
                    require(allowed(ticket))
                    journal.archive(
                        value,
                        confirmed,
                        System.currentTimeMillis(),
                        true
                    )
                }
            }
            main.post {
                if (!allowed(ticket)) return@post
                busy = false
                if (result.isSuccess) {
                    // After archiving, all next state is cleared, including the context, so the
                    // user must reload before processing again.
                    nextOriginal = null
                    nextOutcome = null
                    nextContext = null
                    nextQueryAllowed = false
                    show("原编号 ${value.requestId} 已保存到本机整理记录；没有重发，也未删除服务端历史。")
                } else {
                    // Dropping the outcome disables archiving until the id has been queried again.
                    nextOutcome = null
                    show("无法确认终态或本机保存结果；请重新读取原编号核对，不会重发。")
                }
                controls()
            }
        }
    }

    /**
     * Lists archived next records for the current account and token in a dialog. It only reads and
     * never changes the reserved id.
     */
    private fun showAudit() {
        if (!identity() || busy || player != null) return
        generation = UUID.randomUUID()
        val ticket = generation
        val reader = runCatching {
            RehearsalPreviewRead(
                capture!!.value.endpoint,
                capture!!.value.token,
                { allowed(ticket) },
                routeId = route.text.toString().trim()
            )
        }.getOrElse {
            show("请填写有效演练路由并确认服务连接。 ")
            return
        }
        client?.cancel()
        client = reader
        candidate = null
        account = null
        journal = null
        journalReady = false
        saved = null
        nextContext = null
        nextJournal = null
        nextOriginal = null
        nextQueryAllowed = false
        nextOutcome = null
        approved.isChecked = false
        original.text.clear()
        reply.text = ""
        busy = true
        show("正在核对客户并读取本机整理记录…")
        controls()
        worker.execute {
            val result = runCatching {
                val loaded = reader.account()
                require(loaded.role in setOf("owner", "operator"))
                val records = nextJournalFor(loaded).history()
                require(reader.account() == loaded && allowed(ticket))
                records
            }
            main.post {
                if (!allowed(ticket)) return@post
                busy = false
                if (result.isSuccess) {
                    val records = result.getOrThrow()
                    show("本机整理记录 ${records.size} 条。记录按客户和操作人隔离，不代表观众听到。 ")
                    dialog?.dismiss()
                    // Records are shown in the reverse of the order history() returns them, with
                    // the archive time rendered through Date.toString.
                    dialog = AlertDialog.Builder(this)
                        .setTitle("本机整理记录（${records.size}）")
                        .setMessage(
                            if (records.isEmpty()) "暂无记录"
                            else records.asReversed().joinToString("\n\n") {
                                "${it.original.requestId}\n路由 ${it.original.routeId} · 场次 ${it.original.sessionId}\n" +
                                    "状态 ${it.outcome.status} · 整理时间 ${Date(it.acknowledgedAt)}"
                            }
                        )
                        .setPositiveButton("关闭", null)
                        .show()
                } else {
                    show("无法核对客户或读取记录；没有修改原编号。")
                }
                controls()
            }
        }
    }

    /**
     * Processes one event. The request id is reserved in the journal before submission, and the
     * submit result goes through resolveNext.
     */
    private fun runNext(expected: NextContext) {
        val read = client ?: return
        val currentAccount = account ?: return
        val journal = nextJournal ?: return
        if (!identity() || busy || nextOriginal != null || player != null) return
        // Uses the ticket set by loadNext, so editing the route or reloading since then discards
        // the result.
        val ticket = generation
        busy = true
        show("正在保存原编号并处理一次…")
        controls()
        worker.execute {
            var reserved: NextOriginal? = null
            val result = runCatching {
                // Aborts unless the server still reports exactly the context the user confirmed.
                require(
                    read.account() == currentAccount && read.nextContext(currentAccount) == expected
                )
                require(allowed(ticket))
                // The reservation is written inside the barrier before any network submission. If
                // the app dies after this point, the id survives for querying.
                val reservation = barrier.emit(capture!!.ticket) {
                    require(allowed(ticket))
                    journal.reserve(expected.sessionId, read.route)
                }
                reserved = reservation
                // Arguments are evaluated first, so submitNext has already run before resolveNext
                // checks the journal and candidate.
                resolveNext(
                    read,
                    currentAccount,
                    journal,
                    reservation,
                    read.submitNext(currentAccount, reservation, barrier, capture!!.ticket),
                    ticket
                )
            }
            main.post {
                // A null reservation means the failure happened before or during the journal
                // write. Clearing nextContext forces a reload instead of offering to process
                // again.
                val pending = reserved
                if (pending == null) {
                    if (allowed(ticket)) {
                        busy = false
                        nextContext = null
                        show("本机记录状态未确认；请重新读取状态，保留可能存在的原编号，不自动重发。")
                        controls()
                    }
                    return@post
                }
                presentNext(result, pending, ticket)
            }
        }
    }

    /**
     * Read-only status check for the reserved id. It never submits anything, and the result goes
     * through the same resolveNext and presentNext path as runNext.
     */
    private fun queryNext() {
        val read = client ?: return
        val currentAccount = account ?: return
        val journal = nextJournal ?: return
        val value = nextOriginal ?: return
        if (!identity() || busy || player != null || !nextQueryAllowed) return
        val ticket = generation
        busy = true
        show("只查询原编号，不处理新事件…")
        controls()
        worker.execute {
            val result = runCatching {
                require(read.account() == currentAccount && allowed(ticket))
                resolveNext(
                    read,
                    currentAccount,
                    journal,
                    value,
                    read.nextStatus(currentAccount, value),
                    ticket
                )
            }
            main.post { presentNext(result, value, ticket) }
        }
    }

    /**
     * Reads the candidate reply and the speech journal snapshot for it. Unlike the other loaders
     * it keeps the reply text until the new result arrives.
     */
    private fun loadCandidate() {
        if (!identity() || busy) return
        generation = UUID.randomUUID()
        val ticket = generation
        val reader = runCatching {
            RehearsalPreviewRead(
                capture!!.value.endpoint, capture!!.value.token, { allowed(ticket) },
                routeId = route.text.toString().trim()
            )
        }.getOrElse {
            show("请填写有效演练路由并确认服务连接；正式版需要 HTTPS。 ")
            return
        }
        client?.cancel()
        client = reader
        candidate = null
        account = null
        journal = null
        journalReady = false
        saved = null
        nextContext = null
        nextJournal = null
        nextOriginal = null
        nextQueryAllowed = false
        nextOutcome = null
        approved.isChecked = false
        original.text.clear()
        busy = true
        show("正在读取演练回复…")
        controls()
        worker.execute {
            val result = runCatching {
                val account = reader.account()
                require(account.role in setOf("owner", "operator"))
                val candidate = reader.candidate(account)
                val journal = speechJournalFor(account)
                // The snapshot is taken under the same ticket predicate, so the journal can refuse
                // to read for a stale action.
                Loaded(account, candidate, journal, journal.snapshot { allowed(ticket) })
            }
            main.post {
                if (!allowed(ticket)) return@post
                busy = false
                // On success, only a single record matching the candidate's claim and cue is
                // adopted as saved; zero or several leave saved null. journalReady reflects
                // whether the snapshot has pending entries, and a saved id is copied into the id
                // field for replay.
                result.fold(
                    onSuccess = { loaded ->
                        account = loaded.account
                        candidate = loaded.candidate
                        journal = loaded.journal
                        val matching = loaded.snapshot.records.filter {
                            it.claimId == loaded.candidate.claimId && it.cueId == loaded.candidate.cueId
                        }
                        saved = matching.singleOrNull()
                        journalReady = !loaded.snapshot.pending
                        reply.text = loaded.candidate.text
                        saved?.let { original.setText(it.requestId) }
                        show(
                            when {
                                // A pending journal blocks synthesis before any saved-record
                                // message is considered.
                                loaded.snapshot.pending -> "本机记录待核对，禁止新合成；可按原编号查询。"
                                // A saved record that no longer matches the candidate's content
                                // still blocks synthesis. It is only reported for manual review.
                                saved != null && !saved!!.matches(loaded.candidate) ->
                                    "同一回复已有原编号，但内容已变化；请人工核对，禁止再次合成。"
                                saved != null -> "已保留原试听编号，只能查询，不会再次合成。"
                                else -> "回复已读取，请核对后选择生成一次或查询原编号。"
                            }
                        )
                    },
                    onFailure = {
                        show(
                            if (it.message == "speech_legacy_unresolved") {
                                "发现无法确认操作人的旧试听记录；原文件已保留，请联系管理员核对，不会发起新合成。"
                            } else {
                                "未能读取回复或本机记录，请检查服务或核对旧试听记录归属；不会发起合成。"
                            }
                        )
                    }
                )
                controls()
            }
        }
    }

    /**
     * Synthesizes audio once for the loaded candidate. The request id is generated here and
     * reserved in the journal before submitOnce runs.
     */
    private fun generateOnce() {
        val read = client ?: return
        val currentAccount = account ?: return
        val value = candidate ?: return
        val speechJournal = journal ?: return
        if (!approved.isChecked || !identity() || busy || !journalReady || saved != null) return
        val ticket = generation
        // A fresh random request id, bound to the candidate's claim, session, cue and hashes.
        val speechOriginal = SpeechOriginal(
            UUID.randomUUID().toString(), value.claimId, value.sessionId,
            value.cueId, value.sourceHash, value.textHash
        )
        busy = true
        show("正在保存原编号并提交一次本机合成…")
        controls()
        worker.execute {
            val result = runCatching {
                // Aborts unless the server still returns the same candidate the user approved.
                require(read.account() == currentAccount && read.candidate(currentAccount) == value)
                require(allowed(ticket))
                // The reservation is persisted before submission, and the journal re-checks the
                // ticket itself.
                val reserved = speechJournal.reserve(speechOriginal) { allowed(ticket) }
                read.audio(currentAccount, read.submitOnce(currentAccount, value, reserved))
            }
            main.post {
                if (!allowed(ticket)) {
                    // Stale results still zero the audio buffer, so decoded speech is not left in
                    // memory.
                    result.getOrNull()?.fill(0)
                    return@post
                }
                busy = false
                // Cleared after every attempt, successful or not, so the button stays off until a
                // reload.
                journalReady = false
                // The id is shown even on failure, so the user can replay or query it instead of
                // generating again.
                original.setText(speechOriginal.requestId)
                result.fold(
                    onSuccess = { bytes ->
                        saved = speechOriginal
                        if (runCatching { prepare(bytes, read, currentAccount, value, ticket) }.isFailure) {
                            bytes.fill(0)
                            stopPlayer()
                            show("原编号已保留；音频未能播放，请只查询原编号。")
                        }
                    },
                    onFailure = { show("结果未确认，保留原编号；请重新读取后只查询，不会自动重发。") }
                )
                controls()
            }
        }
    }

    /**
     * Replays audio for a request id typed or filled in by the user. metadata must accept that id
     * for the current candidate before audio is fetched.
     */
    private fun playAudio() {
        val read = client ?: return
        val currentAccount = account ?: return
        val value = candidate ?: return
        val id = original.text.toString().trim()
        if (!approved.isChecked || !identity() || busy) return
        // Ids are format-checked locally before any request is made.
        if (runCatching { RehearsalPreviewModels.id(id) }.isFailure) {
            show("原试听编号格式不正确。")
            return
        }
        val ticket = generation
        busy = true
        show("正在核对并读取本机音频…")
        controls()
        worker.execute {
            val result = runCatching {
                read.audio(currentAccount, read.metadata(currentAccount, id, value))
            }
            main.post {
                if (!allowed(ticket)) {
                    result.getOrNull()?.fill(0)
                    return@post
                }
                busy = false
                result.fold(
                    onSuccess = { bytes ->
                        if (runCatching { prepare(bytes, read, currentAccount, value, ticket) }.isFailure) {
                            bytes.fill(0)
                            stopPlayer()
                            show("音频无法播放，请重新核对。")
                        }
                    },
                    onFailure = { show("原试听结果不可用；不会自动重试或重新合成。") }
                )
                controls()
            }
        }
    }

    /**
     * Plays audio bytes from memory, but only after the candidate is confirmed unchanged once the
     * player is prepared. It throws when the ticket is stale or focus is refused, and callers then
     * zero the bytes and stop.
     */
    private fun prepare(
        bytes: ByteArray,
        read: RehearsalPreviewRead,
        currentAccount: CreditInstanceAccount,
        value: PreviewCandidate,
        ticket: UUID
    ) {
        check(allowed(ticket))
        // Only a granted focus request counts. A delayed or failed grant throws before any player
        // is created.
        check(audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        // The memory source carries the ticket predicate, so it can refuse reads after the page is
        // invalidated.
        val memory = MemoryPreviewAudio(bytes) { allowed(ticket) }
        source = memory
        val created = MediaPlayer()
        // Assigned before preparation, so stopPlayer from any path releases this player too.
        player = created
        created.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        created.setDataSource(memory)
        // Preparation alone does not start playback. A worker first re-reads the candidate and
        // must find it equal, and any new player or stale ticket seen in between stops this one.
        created.setOnPreparedListener { ready ->
            if (player !== ready || !allowed(ticket)) {
                stopPlayer()
                return@setOnPreparedListener
            }
            busy = true
            show("正在重新核对原演练回复…")
            controls()
            worker.execute {
                val fresh = runCatching { read.candidate(currentAccount) == value }.getOrDefault(false)
                main.post {
                    if (player !== ready || !allowed(ticket)) {
                        if (player === ready) stopPlayer()
                        return@post
                    }
                    busy = false
                    if (fresh) {
                        var started = false
                        // Playback starts inside barrier.deliver with a final check. Both a
                        // delivered barrier and an actual start are needed, or the player is
                        // released.
                        val delivered = barrier.deliver(capture!!.ticket) {
                            if (allowed(ticket) && player === ready) {
                                ready.start()
                                started = true
                            }
                        }
                        if (delivered && started) show("正在本机试听；观众端是否听到尚未验证。")
                        else {
                            stopPlayer()
                            show("原回复或身份已变化，未开始播放。")
                        }
                    } else {
                        stopPlayer()
                        show("原回复或身份已变化，未开始播放。")
                    }
                    controls()
                }
            }
        }
        created.setOnCompletionListener { ended ->
            if (player === ended && allowed(ticket)) {
                stopPlayer()
                show("本机播放器已结束；不代表观众听到。不要重复合成。 ")
                controls()
            }
        }
        // Returning true marks the error as handled, so the completion listener is not called
        // afterwards.
        created.setOnErrorListener { failed, _, _ ->
            if (player === failed) {
                stopPlayer()
                show("音频未能正常播放。 ")
                controls()
            }
            true
        }
        created.prepareAsync()
        show("正在准备本机播放器…")
    }

    /**
     * Once invalidated, resuming does not revive the page. visible stays false and identity()
     * fails.
     */
    override fun onResume() {
        super.onResume()
        if (!invalid) visible = true
        controls()
    }

    /**
     * Leaving the foreground invalidates everything. Returning needs the activity to be reopened.
     */
    override fun onPause() {
        invalidate()
        super.onPause()
    }

    /**
     * Invalidates first so pending callbacks become no-ops. It then unregisters the listeners,
     * releases the lease and interrupts the worker.
     */
    override fun onDestroy() {
        invalidate()
        listener?.let { if (::prefs.isInitialized) prefs.unregisterOnSharedPreferenceChangeListener(it) }
        PlaybackService.unobserve(playbackListener)
        SampleAudioGate.release(lease)
        lease = null
        worker.shutdownNow()
        super.onDestroy()
    }
}
