/*
 * Shows a read-only screen of task planning positions loaded from a service, with buttons to read
 * all positions or a single one, stop a read, and retry closing connection resources. Each read
 * takes a ticket from state.begin() and runs on a one-thread executor. Every network step, and the
 * main-thread callback that follows, passes through requireCurrent, which checks that the ticket,
 * client, profile namespace and session id have not changed. The result is accepted and rendered
 * only if all of those checks pass. Leaving the page, pressing stop, or changing any watched
 * preference key cancels the client and calls erase(), so old data is hidden rather than kept.
 * Each button is stored with an availability predicate; updateButtons re-checks these after every
 * state change and every 500 ms while the page is visible.
 */
package com.dorvinix.live

import android.app.Activity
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
import java.util.concurrent.Executors
import org.json.JSONObject

internal class TaskSpacesActivity : Activity() {
    /**
     * Posts worker results, preference-change handling and the availability loop back to the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so loads run one at a time in the order submitted; shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val state = TaskSpacesReadState()
    private lateinit var store: LocalStore
    private lateinit var profile: ConnectionProfile
    private lateinit var root: LinearLayout
    private lateinit var content: LinearLayout
    private lateinit var feedback: AsyncFeedbackView
    /**
     * Each button made by button() is stored with its predicate; erase drops pairs whose button
     * lives in content, so per-position buttons from earlier renders are not kept.
     */
    private val buttons = mutableListOf<Pair<Button, () -> Boolean>>()
    private var api: ServiceToolsApi? = null
    private lateinit var prefs: SharedPreferences
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * True only between onResume and onPause; it gates both clicks and the enabled state.
     */
    private var visible = false
    /**
     * Only the first resume starts a read automatically; later resumes ask the user to read
     * manually.
     */
    private var initial = true
    /**
     * Captured once in onCreate; compared against each binding's session and handed to
     * state.foreground as the expected scene.
     */
    private var sceneId = ""

