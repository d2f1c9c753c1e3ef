/*
 * Shows a screen where the user explicitly starts a signed-release check, a recovery of unfinished
 * local records, or a retry of closing update resources; it displays only verified metadata and
 * never downloads or installs. Each action captures an UpdateCheckTicket on the main thread, runs
 * the matching NativeUpdateCheck call on a single worker thread, and posts the result back. The
 * result is shown only if that ticket is still the active one, the engine accepts it, the screen
 * is visible and the identity flag holds. Pausing suspends the engine and drops any shown summary,
 * while a 500 ms refresh loop revokes stale summaries and recomputes button states.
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
import com.dorvinix.live.update.CheckpointException
import com.dorvinix.live.update.NativeUpdateCheck
import com.dorvinix.live.update.ReleaseValidationException
import com.dorvinix.live.update.UpdateCheckTicket
import com.dorvinix.live.update.UpdateEnvelopeTransport
import com.dorvinix.live.update.VerifiedUpdateDisplay
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class NativeUpdateActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs submitted jobs in order, and the busy flag keeps the UI from submitting
     * a second job while one is pending.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Read from the worker through the lambda given to fromShipped, so it is atomic. Once it is
     * set to false, nothing in this class sets it back to true.
     */
    private val identityCurrent = AtomicBoolean(true)
    /**
     * Random per activity instance and passed to engine.bind on every resume.
     */
    private val connectionEpoch = UUID.randomUUID().toString()
    private lateinit var profile: ConnectionProfile
    private lateinit var prefs: SharedPreferences
    private lateinit var feedback: AsyncFeedbackView
    private lateinit var detail: TextView
    private lateinit var checkButton: Button
    private lateinit var recoverButton: Button
    private lateinit var closeButton: Button
    private lateinit var cancelButton: Button
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Stays null either when fromShipped returns null (not configured) or when it throws.
     */
    private var engine: NativeUpdateCheck? = null
    /**
     * The ticket of the job in flight. Posted results are matched against it by identity.
     */
    private var active: UpdateCheckTicket? = null
    /**
     * The ticket and display currently on screen, rechecked by refresh until it is cleared.
     */
    private var shown: Pair<UpdateCheckTicket, VerifiedUpdateDisplay>? = null
    private var visible = false
    private var busy = false

    /**
     * Converts dp to pixels and truncates, e.g. dp(20) at density 2.75 gives 55.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        profile = LocalStore(this).profile()
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // Marks the identity stale before suspending, so a worker result that arrives later fails
        // the identityCurrent check and is discarded.
        val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher")) {
                identityCurrent.set(false)
                engine?.suspend()
                finish()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(changed)
        // Kept in a field because SharedPreferences holds listeners only weakly, and onDestroy
        // needs it to unregister.
        listener = changed
        val scroll = ScrollView(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(28))
            setBackgroundColor(Color.rgb(29, 31, 34))
        }
        scroll.addView(column)
        setContentView(scroll)
        // Pads the scroll view by the system-bar insets, because API 30+ turns off decor fitting
        // below.
        scroll.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            insets
        }
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        button(column, "返回服务工具") { finish() }
        label(column, "本机更新验证", 24f)
        label(column, "检查服务提供的原始签名发布信息，并保存本机防降级记录。这里只显示验证结果，不下载或安装。")
        feedback = AsyncFeedbackView(this)
        column.addView(feedback)
        detail = label(column, "尚未检查发布信息。")
        checkButton = button(column, "明确检查签名与版本记录") { run("check") }
        recoverButton = button(column, "核对未完成的本机记录") { run("recover") }
        closeButton = button(column, "重试关闭本机更新资源") { run("cleanup") }
        cancelButton = button(column, "停止本次本机检查") {
            active?.let { engine?.cancel(it) }
            detail.text = "本次检查已停止。资源仍会继续关闭，不会自动重新检查。"
            show(FeedbackPhase.EMPTY, "已停止本机等待", "不会据先前摘要允许安装。")
        }
        // Tells a thrown initialization apart from a null return. Both leave engine null, but only
        // the null case shows the not-configured message.
        var failed = false
        try {
            engine = NativeUpdateCheck.fromShipped(File(noBackupFilesDir, "release-checkpoints").toPath(), profile.endpoint, profile.token, false) { identityCurrent.get() }
        } catch (ex: Exception) {
            show(FeedbackPhase.ERROR, "本机验证未能初始化", "保留原记录，没有清空或绕过校验。")
            failed = true
        }
        if (engine == null && !failed) {
            detail.text = "此版本没有内置正式发布公钥、应用签名身份与发布域名。服务诊断或返回的公钥不能代替它们。"
            show(FeedbackPhase.EMPTY, "本机更新验证尚未配置", "没有获取发布封套，也不会提供下载或安装。")
        } else if (engine != null) {
            show(FeedbackPhase.EMPTY, "等待明确检查", "当前没有已核对的发布摘要。")
        }
        // visible is still false here, so every button starts disabled until onResume's refresh
        // enables them.
        buttons()
    }

    private fun label(parent: LinearLayout, text: String, size: Float = 15f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.rgb(243, 239, 229))
        setPadding(0, dp(9), 0, dp(9))
        setTextIsSelectable(true)
        parent.addView(this)
    }

    private fun button(parent: LinearLayout, text: String, click: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        minHeight = dp(48)
        setTextColor(Color.rgb(213, 183, 120))
        background = NativeControlBackground.create(this@NativeUpdateActivity, Color.TRANSPARENT)
        setOnClickListener { click() }
        parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
    }

    private fun show(phase: FeedbackPhase, title: String, msg: String) = feedback.bind(FeedbackState(phase, title, msg))

    private fun buttons() {
        // Returns early if onCreate has not yet created the buttons.
        if (!::checkButton.isInitialized) return
        val available = engine != null && identityCurrent.get() && visible
        // Check and recover share one enabled state. Neither is enabled while this screen or the
        // engine reports a job in progress.
        checkButton.isEnabled = available && !busy && engine?.busy() != true
        recoverButton.isEnabled = checkButton.isEnabled
        // Close retry stays possible while the transport is busy, but only if a cleanup is
        // pending.
        closeButton.isEnabled = available && !busy && (!UpdateEnvelopeTransport.busy() || UpdateEnvelopeTransport.cleanupPending())
        cancelButton.isEnabled = available && busy
    }

    private fun run(action: String) {
        // Rejected actions return silently, leaving the state and messages unchanged.
        val updateCheck = engine ?: return
        if (!visible || busy || !identityCurrent.get()) return
        // Capture throws while earlier resources are still settling. In that case busy stays false
        // and no job is queued.
        val ticket = try {
            if (action == "cleanup") updateCheck.captureCleanup() else updateCheck.capture()
        } catch (ex: Exception) {
            show(FeedbackPhase.ERROR, "上一项资源仍在结算", "等待关闭完成；不会启动重复检查。更新记录仍保留。")
            return
        }
        // Clears the previous summary so refresh cannot revalidate it during the new job.
        shown = null
        active = ticket
        busy = true
        detail.text = "当前没有可交付的验证结果。"
        show(FeedbackPhase.LOADING, "正在核对本机更新资料", "可停止本机等待；离开页面会撤销这次结果。")
        buttons()
        worker.execute {
            // Only a check yields a display; cleanup and recovery finish without one.
            val result = runCatching<VerifiedUpdateDisplay?> {
                if (action == "cleanup") {
                    updateCheck.retryClose(ticket)
                    null
                } else if (action == "recover") {
                    updateCheck.recover(ticket)
                    null
                } else updateCheck.check(ticket)
            }
            main.post {
                // A result whose ticket is no longer the active one is ignored entirely.
                if (active !== ticket) return@post
                active = null
                busy = false
                // busy is already reset here, so the buttons re-enable even when a result is
                // discarded because the screen was hidden, the ticket was rejected or the identity
                // went stale.
                if (!visible || !updateCheck.accepts(ticket) || !identityCurrent.get()) {
                    buttons()
                    return@post
                }
                result.onSuccess { display ->
                    if (display == null) {
                        show(FeedbackPhase.EMPTY, "本机恢复步骤已结束", if (UpdateEnvelopeTransport.busy()) "连接资源仍在关闭，请稍后核对；没有自动检查发布。" else "没有发布摘要或安装许可。请再次明确检查。")
                        detail.text = "原未完成记录只会被确认或丢弃，不会据暂存资料发布摘要。"
                    } else if (updateCheck.displayCurrent(ticket, display)) {
                        shown = ticket to display
                        detail.text = "已核对签名版本 ${display.version}\n构建号 ${display.build} · 发布序号 ${display.sequence}\n核对时间 ${display.checkedAt} · 到期时间 ${display.expiresAt}\n\n${display.notes}"
                        show(FeedbackPhase.SUCCESS, "签名与本机回滚记录已核对", "这是本次元数据检查记录，不是实际安装状态或安装许可。")
                    } else {
                        show(FeedbackPhase.EMPTY, "原验证摘要已失效", "请明确重新检查，没有沿用过期结果。")
                    }
                }.onFailure {
                    detail.text = "本次没有交付验证摘要。原本机记录和未关闭资源保留。"
                    show(FeedbackPhase.ERROR, "未通过本机更新检查", failure(it))
                }
                buttons()
            }
        }
    }

    /**
     * The code is taken from a CheckpointException first, then from a ReleaseValidationException.
     * Any other throwable yields null and falls to the generic message.
     */
    private fun failure(error: Throwable) = when ((error as? CheckpointException)?.code ?: (error as? ReleaseValidationException)?.code) {
        "expired_or_future_release", "clock_moved_backwards" -> "发布有效期或本机时间无法确认。"
        "release_rollback", "release_below_deployment_floor" -> "发布信息低于可信版本记录，已拒绝。"
        "update_close_pending", "checkpoint_close_pending" -> "原资源尚未确认关闭，请使用关闭重试；不能跳过记录。"
        "checkpoint_recovery_required" -> "有未完成的本机记录，请明确核对原记录。"
        else -> "连接、签名或本机记录未能完成核对。不会自动重试、下载或安装。"
    }

    override fun onResume() {
        super.onResume()
        visible = true
        engine?.bind(profile.namespace, connectionEpoch)
        // active is still set only if a job started before the pause has not posted its result
        // yet.
        if (::detail.isInitialized && active != null) detail.text = "上次检查已因离开页面停止，仍等待原资源结算。"
        // Starts the refresh loop, which reposts itself and is removed in onPause.
        main.post(refresh)
    }

    override fun onPause() {
        visible = false
        // Dropped so that returning to the foreground never reuses an earlier summary.
        shown = null
        main.removeCallbacks(refresh)
        // Suspended on every pause. onResume binds the engine again with the same namespace and
        // epoch.
        engine?.suspend()
        if (::detail.isInitialized && engine != null) {
            detail.text = "上次检查已停止，回到前台不会自动重新检查。"
            show(FeedbackPhase.EMPTY, "本次本机检查已停止", "回到前台不会自动重新检查，也不沿用原验证摘要。")
        }
        super.onPause()
    }

    // While visible, drops the shown summary once it is no longer current and refreshes the buttons.
    private val refresh = object : Runnable {
        override fun run() {
            if (visible) {
                shown?.let { (ticket, display) ->
                    if (engine?.displayCurrent(ticket, display) != true) {
                        shown = null
                        detail.text = "原发布检查已过期或失效。请明确重新检查，不沿用先前摘要。"
                        show(FeedbackPhase.EMPTY, "原验证摘要已失效", "没有下载或安装许可。")
                    }
                }
                buttons()
                // Reschedules itself every 500 ms only while visible. After a pause the chain ends
                // until onResume posts it again.
                main.postDelayed(this, 500)
            }
        }
    }

    override fun onDestroy() {
        // Set first so that any result still in flight fails the identity check. After shutdown
        // the executor accepts no new work, but already queued jobs may still run.
        identityCurrent.set(false)
        listener?.let(prefs::unregisterOnSharedPreferenceChangeListener)
        engine?.close()
        worker.shutdown()
        super.onDestroy()
    }
}
