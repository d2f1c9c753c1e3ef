/*
 * Screen for managing server-side multi-voice audio bundles and a local journal of the requests
 * that change them: planning, confirming and preparing, binding to a session, cancelling and
 * deleting. Network work goes through task(), which runs one job at a time on a single worker
 * thread. Each job is tagged with a BundleRequestContext snapshot, and its result reaches the main
 * thread only if the page, connection epoch and profile namespace have not changed since. Mutating
 * requests go through post(), which reserves a journal entry before any I/O so an unknown outcome
 * can later be read back or resent under the same request id. render() rebuilds every view from
 * main-thread fields after each change and re-reads the journal each time.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** 多音色准备页面：管理服务端音频方案与本机原任务跟踪记录。 */
class AudioBundleActivity : Activity() {
    /**
     * Kept so the change listener can be unregistered in onDestroy; it is only assigned after the
     * token check passes.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var profile: ConnectionProfile
    private lateinit var store: LocalStore
    private lateinit var api: AudioBundleApi
    private lateinit var catalog: ApiClient
    private lateinit var journal: AudioBundleJournal
    private lateinit var body: LinearLayout
    private lateinit var feedback: AsyncFeedbackView
    /**
     * One thread, so jobs run strictly in submission order; after onDestroy shuts it down, execute
     * is rejected and task() takes its queue-failure branch.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Volatile because current() reads it on the worker thread while lifecycle callbacks write it
     * on the main thread.
     */
    @Volatile private var foreground = true
    /**
     * Every increment (pause, destroy, credential change, stop button) makes earlier context()
     * snapshots unequal, so their pending results and confirmations are dropped.
     */
    @Volatile private var epoch = 1L
    /**
     * Ties request contexts to this activity instance, so contexts from another instance never
     * compare equal.
     */
    private val clientInstance = System.nanoTime()
    /**
     * Single-flight flag, read and written only on the main thread; while true, task() refuses new
     * work and button() disables every control except the stop button.
     */
    private var busy = false
    /**
     * Set when journal.all() throws; manage() then returns false, which hides every journaled
     * mutation until the journal can be read again.
     */
    private var journalProblem = false
    private var role: BundleRole? = null
    private var retention: BundleRetention? = null
    /**
     * These catalog fields are replaced only from task completion callbacks on the main thread, so
     * render() never sees a half-loaded page.
     */
    private var bundles = emptyList<BundleResource>()
    private var records = emptyList<BundleJournalRecord>()
    private var scripts = emptyList<JSONObject>()
    private var products = emptyList<JSONObject>()
    private var voices = emptyList<JSONObject>()
    private var session: JSONObject? = null
    private var selectedScript = ""
    private var selectedVoices = emptyList<BundleVoice>()
    private var targetSession = ""
    private val gold = Color.rgb(213, 183, 120)
    private val ivory = Color.rgb(243, 239, 229)
    /**
     * Holds the request context only while a task's work runs on the worker thread; guard() reads
     * it, so call() and post() fail their check when invoked anywhere else.
     */
    private val scoped = ThreadLocal<BundleRequestContext>()