    /**
     * Truncates toward zero, e.g. 48 at density 2.75 gives 132 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float = 15f, heading: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(Color.rgb(243, 239, 229))
            setPadding(0, dp(8), 0, dp(8))
            setTextIsSelectable(true)
            // The heading flag is set only on API 28 and above.
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = heading
        }

    private fun button(
        parent: LinearLayout,
        title: String,
        allowed: () -> Boolean = { true },
        action: () -> Unit
    ) = Button(this).apply {
        text = title
        isAllCaps = false
        minimumHeight = dp(48)
        setTextColor(Color.rgb(213, 183, 120))
        background = NativeControlBackground.create(this@TaskSpacesActivity, Color.TRANSPARENT)
        // Visibility and the predicate are re-checked at click time, because the enabled state can
        // lag by up to 500 ms.
        setOnClickListener { if (visible && allowed()) action() }
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
        buttons += this to allowed
    }

    /**
     * All four must hold, so an unfinished read on this page or any busy ServiceToolsApi blocks a
     * new read.
     */
    private fun canRead() =
        visible && !state.busy() && !ServiceToolsApi.busy() && !isFinishing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before any lateinit field is set; onResume, onPause and onDestroy guard
        // against that case.
        if (!LegacyInstanceEntryPolicy.enabled(LegacyInstanceEntryPolicy.Entry.TASK_SPACES)) {
            LegacyInstanceEntryScreen.show(this, false)
            return
        }
        store = LocalStore(this)
        profile = store.profile()
        sceneId = store.sessionId
        // A client is built only when an endpoint and token exist. A constructor failure leaves
        // api null, which refresh reports as an invalid address.
        if (!ServiceConnectionEntry.missing(profile.endpoint, profile.token)) {
            api = runCatching {
                ServiceToolsApi(profile.endpoint, profile.token, false)
            }.getOrNull()
        }
        build()
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key !in setOf("endpoint", "tokenCipher", "session", "platform")) return@OnSharedPreferenceChangeListener
                // Drops the current ticket and cancels the connection before the UI is cleared.
                state.leave()
                api?.cancel()
                val clearAccount = Runnable {
                    erase()
                    show(
                        FeedbackPhase.EMPTY,
                        "身份或场次已变化",
                        "旧资料已隐藏。请返回连接页或导演台，再重新打开规划位。"
                    )
                    finish()
                }
                // Runs inline when already on the main looper, otherwise posts to it, so the views
                // are always touched on the UI thread.
                if (Looper.myLooper() == Looper.getMainLooper()) clearAccount.run()
                else main.post(clearAccount)
            }
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    private fun build() {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(28))
            setBackgroundColor(Color.rgb(29, 31, 34))
        }
        setContentView(ScrollView(this).apply {
            addView(root)
            // Pads the scroll view by the system bar insets, because on API 30 and above the decor
            // no longer fits system windows.
            setOnApplyWindowInsetsListener { scrollView, windowInsets ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val bars = windowInsets.getInsets(WindowInsets.Type.systemBars())
                    scrollView.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                    windowInsets
                } else {
                    @Suppress("DEPRECATION")
                    scrollView.setPadding(
                        windowInsets.systemWindowInsetLeft,
                        windowInsets.systemWindowInsetTop,
                        windowInsets.systemWindowInsetRight,
                        windowInsets.systemWindowInsetBottom
                    )
                    windowInsets
                }
            }
        })
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        button(root, "返回服务工具") { finish() }
        root.addView(label("任务规划位 · 只读", 24f, true))
        root.addView(
            label("未授权规划位：不是平台登录账号；未验证多设备同时播放。这里只读规划资料，不绑定账号、不开播。")
        )
        root.addView(
            label("所有角色只读。修改名称、关联场次与解绑尚未接入此页面；这里不会保存或重发写入请求。", 13f)
        )
        feedback = AsyncFeedbackView(this)
        root.addView(feedback)
        // A null position means read all positions.
        button(root, "读取全部 12 个规划位", { canRead() }) { refresh(null) }
        // Enabled only while a read by this page or any connection is still busy.
        button(
            root,
            "停止本机读取",
            allowed = { state.busy() || ServiceToolsApi.busy() }
        ) {
            state.clear()
            api?.cancel()
            erase()
            show(
                FeedbackPhase.EMPTY,
                "已停止本机读取",
                "旧资料已隐藏。连接实际结束前保留占用；需要时请手动重新读取。"
            )
        }
        // Only re-attempts the close; it sends no read or write request.
        button(root, "重试关闭连接资源", allowed = { ServiceToolsApi.cleanupPending() }) {
            state.clear()
            erase()
            ServiceToolsApi.retryCleanup()
            show(
                FeedbackPhase.LOADING,
                "正在关闭原连接",
                "只重试关闭，不重发读取或任何写入。完成后请手动读取。"
            )
        }
        // Holds result views and their per-position buttons; the fixed controls above it stay in
        // root.
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(content)
        erase()
    }

    private fun erase() {
        // Lets erase run safely before build has created content.
        if (!::content.isInitialized) return
        // Unregisters these buttons before their views go away, so updateButtons stops touching
        // them.
        buttons.removeAll { it.first.parent === content }
        content.removeAllViews()
        content.addView(label("当前没有可展示的规划资料。"))
        updateButtons()
    }

    private fun show(phase: FeedbackPhase, title: String, message: String = "") {
        feedback.bind(FeedbackState(phase, title, message))
        updateButtons()
    }

    private fun updateButtons() {
        buttons.forEach { (button, allowed) ->
            val enabled = visible && runCatching { allowed() }.getOrDefault(false)
            if (button.isEnabled != enabled) button.isEnabled = enabled
        }
    }

    private fun render() {
        // Erase first, so the placeholder stays when there is no result.
        erase()
        val result = state.result ?: return
        content.removeAllViews()
        // getValue accepts only these three roles; any other role throws here.
        val roleLabel = mapOf(
            "owner" to "客户管理员",
            "operator" to "操作员",
            "viewer" to "只读成员"
        ).getValue(result.role)
        content.addView(
            label("本次读取客户：${result.tenant}\n角色：$roleLabel（此页面只读）", size = 15f)
        )
        // all() is true on an empty list, so having no items also shows this message.
        if (result.items.all { it.profile == null }) {
            content.addView(label("当前规划位为空。平台账号尚未授权，不会自动创建或关联。"))
        }
        result.items.forEach { space ->
            content.addView(label(space.heading, 20f, heading = true))
            content.addView(label(space.profile?.let { profile ->
                "${profile.alias}\n规划平台：${
                    Catalog.platform(profile.platform)
                }（未连接）"
            } ?: "尚未设置名称或规划平台。"))
            content.addView(label("${space.stateLabel}\n${space.bindingLabel}"))
            content.addView(label("规划版本：${space.revision}", size = 12f))
            // Binding details appear only when a space has a binding.
            space.binding?.let { binding ->
                val sceneLabel =
                    if (binding.sessionId == sceneId) "与本机选定场次相同"
                    else "不是本机当前选定场次"
                content.addView(
                    label(
                        "本地场次：${binding.sessionId}\n$sceneLabel\n" +
                            "关联内容版本：${binding.contentRevision}；当前内容版本：${
                                space.task?.currentContentRevision ?: "不可用"
                            }",
                        size = 13f
                    )
                )
                // Extra assignment detail is shown only for a single-position read.
                if (result.selectedPosition != null) {
                    content.addView(
                        label(
                            "关联代次：${binding.assignmentEpoch}\n" +
                                "讲稿：${binding.scriptId} / ${binding.scriptRevision}\n" +
                                "商品：${binding.productId ?: "无"} / ${
                                    binding.productRevision ?: "无"
                                }",
                            size = 12f
                        )
                    )
                }
                space.task?.let { task ->
                    content.addView(
                        label(
                            "本地已完成：${task.completed} · 待播：${task.queued} · 已接收事件：${task.eventCount}\n" +
                                "这些计数不能证明平台开播、观众收听或多个设备同时播放。",
                            size = 13f
                        )
                    )
                }
            }
            // The button text tells the user whether this was a full read or a single-position
            // read.
            val action =
                if (result.selectedPosition == null) "查看规划位 ${space.position}"
                else "重新读取规划位 ${space.position}"
            button(content, action, { canRead() }) { refresh(space.position) }
        }
        updateButtons()
    }

    /**
     * The ticket check comes first, then the client identity, stored namespace, stored session and
     * finishing state; any mismatch throws, which aborts the load or rejects its result.
     */
    private fun requireCurrent(ticket: TaskSpacesReadState.Ticket, client: ServiceToolsApi) {
        state.requireCurrent(ticket)
        if (
            api !== client ||
            store.profile().namespace != ticket.namespace ||
            store.sessionId != ticket.sceneId ||
            isFinishing
        ) {
            throw IllegalStateException("身份或场次已变化。")
        }
    }

    private fun refresh(selectedPosition: Int?) {
        if (!canRead()) return
        // Clears the old result and view before any early return, so failed starts never show
        // stale data.
        state.clear()
        erase()
        if (ServiceConnectionEntry.missing(profile.endpoint, profile.token)) {
            show(FeedbackPhase.EMPTY, "尚未配置服务连接", "请先在连接与设备保存服务地址和访问令牌")
            return
        }
        val client = api ?: run {
            show(
                FeedbackPhase.ERROR,
                "服务地址无效",
                "请返回连接与设备核对服务根地址。正式版仅接受 HTTPS。"
            )
            return
        }
        val ticket = state.begin()
        show(
            FeedbackPhase.LOADING,
            "读取本客户规划资料",
            "正在核对身份与服务能力；旧资料已隐藏。"
        )
        // Work and all network I/O run off the UI thread; only the main.post block touches views.
        worker.execute {
            val result = runCatching {
                TaskSpacesRead.load(
                    selectedPosition,
                    { requireCurrent(ticket, client) },
                    { path ->
                        requireCurrent(ticket, client)
                        // The check is repeated around capture and around the call, so a change
                        // between steps stops the next network step and the bytes are never parsed
                        // for a stale identity.
                        val callTicket = client.capture()
                        requireCurrent(ticket, client)
                        val bytes = client.json(path, ticket = callTicket)
                        requireCurrent(ticket, client)
                        BundleJson.map(
                            JSONObject(
                                BundleJson.utf8(bytes)
                            )
                        )
                    }
                )
            }
            main.post {
                // Marks the ticket settled whatever the outcome, before the identity check.
                state.settled(ticket)
                val identity = runCatching { requireCurrent(ticket, client) }
                // When identity has changed, the result is dropped without a message; only the
                // buttons are refreshed.
                if (identity.isSuccess) {
                    result
                        .onSuccess { loaded ->
                            if (state.accept(ticket, loaded)) {
                                render()
                                show(
                                    FeedbackPhase.SUCCESS,
                                    "已读取规划资料",
                                    "本次只读，没有平台授权、开播或写入操作。"
                                )
                            }
                        }
                        .onFailure { error ->
                            state.clear()
                            erase()
                            val message = when (error) {
                                is TaskSpacesUnsupported ->
                                    "当前服务尚未提供规划位合同 1。请核对服务版本；没有执行规划操作。"
                                else -> when ((error as? ServiceToolsHttpException)?.status) {
                                    401 -> "登录凭据已失效，请返回连接页核对。"
                                    403 -> "当前身份没有读取权限，请核对本客户授权。"
                                    404 -> "服务未提供这个规划位接口；请核对服务版本后手动重读。"
                                    null -> "连接、服务能力或响应资料无法确认。旧资料已隐藏，请核对后手动重读。"
                                    else -> "服务读取失败，请核对连接后手动重读。"
                                }
                            }
                            show(FeedbackPhase.ERROR, "未取得可用资料", message)
                        }
                }
                updateButtons()
            }
        }
    }

    /**
     * Returns early when onCreate stopped at the entry policy, since no views exist then.
     */
    override fun onResume() {
        super.onResume()
        if (!::feedback.isInitialized) return
        visible = true
        // Uses the namespace and scene captured in onCreate, which requireCurrent later checks
        // against the store.
        state.foreground(profile.namespace, sceneId)
        erase()
        // Starts the availability loop; onPause removes it.
        main.post(availability)
        if (initial) {
            initial = false
            if (canRead()) refresh(null) else show(
                FeedbackPhase.EMPTY,
                "另一个连接正在结算",
                "旧资料已隐藏，连接结束后请手动读取。"
            )
        } else {
            show(
                FeedbackPhase.EMPTY,
                "返回页面后需重新读取",
                "旧资料已隐藏，不会自动恢复读取或执行计划。"
            )
        }
    }

    // Re-evaluates button availability every 500 ms while the page is visible.
    private val availability = object : Runnable {
        // Stops rescheduling once visible is false.
        override fun run() {
            if (visible) {
                updateButtons()
                main.postDelayed(this, 500L)
            }
        }
    }

    override fun onPause() {
        if (!::feedback.isInitialized) {
            super.onPause()
            return
        }
        // Cleared first, so clicks and the availability loop stop before cleanup begins.
        visible = false
        state.leave()
        api?.cancel()
        main.removeCallbacks(availability)
        erase()
        show(FeedbackPhase.EMPTY, "读取已停止", "重新进入后请手动读取。")
        super.onPause()
    }

    override fun onDestroy() {
        // prefs is unset when the entry policy blocked onCreate.
        if (::prefs.isInitialized) listener?.let(prefs::unregisterOnSharedPreferenceChangeListener)
        // Shutdown does not interrupt a running load; its posted callback still runs and passes
        // through requireCurrent before anything is shown.
        worker.shutdown()
        super.onDestroy()
    }
}