    /**
     * A change to the endpoint or token makes every in-flight result unusable, so the epoch is
     * bumped, the API is told to cancel and the page closes instead of carrying on under new
     * credentials.
     */
    private val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "endpoint" || key == "tokenCipher") {
            epoch += 1
            api.cancel()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the policy is disabled, a blocked page is shown and none of the later fields are
        // initialised; the isInitialized checks in the lifecycle methods rely on this.
        if (!LegacySceneAccessPolicy.enabled()) { LegacySceneBlockedPage.show(this); return }
        store = LocalStore(this)
        profile = store.profile()
        if (profile.token.isBlank()) { finish(); return }
        // A missing token finishes before api, prefs or body exist, which is why onPause, onResume
        // and onDestroy test isInitialized first.
        api = AudioBundleApi(profile.endpoint, profile.token, false)
        catalog = ApiClient(profile)
        journal = AudioBundleJournal(File(filesDir, "audio-bundle-journal"), profile.namespace)
        selectedScript = store.selectedScript
        // An explicit sessionId extra wins; otherwise the store's current session is the bind
        // target for this whole page.
        targetSession = intent.getStringExtra("sessionId") ?: store.sessionId
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // Registered only after api is assigned, so the listener's api.cancel() always has an
        // instance.
        prefs.registerOnSharedPreferenceChangeListener(changed)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(12))
            setBackgroundColor(Color.rgb(20, 22, 25))
            addView(label("麒麟AI直播 · 多音色准备", 22f))
        }
        feedback = AsyncFeedbackView(this).also { root.addView(it) }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Padding is the base dp padding plus the insets; from API 30 the IME inset is included,
        // so the keyboard does not cover the scroll area, and older versions fall back to the
        // deprecated system-window insets.
        root.setOnApplyWindowInsetsListener { view, window ->
            if (Build.VERSION.SDK_INT >= 30) {
                val insets = window.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.ime()
                )
                view.setPadding(
                    dp(18) + insets.left,
                    dp(16) + insets.top,
                    dp(18) + insets.right,
                    dp(12) + insets.bottom
                )
            } else {
                view.setPadding(
                    dp(18) + window.systemWindowInsetLeft,
                    dp(16) + window.systemWindowInsetTop,
                    dp(18) + window.systemWindowInsetRight,
                    dp(12) + window.systemWindowInsetBottom
                )
            }
            // The insets are returned rather than consumed, so child views still receive them.
            window
        }
        render()
        refresh()
    }

    override fun onPause() {
        foreground = false
        // Leaving the foreground invalidates every outstanding context; busy is cleared here
        // because the stale result will be dropped by current() and never reset it.
        epoch += 1
        if (::api.isInitialized) api.cancel()
        busy = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        if (::body.isInitialized) {
            render()
            // Only after a successful load: the local journal is shown again, and nothing is
            // re-sent automatically on return.
            if (role != null) message("已返回；原任务保留。需要时点击读取，不会自动合成或绑定。", false)
        }
    }

    override fun onDestroy() {
        epoch += 1
        if (::api.isInitialized) api.cancel()
        if (::prefs.isInitialized) prefs.unregisterOnSharedPreferenceChangeListener(changed)
        // shutdown() lets an already queued job finish, but its main-thread post is discarded
        // because the epoch was bumped first.
        worker.shutdown()
        super.onDestroy()
    }

    private fun context() = BundleRequestContext(profile.namespace, 1L, clientInstance, epoch)

    /**
     * True only while the page is in front and not finishing, the epoch and instance still match
     * the snapshot, and the stored profile still has the namespace this page was opened with.
     */
    private fun current(requestContext: BundleRequestContext): Boolean =
        foreground && !isFinishing && context() == requestContext &&
            store.profile().namespace == profile.namespace

    /**
     * Throws IllegalStateException with a user-facing text, which safe() turns into its generic
     * non-HTTP message.
     */
    private fun guard() {
        val requestContext = scoped.get()
        check(requestContext != null && current(requestContext)) { "页面或连接已改变，未继续原操作。" }
    }

    /**
     * Checks the context both before and after the request, so a response that arrives after the
     * page or connection changed is thrown away instead of returned.
     */
    private fun call(path: String, method: String = "GET", update: String? = null): JSONObject {
        guard()
        val ticket = api.capture()
        val bytes = update?.toByteArray(Charsets.UTF_8)
        val response = api.json(path, method, bytes, ticket)
        guard()
        return response
    }

    /**
     * Runs work() on the worker and done() on the main thread. Returns silently if a job is
     * already running or the page is in the background, so a double tap starts nothing. Work
     * failures are shown through safe(); a failure inside done() is reported as a local read
     * error, because the remote side may already have applied the change.
     */
    private fun <T> task(
        operation: String,
        work: () -> T,
        done: (T) -> Unit
    ) {
        if (busy || !foreground) return
        val requestContext = context()
        busy = true
        render()
        feedback.bind(
            FeedbackState(
                FeedbackPhase.LOADING,
                operation,
                "离开页面会停止本机请求；远端结果需核对原任务。"
            )
        )
        // Closed exactly once: in the worker's finally block, or in the queue-failure branch when
        // the runnable never ran.
        val outcome = journal.beginIo()
        runCatching {
            worker.execute {
                val result = runCatching {
                    try {
                        // Re-checked on the worker because the page may have gone stale between
                        // queueing and execution; the outcome handle is still closed.
                        check(current(requestContext))
                        scoped.set(requestContext)
                        try {
                            work()
                        } finally {
                            scoped.remove()
                        }
                    } finally {
                        outcome.close()
                    }
                }
                main.post {
                    // Stale results are dropped without touching busy; whoever invalidated the
                    // context has already reset it or is finishing the page.
                    if (!current(requestContext)) return@post
                    busy = false
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        message(safe(error), true)
                        render()
                    } else {
                        runCatching { done(result.getOrThrow()) }
                            .onFailure {
                                message("远端结果可能已保存，但本机读取失败。请保留原记录并重新读取。", true)
                                render()
                            }
                    }
                }
            }
        }.onFailure {
            outcome.close()
            busy = false
            message("本机操作未能排队，原记录已保留。", true)
        }
    }

    /**
     * Maps known server error codes to fixed texts. Any other HTTP error becomes a
     * read-the-original prompt, and any non-HTTP error, including failed check() calls, becomes
     * the generic local-verification text. A null error code therefore falls to the else branch.
     */
    private fun safe(error: Throwable): String {
        val http = error as? AudioBundleHttpException
        return when (http?.errorCode) {
            "bundle_voice_mismatch" -> "本场正文声音与准备方案不同。请用相同顺序的声音创建下一场。"
            "bundle_content_changed" -> "本场讲稿或商品版本已变化，请重新核对。"
            "bundle_operation_not_found" -> "服务当前没有找到原记录；这不表示未收费。请保留原编号核对。"
            "bundle_in_use" -> "仍有未结束的场次使用这份音频，请先结束相关场次。"
            "bundle_bind_requires_pause" -> "请先暂停场次，再核对绑定。"
            "forbidden" -> "当前账号没有此操作权限。"
            "operation_not_retained", "bundle_window_closed" ->
                "原任务记录已不在服务保留范围，结果仍未知。不会换编号或重新合成。"
            else -> if (http != null) {
                "请求未确认，请读取原任务；不会自动重试。"
            } else {
                "本机操作或资料校验未完成，请核对原记录后再继续。"
            }
        }
    }

    private fun map(value: JSONObject) = BundleJson.map(value)

    /**
     * Validates the loaded session through the response binding before returning it; a mismatch
     * throws and fails the surrounding task.
     */
    private fun sessionRead(target: String): JSONObject {
        val loaded = call("/v1/sessions/$target")
        AudioBundleResponseBinding.session(target, AudioBundleModels.sessionProjection(map(loaded)))
        return loaded
    }

    /**
     * Snapshot built on the worker and applied in one step on the main thread; incomplete marks
     * that optional catalogs could not be trusted for creating new plans.
     */
    private data class Page(
        val role: BundleRole,
        val retention: BundleRetention,
        val bundles: List<BundleResource>,
        val scripts: List<JSONObject>,
        val products: List<JSONObject>,
        val voices: List<JSONObject>,
        val session: JSONObject?,
        val incomplete: Boolean
    )

    /**
     * A 404 from the account endpoint falls back to the voice-clone status: canManage there is
     * taken as OWNER, otherwise the role stays unconfirmed and the refresh fails. Other HTTP
     * errors, and unknown role strings, also fail it.
     */
    private fun role(): BundleRole = try {
        when (call("/v1/account").getString("role")) {
            "owner" -> BundleRole.OWNER
            "operator" -> BundleRole.OPERATOR
            "viewer" -> BundleRole.VIEWER
            else -> error("unknown_role")
        }
    } catch (failure: AudioBundleHttpException) {
        if (failure.status != 404) throw failure
        if (VoiceCloneModels.status(map(call("/v1/voice-clones/status"))).canManage) {
            BundleRole.OWNER
        } else {
            error("owner_unconfirmed")
        }
    }

    private fun refresh() {
        task("读取多音色资料", {
            // Refuses the whole page when the server's preparation contract differs from the one
            // these models parse.
            check(call("/v1/capabilities").opt("audioPreparationContractVersion") == AudioBundleModels.CONTRACT) { "unsupported_contract" }
            val loadedRole = role()
            val loadedRetention = AudioBundleModels.retention(map(call("/v1/audio-bundles/retention-status")))
            val data = call("/v1/audio-bundles").getJSONArray("items")
            // More than 20 bundles fails the refresh instead of showing a partial list; render()
            // shows the same 20 limit.
            check(data.length() <= 20)
            val loadedBundles = (0 until data.length()).map {
                AudioBundleModels.resource(map(data.getJSONObject(it)))
            }
            // Catalog reads are optional: each failure is captured as a Result, so bundles and
            // journal recovery stay usable even when scripts, products, voices or the session
            // cannot be read.
            val loadedScripts = BundleOptionalRead.read(::guard) {
                catalog.collection("scripts").optJSONArray("items").objects()
            }
            val loadedProducts = BundleOptionalRead.read(::guard) {
                catalog.collection("products").optJSONArray("items").objects()
            }
            val loadedVoices = BundleOptionalRead.read(::guard) {
                catalog.selectableVoices().optJSONArray("items").objects()
            }
            val loadedSession = BundleOptionalRead.read(::guard) {
                targetSession.takeIf { it.isNotBlank() }?.let { sessionRead(it) }
            }
            // Failed optional reads become empty lists or a null session; the incomplete flag
            // below records that this emptiness is not real.
            val loadedScriptItems = loadedScripts.getOrNull().orEmpty()
            val loadedProductItems = loadedProducts.getOrNull().orEmpty()
            val loadedVoiceItems = loadedVoices.getOrNull().orEmpty()
            val loadedSessionValue = loadedSession.getOrNull()
            // An empty or missing voice list counts as incomplete even when the request succeeded,
            // so the page never offers creation against an empty catalog.
            Page(
                loadedRole,
                loadedRetention,
                loadedBundles,
                loadedScriptItems,
                loadedProductItems,
                loadedVoiceItems,
                loadedSessionValue,
                loadedScripts.isFailure || loadedProducts.isFailure ||
                    loadedVoices.isFailure || loadedSession.isFailure ||
                    loadedVoices.getOrNull().isNullOrEmpty()
            )
        }) { loaded ->
            role = loaded.role
            retention = loaded.retention
            bundles = loaded.bundles
            scripts = loaded.scripts
            products = loaded.products
            voices = loaded.voices
            session = loaded.session
            // Drops selected voices that no longer exist in the freshly read catalog while keeping
            // the order and rates of the rest.
            selectedVoices = selectedVoices.filter { value ->
                voices.any { it.optString("id") == value.voiceId }
            }
            // A script selection missing from the catalog falls back to the first script, or to an
            // empty id when the catalog is empty, which disables plan creation.
            if (selectedScript !in scripts.map { it.optString("id") }) {
                selectedScript = scripts.firstOrNull()?.optString("id").orEmpty()
            }
            render()
            message(
                if (loaded.incomplete) {
                    "方案与恢复记录已读取。部分资料或声音目录暂不可用，新建需重新读取真实目录；仍可核对、取消或清理原任务。"
                } else if (bundles.isEmpty()) {
                    "还没有准备方案，先选择讲稿与声音。"
                } else {
                    "资料已读取，声音和费用状态以服务最新回执为准。"
                },
                loaded.incomplete
            )
        }
    }

    /**
     * For example, at density 2.75, dp(18) becomes 49.5, truncated to 49 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * Text at 18sp or larger is used as a heading and drawn in gold; smaller text uses ivory.
     */
    private fun label(text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(if (size >= 18f) gold else ivory)
        setLineSpacing(dp(4).toFloat(), 1f); setPadding(0, dp(8), 0, dp(4))
    }
    /**
     * Each button adds itself to body at full width, so calls must happen in display order inside
     * render(); no button can be pressed while a task is busy.
     */
    private fun button(text: String, enabled: Boolean, action: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; minimumHeight = dp(48)
        setTextColor(gold); background = NativeControlBackground.create(this@AudioBundleActivity, 0)
        isEnabled = enabled && !busy
        setOnClickListener { action() }
    }.also { body.addView(it, LinearLayout.LayoutParams(-1, -2)) }

    private fun message(text: String, failed: Boolean) {
        feedback.bind(
            FeedbackState(
                if (failed) FeedbackPhase.ERROR else FeedbackPhase.SUCCESS,
                if (failed) "请核对原任务" else "多音色准备",
                text
            )
        )
    }

    /**
     * Owners and operators may change bundles, but only while the local journal is readable;
     * deletion additionally requires OWNER at each call site.
     */
    private fun manage(): Boolean = role in setOf(BundleRole.OWNER, BundleRole.OPERATOR) && !journalProblem

    /**
     * Shows the catalog name when present and non-blank, otherwise the raw voice id.
     */
    private fun name(id: String) = voices.firstOrNull { it.optString("id") == id }
        ?.optString("name")?.takeIf { it.isNotBlank() } ?: id

    /**
     * The fallback label applies only when the script is not in the catalog; a found script with
     * no title yields an empty string.
     */
    private fun title(id: String) = scripts.firstOrNull { it.optString("id") == id }
        ?.optString("title") ?: "已保存讲稿"

    /**
     * Turns server and journal phases into labels; any unrecognised phase is shown as awaiting
     * verification rather than as success or failure.
     */
    private fun status(value: String) = when (value) {
        "planned" -> "待确认准备"
        "queued", "preparing" -> "正在准备"
        "ready" -> "音频可用"
        "failed" -> "准备失败"
        "cleanup_pending" -> "清理待确认"
        "deleting" -> "正在清理"
        "bound" -> "绑定已核对"
        "bound_unverified" -> "绑定回执已收到，等待核对场次"
        "cancelled" -> "已取消"
        "deleted" -> "已删除"
        "reviewed_current" -> "当前绑定已核对，旧操作记录未保留"
        "revoked" -> "音色授权已失效"
        else -> "原任务结果待核对"
    }

    /**
     * Rebuilds the page from scratch. The journal is re-read first, so records and journalProblem
     * always reflect the file at the moment of drawing.
     */
    private fun render() {
        if (!::body.isInitialized) return
        runCatching { journal.all() }
            .onSuccess { records = it; journalProblem = false }
            .onFailure { journalProblem = true }
        body.removeAllViews()
        body.addView(label(
            "先准备每段的正式声音，开播时按整段轮换。不会将下载成功当作播放完成，也不会用系统朗读替代。"
        ))
        button("刷新方案与声音目录", true) { refresh() }
        // button() disables every control while busy, so the stop button is forced back on;
        // pressing it invalidates the running job's context without confirming anything remote.
        if (busy) button("停止本机请求，保留原任务", true) {
            epoch += 1; api.cancel(); busy = false; render()
            message("本机请求已停止；远端结果未因此确认。请读取原任务。", true)
        }.isEnabled = true
        if (journalProblem) {
            body.addView(label("本机记录无法读取，新的变更已禁用。原文件保留，避免重复合成。"))
            button("重试清理本机临时记录", true) {
                runCatching { journal.cleanupTemporary() }
                    .onSuccess { render() }
                    .onFailure { message("临时记录仍未清理，请保留原文件。", true) }
            }
        }
        // Shown whenever the API reports pending connection cleanup; retrying only closes local
        // connections and sends nothing to the cloud service.
        if (AudioBundleApi.cleanupPending()) {
            button("重试关闭原连接（不请求云服务）", true) {
                AudioBundleApi.retryCleanup()
                message("已请求关闭原连接，实际结算前保持等待。", false)
            }
        }
        retention?.let { body.addView(label("服务音频方案 ${it.resourceCount}/20 · 本批操作记录 ${it.window.used}/64")) }
        if (manage()) {
            val script = scripts.firstOrNull { it.optString("id") == selectedScript }
            button("讲稿：${script?.optString("title") ?: "请选择"}", scripts.isNotEmpty()) { chooseScript() }
            button("选择声音（${selectedVoices.size}/4）", voices.isNotEmpty()) { chooseVoices() }
            selectedVoices.forEachIndexed { index, voice ->
                button("${index + 1}. ${name(voice.voiceId)} · ${voice.rate}倍", true) { chooseRate(index) }
                button("将第 ${index + 1} 种声音上移", index > 0) { moveVoice(index, index - 1) }
                button(
                    "将第 ${index + 1} 种声音下移",
                    index < selectedVoices.lastIndex
                ) { moveVoice(index, index + 1) }
            }
            // Needs a script, at least one voice, loaded retention data and room in the journal,
            // since plan() reserves a new journal record.
            button("创建准备方案", selectedScript.isNotBlank() && selectedVoices.isNotEmpty() && retention != null && records.size < AudioBundleJournal.MAX_RECORDS) { plan() }
            // Rotation is offered once the operation window is used up (64 of 64) or its expiry
            // time has passed; the window that was current when drawn is sent as the expected id.
            retention?.takeIf {
                it.window.used >= 64 || System.currentTimeMillis() >= it.window.expiresAt
            }?.let { spent ->
                button("开启下一批新操作", true) {
                    confirm("仅开启新操作记录批次，不是付费算力余额，也不会补发原未知任务。") {
                        rotate(spent.window)
                    }
                }
            }
        } else {
            body.addView(label(
                if (role == BundleRole.VIEWER) "当前账号只读。"
                else "正在核对服务权限。"
            ))
        }
        body.addView(label("已保存的方案", 19f))
        if (bundles.isEmpty()) body.addView(label("暂无方案。创建方案本身不调用语音合成。"))
        bundles.forEach { bundle ->
            body.addView(label(title(bundle.scriptId), 17f))
            body.addView(label(
                "${status(bundle.state)} · ${bundle.segmentCount}段 / ${bundle.voices.size}种声音\n" +
                    "已准备 ${bundle.completedAssets}/${bundle.totalAssets} · 最多 ${bundle.offer.maxSynthesisRequests}次合成\n" +
                    bundle.voices.joinToString("\n") { "${name(it.voiceId)} · ${it.rate}倍" } +
                    if (bundle.mayHaveCharges) {
                        "\n可能已有服务费用" + if (bundle.unknownCells > 0) "，${bundle.unknownCells}项结果仍未确认" else ""
                    } else ""
            ))
            button("读取这份方案", true) { readBundle(bundle.id) }
            // Preparation is offered only for planned bundles, behind a confirmation, because it
            // is the step that calls the speech service and may charge.
            if (manage() && bundle.state == "planned") {
                button("确认费用并准备声音", records.size < AudioBundleJournal.MAX_RECORDS) {
                    confirm("将调用语音服务，最多 ${bundle.offer.maxSynthesisRequests}次。金额由语音服务计费，当前未提供估算。确认后可能产生费用；失败或取消也不能保证免费。") {
                        prepare(bundle)
                    }
                }
            }
            // Cancellation reuses the bundle's original prepare request id and is offered only in
            // unsettled states; no new request id is ever created here.
            if (manage() && bundle.prepareRequestId != null && bundle.state in setOf("queued", "preparing", "uncertain", "cleanup_pending", "failed")) {
                button("取消这次原准备", true) {
                    confirm("只取消本方案原准备，不建立新编号；已发送的服务费用可能仍然存在。") {
                        cancel(bundle.id, bundle.prepareRequestId)
                    }
                }
            }
            if (manage() && bundle.state == "ready") {
                button("设为下一场讲稿与声音", scripts.any { it.optString("id") == bundle.scriptId }) { useNext(bundle) }
                // Binding needs a loaded session in ready or paused status and room in the
                // journal.
                button(
                    "使用到当前暂停场次",
                    session?.optString("status") in setOf("ready", "paused") && records.size < AudioBundleJournal.MAX_RECORDS
                ) { confirm("核对讲稿、商品版本与声音后绑定。当前正文队列将替换为这份已准备音频；不会开始播放。") { bind(bundle) } }
            }
            // An existing deletion is continued under its own request id; a new deletion is only
            // possible when none is recorded on the bundle.
            if (role == BundleRole.OWNER && !journalProblem) {
                bundle.deletion?.let { deletion ->
                    button("继续这次清理", true) {
                        confirm("继续原删除任务，保留已发生或未知的费用。") { continueDelete(deletion) }
                    }
                } ?: button("删除整份准备音频", records.size < AudioBundleJournal.MAX_RECORDS) {
                    confirm("删除本服务保存的整份缓存。引用场次须先结束；可能已产生的供应商费用不会因此退回。") { delete(bundle) }
                }
            }
        }
        body.addView(label("本机跟踪 ${records.size}/64 · 原任务与恢复", 19f))
        if (records.size >= AudioBundleJournal.MAX_RECORDS) {
            body.addView(label("本机记录已满。可先读取原任务，或选择下面的导出整理；未决绑定须先核对，不能直接移除。原编号恢复、取消及继续清理仍可使用。"))
        }
        // take() caps the listing at MAX_RECORDS even if the journal holds more.
        records.take(AudioBundleJournal.MAX_RECORDS).forEach { record ->
            val action = when (record.kind) {
                "plan" -> "创建方案"
                "prepare" -> "准备声音"
                "bind" -> "绑定场次"
                else -> "删除音频"
            }
            body.addView(label("$action · ${status(record.phase)}" +
                if (record.mayHaveCharges) "\n可能已有费用；未知项 ${record.unknownCells}" else ""))
            button("读取原任务", true) { readOriginal(record) }
            if (manage() && record.kind == "prepare" && record.phase != "deleted") {
                button("取消这个原准备", true) {
                    confirm("复用原编号取消，不发起新的合成。") { cancel(record.targetId, record.requestId) }
                }
            }
            // Unsettled bind records offer two recovery paths: resend the identical request, or
            // check the current session once the old window has closed.
            if (manage() && record.kind == "bind" && AudioBundleJournal.unsettled(record)) {
                button("明确重试原绑定", true) {
                    confirm("只重发原绑定的相同编号和条件，不创建新方案、不合成、不刷新目标条件。") { retryBind(record) }
                }
                button("核对原记录与当前场次", true) { verifyClosedBind(record) }
            }
            if (role == BundleRole.OWNER && record.kind == "delete") {
                button("继续这个原删除", true) {
                    // Journal phases outside the three deletion states are treated as deleting, so
                    // the continue call always has a valid starting state.
                    continueDelete(BundleDeletion(
                        record.requestId,
                        record.targetId,
                        record.phase.takeIf { it in setOf("deleted", "cleanup_pending", "deleting") } ?: "deleting",
                        record.mayHaveCharges,
                        record.unknownCells
                    ))
                }
            }
            button("查看原编号", true) {
                AlertDialog.Builder(this).setTitle("恢复详情").setMessage(record.requestId)
                    .setPositiveButton("关闭", null).show()
            }
            button("导出并管理本机跟踪", true) {
                startActivity(Intent(this, BundleArchiveActivity::class.java)
                    .putExtra("requestId", record.requestId))
            }
        }
        button("返回导演台", true) { finish() }
    }

    /**
     * Captures the context when the dialog opens; the action runs only if that context is still
     * current and nothing is busy, and synchronous failures such as a failed check() are shown
     * through safe().
     */
    private fun confirm(text: String, action: () -> Unit) {
        val requestContext = context()
        AlertDialog.Builder(this).setTitle("请确认").setMessage(text).setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                if (current(requestContext) && !busy) runCatching { action() }
                    .onFailure { message(safe(it), true); render() }
            }.show()
    }

    /**
     * Selecting only changes local state; nothing is sent until a plan is created.
     */
    private fun chooseScript() {
        val requestContext = context()
        AlertDialog.Builder(this).setTitle("选择已保存讲稿")
            .setItems(scripts.map { it.optString("title") }.toTypedArray()) { _, index ->
                if (current(requestContext)) { selectedScript = scripts[index].optString("id"); render() }
            }.show()
    }

    /**
     * Saving keeps the catalog order, not the earlier order. Voices selected before keep their
     * rate, and new ones start at 1.0. For example, with catalog [A, B, C] and selection [C 1.25,
     * A], ticking B gives [A, B 1.0, C 1.25].
     */
    private fun chooseVoices() {
        val requestContext = context()
        val chosen = BooleanArray(voices.size) { index ->
            selectedVoices.any { it.voiceId == voices[index].optString("id") }
        }
        AlertDialog.Builder(this).setTitle("选择1–4种声音")
            .setMultiChoiceItems(
                voices.map { it.optString("name", it.optString("id")) }.toTypedArray(),
                chosen
            ) { _, index, value -> chosen[index] = value }
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                if (!current(requestContext)) return@setPositiveButton
                val indexes = voices.indices.filter { chosen[it] }
                // Fewer than one or more than four ticks leave the previous selection unchanged.
                if (indexes.size !in 1..4) {
                    message("请选择1–4种声音。", true)
                    return@setPositiveButton
                }
                selectedVoices = indexes.map { index ->
                    val id = voices[index].getString("id")
                    selectedVoices.firstOrNull { it.voiceId == id } ?: BundleVoice(id, 1.0)
                }
                render()
            }.show()
    }

    /**
     * Replaces the rate only at the given position; the other voices and their order stay as they
     * are.
     */
    private fun chooseRate(index: Int) {
        val requestContext = context()
        val values = listOf(0.75, 0.85, 1.0, 1.1, 1.25)
        AlertDialog.Builder(this).setTitle("合成语速")
            .setItems(values.map { "${it}倍" }.toTypedArray()) { _, selected ->
                if (!current(requestContext)) return@setItems
                selectedVoices = selectedVoices.mapIndexed { current, voice ->
                    if (current == index) voice.copy(rate = values[selected]) else voice
                }
                render()
            }.show()
    }

    /**
     * Ignored while busy, in the background, or for out-of-range positions.
     */
    private fun moveVoice(from: Int, to: Int) {
        if (busy || !foreground || from !in selectedVoices.indices ||
            to !in selectedVoices.indices
        ) return
        selectedVoices = selectedVoices.toMutableList().apply {
            // removeAt returns the moved voice before it is reinserted; for [A, B, C] with from 2
            // and to 1, C is removed, giving [A, B], then inserted at 1, giving [A, C, B].
            add(to, removeAt(from))
        }
        render()
    }

    /**
     * Must run inside task work. The journal record is reserved before any I/O and marked
     * submitted before the request, so a crash or lost response always leaves a record. A failed
     * call is marked outcome_unknown on a best-effort basis, and the original error is rethrown.
     */
    private fun post(intent: BundleOriginalIntent, path: String): JSONObject {
        guard()
        val requestContext = scoped.get()!!
        check(intent.acceptsBeforeIo(requestContext))
        journal.reserve(intent, path)
        guard()
        journal.phase(intent.requestId, "submitted")
        return runCatching { call(intent.path, intent.method, intent.body) }
            .onFailure { runCatching { journal.phase(intent.requestId, "outcome_unknown") } }
            .getOrThrow()
    }

    private fun plan() {
        // single() requires exactly one catalog entry with the selected id; the intent is built on
        // the main thread from the selection at tap time.
        val script = scripts.single { it.optString("id") == selectedScript }
        val product = products.firstOrNull { it.optString("id") == script.optString("productId") }
        val planContext = context()
        val actor = role!!
        val id = UUID.randomUUID().toString()
        val planWindow = retention!!.window
        val intent = BundleOriginalIntent.plan(
            planContext,
            actor,
            id,
            planWindow,
            selectedScript,
            script.getLong("revision"),
            product?.getLong("revision"),
            selectedVoices
        )
        task("建立准备方案", {
            val bundle = AudioBundleModels.resource(
                AudioBundleModels.unwrap(
                map(post(intent, script.getString("id"))), "bundle"
            )
            )
            // The request body is parsed back and checked against the returned bundle, so a
            // response for different content fails the task before the journal marks it planned.
            AudioBundleResponseBinding.plan(map(JSONObject(intent.body)), bundle)
            journal.known(intent.requestId, "planned", bundle.id)
            bundle
        }) { replaceBundle(it); render(); message("方案已建立，尚未调用合成。请核对声音和费用后明确准备。", false) }
    }

    private fun prepare(bundle: BundleResource) {
        val prepareContext = context()
        val actor = role!!
        val id = UUID.randomUUID().toString()
        val intent = BundleOriginalIntent.prepare(prepareContext, actor, id, bundle, true)
        task("提交这次准备", {
            val result = AudioBundleModels.prepareResponse(
                map(post(intent, bundle.id))
            )
            // The journal stores the operation from the response, which is also what done()
            // receives.
            journal.accept(intent.requestId, result.first)
            result.first
        }) { render(); message("原准备已提交。点击读取方案查看进度，不会自动再合成。", false); readBundle(bundle.id) }
    }

    /**
     * Replaces a bundle with the same id in place; otherwise appends it.
     */
    private fun replaceBundle(bundle: BundleResource) {
        bundles = if (bundles.any { it.id == bundle.id }) {
            bundles.map { if (it.id == bundle.id) bundle else it }
        } else bundles + bundle
    }

    private fun readBundle(id: String) {
        task("读取方案状态", {
            val bundle = AudioBundleModels.resource(
                AudioBundleModels.unwrap(map(call("/v1/audio-bundles/$id")), "bundle")
            )
            // A response for another bundle fails the task instead of overwriting the wrong entry.
            check(bundle.id == id)
            bundle
        }) { replaceBundle(it); render(); message("方案状态已读取。", false) }
    }

    private fun cancel(bundleId: String, requestId: String) {
        task("取消原准备", {
            val operation = AudioBundleModels.operation(
                AudioBundleModels.unwrap(
                    map(call(
                        "/v1/audio-bundles/$bundleId/cancel", "POST",
                        JSONObject().put("requestId", requestId).toString()
                    )),
                    "operation"
                )
            )
            AudioBundleResponseBinding.cancellation(requestId, bundleId, operation)
            // Cancelling from the bundle list may have no local record, so the journal is updated
            // only when the request id is already tracked.
            if (journal.all().any { it.requestId == requestId }) journal.accept(requestId, operation)
            operation
        }) { render(); message("取消回执已读取，已发送的服务费用风险仍保留。请读取方案查看最终状态。", false) }
    }

    /**
     * Runs on the main thread without a network call. It writes the bundle's script, voice order
     * and first voice into the stored settings for the next session, turns rewrite mode off and
     * writes an empty selected_audio entry. An empty voice list makes first() throw.
     */
    private fun useNext(bundle: BundleResource) {
        check(manage())
        val script = scripts.single { it.optString("id") == bundle.scriptId }
        val destination = BundleNextScene.from(
            script.optString("platform"), script.optString("scenario"), bundle.scriptId
        )
        store.platform = destination.platform
        store.scenario = destination.scenario
        store.selectedScript = destination.scriptId
        store.settings = store.settings.apply {
            put("voiceRoles", (optJSONObject("voiceRoles") ?: JSONObject())
                .put("script", JSONArray(bundle.voices.map { it.voiceId })))
            put("voiceId", bundle.voices.first().voiceId)
            put("rewriteMode", "off")
        }
        store.write("selected_audio", JSONObject(), profile)
        message("已设置下一场平台、场景、讲稿与正文声音。返回创建演练场次，再在暂停时选择使用这份音频。", false)
    }

    private fun bind(bundle: BundleResource) {
        val sessionValue = session ?: error("missing_session")
        val updated = AudioBundleModels.sessionProjection(map(sessionValue))
        val bindContext = context()
        val actor = role!!
        val id = UUID.randomUUID().toString()
        val bindWindow = retention!!.window
        val intent = BundleOriginalIntent.bind(
            bindContext,
            actor,
            id,
            bindWindow,
            bundle,
            updated
        )
        // Local playback for the target session must report stopped before the bind request is
        // queued; otherwise the check fails and no journal record is made.
        check(PlaybackService.stopForBundleEdit(targetSession)) { "local_audio_not_stopped" }
        task("绑定已准备音频", {
            val result = post(intent, targetSession)
            AudioBundleResponseBinding.binding(
                map(JSONObject(intent.body)),
                AudioBundleModels.bindResponse(map(result)).first
            )
            // The record moves to bound_unverified after the response matches the intent, and to
            // bound only after the session has been read back and validated.
            journal.known(intent.requestId, "bound_unverified", targetSession)
            sessionRead(targetSession).also {
                journal.known(intent.requestId, "bound", targetSession)
            }
        }) { session = it; render(); message("已核对本场绑定。返回导演台后由你明确开始，尚未播放。", false) }
    }

    private fun retryBind(record: BundleJournalRecord) {
        check(record.kind == "bind" && manage())
        // Like bind(), local playback must stop before the identical request is resent.
        check(PlaybackService.stopForBundleEdit(record.targetId))
        task("重试相同原绑定", {
            guard()
            val result = try {
                // Resends the stored path, method and body unchanged under the original request
                // id; no new reservation is made, and on failure the record is marked
                // outcome_unknown.
                call(record.path, record.method, record.body)
            } catch (failure: Throwable) {
                runCatching { journal.phase(record.requestId, "outcome_unknown") }
                throw failure
            }
            AudioBundleResponseBinding.binding(
                map(JSONObject(record.body)),
                AudioBundleModels.bindResponse(map(result)).first
            )
            journal.known(record.requestId, "bound_unverified", record.targetId)
            sessionRead(record.targetId).also {
                journal.known(record.requestId, "bound", record.targetId)
            }
        }) {
            // The read session replaces the page's session only when it is the session this page
            // targets.
            if (targetSession == record.targetId) session = it
            render(); message("原绑定已核对，没有创建新编号或进行合成。", false)
        }
    }

    private fun readOriginal(record: BundleJournalRecord) {
        task("读取原任务", {
            // Adds the record's window id as a query parameter when one was recorded, so the
            // operation is looked up in its own window.
            val suffix = record.windowId?.let { "?windowId=$it" }.orEmpty()
            val operation = AudioBundleModels.operation(
                AudioBundleModels.unwrap(
                    map(call(
                        "/v1/audio-bundles/operations/${record.requestId}$suffix"
                    )),
                    "operation"
                )
            )
            (operation as? BundleOperation.Bind)?.let {
                // For bind operations the returned binding is checked against the recorded body
                // before the journal accepts it; the task's result is the re-read session, or null
                // for other kinds.
                AudioBundleResponseBinding.binding(map(JSONObject(record.body)), it.binding)
            }
            journal.accept(record.requestId, operation)
            (operation as? BundleOperation.Bind)?.let { sessionRead(record.targetId) }
                ?.also { journal.known(record.requestId, "bound", record.targetId) }
        }) { loadedSession ->
            loadedSession?.let { if (targetSession == record.targetId) session = it }
            render(); message("原任务回执已读取。不会据此自动再次准备或开始播放。", false)
        }
    }

    private fun verifyClosedBind(record: BundleJournalRecord) {
        check(record.kind == "bind")
        task("核对旧绑定与当前场次", {
            val activeWindow = AudioBundleModels.retention(
                map(call("/v1/audio-bundles/retention-status"))
            ).window
            // Runs only after the record's window has been replaced; the record is then marked
            // reviewed_current from the live session, without claiming the old operation did or
            // did not run.
            check(activeWindow.id != record.windowId) { "old_window_still_open" }
            sessionRead(record.targetId).also {
                journal.known(record.requestId, "reviewed_current", record.targetId)
            }
        }) { live ->
            if (targetSession == record.targetId) session = live
            render(); message("原操作记录批次已关闭，已重新核对当前场次。旧操作结果不因缺失记录而判为未执行。", false)
        }
    }

    private fun delete(bundle: BundleResource) {
        val deleteContext = context()
        val actor = role!!
        val id = UUID.randomUUID().toString()
        val intent = BundleOriginalIntent.delete(deleteContext, actor, id, bundle, true)
        task("删除整份音频", {
            val result = AudioBundleModels.deletion(
                AudioBundleModels.unwrap(map(post(intent, bundle.id)), "deletion")
            )
            AudioBundleResponseBinding.deletion(intent.requestId, bundle.id, result)
            journal.known(
                intent.requestId,
                result.status,
                result.resourceId,
                result.mayHaveCharges,
                result.unknownCells
            )
            result
        }) { deletion ->
            if (deletion.status == "deleted") bundles = bundles.filter { it.id != deletion.resourceId }
            render(); message("${status(deletion.status)}；费用事实仍保留。", false)
        }
    }

    private fun continueDelete(deletion: BundleDeletion) {
        task("继续原清理任务", {
            val updated = AudioBundleModels.deletion(
                AudioBundleModels.unwrap(
                    map(call(
                        "/v1/audio-bundles/${deletion.resourceId}/delete-continue",
                        "POST",
                        JSONObject().put("requestId", deletion.requestId).toString()
                    )),
                    "deletion"
                )
            )
            AudioBundleResponseBinding.deletion(deletion.requestId, deletion.resourceId, updated)
            // As with cancel, the journal is updated only when this deletion's request id is
            // already tracked locally.
            if (journal.all().any { it.requestId == deletion.requestId }) {
                journal.known(
                    deletion.requestId,
                    updated.status,
                    updated.resourceId,
                    updated.mayHaveCharges,
                    updated.unknownCells
                )
            }
            updated
        }) { updated ->
            if (updated.status == "deleted") bundles = bundles.filter { it.id != updated.resourceId }
            render(); message("${status(updated.status)}；没有建立新的删除编号。", false)
        }
    }

    private fun rotate(window: BundleWindow) {
        task("开启下一批新操作", {
            // Sends the window id this page saw as the expected id; a success replaces retention
            // with the new window, and the server's answer decides any mismatch.
            AudioBundleModels.retention(map(call("/v1/audio-bundles/request-window", "POST", JSONObject().put("expectedWindowId", window.id).toString())))
        }) { retention = it; render(); message("新操作记录批次已读取。原未知任务仍保留，不会补发。", false) }
    }
}
