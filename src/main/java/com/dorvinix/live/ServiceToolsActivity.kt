/*
 * An Android screen, built entirely in code, for reading and acting on a remote service's
 * text-control plan, credit ledger, update diagnostics and product-popup status. onCreate loads
 * the connection profile and a local journal of any unconfirmed text-control request. build() then
 * creates the fixed header controls, and renderPage() refills the content area for the current
 * page. Network work goes through runTask: a single background thread runs it holding a
 * WorkTicket, read()/ensure() re-check that ticket around each call, and results apply on the main
 * thread only if the gate still accepts the ticket. A half-second Runnable keeps button enabled
 * states in step with the busy flags while the screen is visible.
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
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

class ServiceToolsActivity : Activity() {
    /**
     * Local profile storage; enabled() and ensure() compare its current namespace with the profile
     * captured below, so switching profiles disables further work.
     */
    private lateinit var store: LocalStore
    /**
     * Captured once in onCreate and never reloaded here; the endpoint and token used by api come
     * from this snapshot.
     */
    private lateinit var profile: ConnectionProfile
    /**
     * Holds at most the request that submit() has begun and not yet confirmed or cleared; pending
     * mirrors what read() returns after each task.
     */
    private lateinit var journal: ServiceToolsJournal
    /**
     * Null when the endpoint or token is missing. enabled() then returns false, so runTask's api!!
     * is reached only with a client present.
     */
    private var api: ServiceToolsApi? = null
    private lateinit var feedback: AsyncFeedbackView
    private lateinit var body: LinearLayout
    private lateinit var account: TextView
    /**
     * Created at the end of build(); renderPage() returns early while it is null, and it holds the
     * per-page views that are rebuilt on every render.
     */
    private var content: LinearLayout? = null
    /**
     * These inputs belong to the current page's content and are reset to null at the start of each
     * renderPage().
     */
    private var words: EditText? = null
    private var interval: EditText? = null
    private var receiptInput: EditText? = null
    private var cleanupButton: Button? = null
    private var readButton: Button? = null
    /**
     * At most one confirmation dialog is open, because confirm() dismisses the previous one;
     * onStop and the preference listener also dismiss it.
     */
    private var dialog: AlertDialog? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Kept in a field so it stays strongly referenced while registered and can be unregistered in
     * onDestroy.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    private val gold = Color.rgb(213, 183, 120)
    private val ivory = Color.rgb(243, 239, 229)
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so tasks run one after another in submission order; the busy flag also stops a
     * second task from being queued while one runs.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Tokens captured from this gate are compared with gate.current(...) before results or dialog
     * actions apply. onResume calls foreground(), while onStop and the preference listener call
     * invalidate().
     */
    private val gate = ServiceToolsIntentGate()
    /**
     * One of "text", "credits", "updates" or "popup"; renderPage() treats any other value as the
     * updates page.
     */
    private var page = "text"
    private var tenant = ""
    private var role = ""
    /**
     * Capability map from the last successful refresh; writeAllowed() and the diagnose button read
     * contract versions from it.
     */
    private var caps: Map<String, Any?> = emptyMap()
    private var state: TextControlStatus? = null
    private var scene: Map<String, Any?>? = null
    /**
     * Non-null makes writeAllowed() false, so new saves and commands stay blocked while the only
     * write offered is an explicit retry of this exact request.
     */
    private var pending: TextControlIntent? = null
    /**
     * True from the start of runTask until its result is handled on the main thread.
     */
    private var busy = false
    private var visible = false
    /**
     * Set true only when refresh() succeeds. It is cleared on resume, stop, page switch,
     * stop-waiting, task failure and after a submit succeeds, and the write buttons require it.
     */
    private var fresh = false
    /**
     * Fingerprint of the draft last confirmed in the preview dialog. The save button requires it
     * to equal the fingerprint of the current draft.
     */
    private var approval: String? = null
    private var draftLoaded = false
    private var updatingDraft = false
    private var creditConfigured = false
    private var creditUnit = ServiceToolsModels.units.first()
    private var creditResult = "尚未读取额度。"
    private var updateResult = "尚未读取更新状态。"
    private var popup: PopupStatus? = null
    /**
     * Each button paired with its enable rule; updateButtons() re-evaluates all of them, and
     * renderPage() drops the ones living inside content.
     */
    private val buttons = mutableListOf<Pair<Button, () -> Boolean>>()
    /**
     * Reposts itself every 500 ms while visible. onStop both clears visible and removes pending
     * callbacks, which ends the loop.
     */
    private val availability = object : Runnable {
        override fun run() {
            if (visible) { updateButtons(); main.postDelayed(this, 500) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any lateinit field is set, which is why onResume checks feedback and
        // onDestroy checks prefs for initialization.
        if (!LegacyInstanceEntryPolicy.enabled(LegacyInstanceEntryPolicy.Entry.SERVICE_TOOLS)) {
            LegacyInstanceEntryScreen.show(this, true); return
        }
        store = LocalStore(this); profile = store.profile()
        // The page extra is accepted only if it is one of the four known keys; null or anything
        // else falls back to "text".
        page = intent.getStringExtra("page")?.takeIf {
            it in setOf("text", "credits", "updates", "popup")
        } ?: "text"
        // If the journal cannot be opened or read, the activity finishes, so no page runs without
        // knowing whether a request is pending.
        try {
            journal = ServiceToolsJournal(File(filesDir, "service-tools"), profile.namespace)
            pending = journal.read()
            if (!ServiceConnectionEntry.missing(profile.endpoint, profile.token)) {
                api = ServiceToolsApi(profile.endpoint, profile.token, false)
            }
        } catch (_: Exception) {
            Toast.makeText(this, "无法读取原操作记录，请保留本机资料并联系支持。", Toast.LENGTH_LONG).show()
            finish(); return
        }
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // On a change to the endpoint, token or session key, the gate is invalidated and the
        // client is cancelled before finishing. Any in-flight result then fails runTask's gate
        // check and is discarded.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher", "session")) {
                gate.invalidate(); api?.cancel(); fresh = false
                dialog?.dismiss()
                Toast.makeText(this, "身份或场次已改变，请重新打开服务工具。", Toast.LENGTH_LONG).show()
                finish()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        build()
    }

    /**
     * Truncates toward zero; for example, 48 dp at density 2.75 gives 132 px.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun label(s: String, size: Float = 14f) = TextView(this).apply {
        text = s; textSize = size; setTextColor(ivory); setPadding(0, dp(7), 0, dp(7))
        setTextIsSelectable(true)
    }
    /**
     * The click handler re-checks allowed(), so a button that still looks enabled between 500 ms
     * polls cannot run its action once the rule turns false.
     */
    private fun button(parent: LinearLayout, title: String, allowed: () -> Boolean = { true }, action: () -> Unit) =
        Button(this).apply {
            text = title; isAllCaps = false; textSize = 14f; minimumHeight = dp(48); setTextColor(gold)
            background = NativeControlBackground.create(this@ServiceToolsActivity, Color.TRANSPARENT)
            setOnClickListener { if (allowed()) action() }
            parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            buttons += this to allowed
        }
    /**
     * The label is added before the EditText, and labelFor links it to the generated id.
     * Multi-line fields get 3–8 lines; single-line fields use plain text input.
     */
    private fun field(
        parent: LinearLayout,
        title: String,
        value: String,
        multi: Boolean = false
    ) = label(title).also { parent.addView(it) }.let {
        EditText(this).apply {
            id = View.generateViewId(); setText(value); setTextColor(ivory); setHintTextColor(gold)
            textSize = 15f; minimumHeight = dp(48); setSingleLine(!multi)
            inputType = if (multi) {
                minLines = 3
                maxLines = 8
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            } else InputType.TYPE_CLASS_TEXT
            setPadding(dp(8), dp(8), dp(8), dp(8))
            it.labelFor = id
            parent.addView(this, LinearLayout.LayoutParams(-1, -2))
        }
    }
    /**
     * Header controls go into body ahead of content, so they and their entries in buttons survive
     * every renderPage(); only content's children are rebuilt.
     */
    private fun build() {
        val scroll = ScrollView(this); body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(28)); setBackgroundColor(Color.rgb(29, 31, 34)) }
        scroll.addView(body); setContentView(scroll)
        // Applies system-bar insets as padding on the scroll view: API 30+ uses systemBars(), and
        // older versions use the deprecated system-window insets.
        scroll.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else { @Suppress("DEPRECATION") view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom) }
            insets
        }
        // With decor fitting off on API 30+, the app draws behind the system bars, and the inset
        // listener above supplies the padding instead.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        body.apply {
            button(this, "返回导演台 / 连接页") { finish() }
            addView(label("麒麟AI直播 · 服务工具", 24f)); account = label("身份尚未核对"); addView(account)
            button(this, "未授权规划位 · 只读", { !busy && !ServiceToolsApi.busy() }) {
                startActivity(Intent(this@ServiceToolsActivity, TaskSpacesActivity::class.java))
            }
            listOf("text" to "文字场控", "credits" to "额度查询", "updates" to "更新诊断", "popup" to "商品轮播（只读）").forEach { (p, name) ->
                button(this, name, { !busy && !ServiceToolsApi.busy() }) {
                    // Switching page clears fresh and approval first, so renderPage() shows the
                    // placeholder state until refresh() succeeds.
                    page = p; fresh = false; approval = null; renderPage(); refresh()
                }
            }
            feedback = AsyncFeedbackView(this@ServiceToolsActivity); addView(feedback)
            readButton = button(this, "重新读取当前页面", { !busy && !ServiceToolsApi.busy() }) { refresh() }
            // Enabled only while a task or API call is in flight. It cancels the gate work and the
            // client but leaves the journal and pending alone, so the original id is kept for a
            // later explicit retry.
            button(this, "停止本机等待，保留原编号", { api != null && (busy || ServiceToolsApi.busy()) }) {
                gate.cancelWork(); api!!.cancel(); approval = null; fresh = false
                if (page == "popup") renderPage()
                show(
                    FeedbackPhase.EMPTY,
                    "已停止本机等待",
                    "未开始的请求已阻止；已提交的操作可能仍在服务执行。再次操作只由你明确发起，不会自动重发。"
                )
            }
            // Enabled by ServiceToolsApi.cleanupPending(); the click only calls retryCleanup() and
            // shows a loading notice, with no re-read.
            cleanupButton = button(this, "重试关闭本机连接资源", { ServiceToolsApi.cleanupPending() }) {
                ServiceToolsApi.retryCleanup()
                show(
                    FeedbackPhase.LOADING,
                    "正在清理原连接",
                    "仅重试关闭资源，不重发请求；结束后请重新读取。"
                )
            }
            content = LinearLayout(this@ServiceToolsActivity).apply { orientation = LinearLayout.VERTICAL }; addView(content)
        }
        renderPage()
    }
    /**
     * Requires visibility, a client, a configured connection, no busy flags, an activity that is
     * not finishing, and an unchanged profile namespace.
     */
    private fun enabled() = visible && api != null && !ServiceConnectionEntry.missing(profile.endpoint, profile.token) &&
        !busy && !ServiceToolsApi.busy() && !isFinishing && store.profile().namespace == profile.namespace
    /**
     * A capability value that ServiceToolsModels.number rejects counts as unsupported through
     * runCatching. A "viewer" role, a stale state or a pending journal entry each make writes
     * unavailable.
     */
    private fun writeAllowed() = enabled() && fresh && role in setOf("owner", "operator") &&
        caps["textControlContractVersion"]?.let {
            runCatching { ServiceToolsModels.number(it) == 1L }.getOrDefault(false)
        } == true &&
        pending == null
    private fun show(phase: FeedbackPhase, title: String, message: String = "") {
        feedback.bind(FeedbackState(phase, title, message)); updateButtons()
    }
    /**
     * A rule that throws disables its button; isEnabled is written only when the value changes.
     */
    private fun updateButtons() = buttons.forEach { (button, rule) ->
        val next = visible && runCatching { rule() }.getOrDefault(false); if (button.isEnabled != next) button.isEnabled = next
    }
    /**
     * Removes only the registered buttons whose parent is content, so header buttons keep their
     * rules across renders.
     */
    private fun renderPage() {
        if (content == null) return
        buttons.removeAll { it.first.parent === content }; content!!.removeAllViews()
        words = null; interval = null; receiptInput = null
        when (page) { "text" -> textPage(); "credits" -> creditPage(); "popup" -> popupPage(); else -> updatesPage() }
        updateButtons()
    }
    private fun popupPage() {
        content!!.addView(label("商品轮播状态", 21f))
        content!!.addView(label("只读核对本客户的计划与原编号；预览不是平台弹窗，也不是观众已经看到。本页面不会创建、启用、执行或重发操作。"))
        val status = popup
        // Without a fresh status, only the placeholder is shown; onStop also nulls popup for this
        // page.
        if (!fresh || status == null) { content!!.addView(label("状态待重新核对。")); return }
        // The first matching condition wins, so "not_connected" is reported even when the mode is
        // "fixture".
        content!!.addView(label(
            when {
                status.connection == "not_connected" -> "平台未连接；不能执行商品弹窗。"
                status.mode == "fixture" -> "测试适配器：所有结果仅供测试，非正式平台弹窗。"
                else -> "需要重新核对当前场次与平台连接；观众可见性未验证。"
            },
            16f
        ))
        // With no plan, a message is added and the method returns before session or preview
        // details.
        val plan = status.plan ?: run { content!!.addView(label("本客户尚无轮播计划。")); return }
        val sameSession = plan.sessionId == store.sessionId
        content!!.addView(label(
            "计划：${plan.status} · 商品 ${plan.products.size} 项" +
                "\n顺序：${if (plan.order == "sequence") "按顺序" else "随机"} · 间隔 ${plan.intervalSeconds} 秒" +
                "\n场次：${plan.sessionId}\n计划版本：${plan.revision} / 内容版本：${plan.contentRevision}" +
                "\n${if (sameSession) "与本机当前场次一致" else "与本机当前场次不同，请先核对"}",
            14f
        ))
        status.preview?.let {
            content!!.addView(label(
                "下一项预览：${it.productId.take(8)}… / 商品版本 ${it.revision}" +
                    "\n${if (it.eligible) "本地计划条件满足；不代表平台已连接" else "当前不可执行或仍需等待"}"
            ))
        }
        if (status.inFlight) content!!.addView(label("仍有请求正在结算；关闭页面不会证明远端已停止。"))
        content!!.addView(label("原操作 ${status.attempts.size} 条（最近最多显示10条）", 16f))
        // Shows the last ten entries in list order, reversed; with 15 attempts, entries 15 down to
        // 6 appear.
        status.attempts.takeLast(10).asReversed().forEach { attempt ->
            content!!.addView(label(
                "${attempt.id}\n${attempt.label}\n商品 ${attempt.productId.take(8)}… · 场次 ${attempt.sessionId.take(8)}…",
                13f
            ))
        }
    }
    private fun textPage() {
        content!!.addView(label("计划与实时状态", 21f))
        content!!.addView(label("默认关闭。保存计划不等于发送；只有服务核验当前直播场次和平台能力后，才能由你明确开启。此页不会模拟平台发言。"))
        val s = state
        // Branches are checked top to bottom. A stale state hides every server value, and a
        // disconnected platform takes precedence over fixture mode or an enabled flag.
        content!!.addView(label(
            when {
                !fresh -> "状态待重新核对"
                s?.connection == "not_connected" -> "平台未连接，不能开启发送"
                s?.mode == "fixture" -> "注入测试适配器：所有回执仅为测试，非正式平台送达"
                s?.enabled == true -> "当前发送许可有效"
                else -> "尚未启用 / 需要核对当前场次"
            },
            16f
        ))
        s?.plan?.let { plan ->
            content!!.addView(label(
                "本客户计划：${plan.status}\n场次：${plan.sessionId}\n版本：${plan.revision} / 内容：${plan.contentRevision}\n${plan.reason ?: ""}"
            ))
        }
        content!!.addView(label(
            "当前本机场次：${store.sessionId.ifBlank { "尚未选择" }}\n页面退后台只停止本机等待，不会宣称已停止远端计划。需要停止请明确禁用，或返回导演台暂停场次。",
            12f
        ))
        // The pending block appears whenever the journal has an entry, whether or not the page is
        // fresh; its buttons still require fresh.
        pending?.let {
            content!!.addView(label("原操作待核对：${it.requestId}\n类型：${it.action}\n不自动重发，也不为它生成新编号。", 16f))
            // The retry passes the journaled intent itself, and submit(retry = true) checks that
            // the journal still holds exactly that intent.
            button(content!!, "明确重试完全相同的原请求", { enabled() && fresh && role in setOf("owner", "operator") }) {
                confirm("重试原请求", "将使用完全相同的原编号和正文。服务可能已经接受它；不会改成新编号或新场次。") {
                    submit(it, retry = true)
                }
            }
            // Offered only when the intent reports itself superseded by the currently shown plan.
            if (it.superseded(s?.plan)) button(content!!, "确认记录已被后续版本覆盖", { enabled() && fresh }) {
                confirm(
                    "仅移除本机待核对记录",
                    "服务计划版本已高于原请求条件，且最后编号不同。不能确认原请求此前是否执行过；后续提交旧条件会冲突。保留服务历史，仅结束这条本机跟踪。"
                ) {
                    // Re-reads the status and re-checks superseded before clearing, and ensure()
                    // runs just before journal.clear, so a stale ticket cannot remove the record.
                    runTask("核对后续版本", { t -> read(t, "/v1/text-control/status").let { next ->
                        val status = ServiceToolsModels.status(next)
                        check(it.superseded(status.plan))
                        ensure(t)
                        journal.clear(it)
                        status
                    } }) { next -> pending = null; state = next; renderPage() }
                }
            }
        }
        val plan = s?.plan
        // Prefilled with the current plan's messages, one per line, or empty when there is no
        // plan.
        words = field(
            content!!,
            "每行一条文字（1–20条，每条最多280字）",
            plan?.messages?.joinToString("\n") ?: "",
            multi = true
        )
        // Defaults to "30", matching the lower bound draft() accepts; inputType is switched to
        // numeric after field() creates it.
        interval = field(
            content!!,
            "间隔秒数（30–3600）",
            plan?.intervalSeconds?.toString() ?: "30"
        ).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        // Any edit clears approval unless updatingDraft is set, so changed text must be previewed
        // and confirmed again before saving.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                if (!updatingDraft) approval = null
            }
            override fun afterTextChanged(value: Editable?) = Unit
        }
        words!!.addTextChangedListener(watcher); interval!!.addTextChangedListener(watcher)
        // Inputs are editable only with a fresh state and an owner or operator role; interval
        // follows words.
        words!!.isEnabled = fresh && role in setOf("owner", "operator")
        interval!!.isEnabled = words!!.isEnabled
        // The fingerprint is taken when the dialog opens and recomputed on confirm. If the draft
        // or its context changed in between, approval is left unset and no message is shown.
        button(content!!, "预览并确认这些文字", { enabled() && fresh && role in setOf("owner", "operator") }) {
            try {
                val pair = draft(); val fingerprint = draftFingerprint(pair)
                confirm(
                    "确认计划文案",
                    "间隔 ${pair.second} 秒\n\n${pair.first.joinToString("\n\n")}\n\n仅确认并保存不会开启发送。修改后需重新确认。"
                ) {
                    if (draftFingerprint(draft()) == fingerprint) {
                        approval = fingerprint; show(FeedbackPhase.SUCCESS, "当前文字已审阅", "接下来可以明确保存。")
                    }
                }
            } catch (exception: Exception) {
                show(FeedbackPhase.ERROR, "文案无效", exception.message.orEmpty())
            }
        }
        // Re-derives the draft at click time and sends it only if it matches the approved
        // fingerprint and the loaded scene belongs to the local session. With no existing plan,
        // the expected revision is 0.
        button(content!!, "保存已确认计划", { writeAllowed() }) {
            try {
                val draft = draft(); check(approval == draftFingerprint(draft)) { "请先预览确认当前文字。" }
                val current = scene ?: error("请先选择并读取本场资料。")
                val sid = ServiceToolsModels.id(current["id"])
                check(sid == store.sessionId)
                submit(TextControlIntent.save(
                    sid,
                    ServiceToolsModels.number(current["contentRevision"], 1),
                    plan?.revision ?: 0L,
                    draft.first,
                    draft.second,
                    true
                ), retry = false)
            } catch (exception: Exception) {
                show(FeedbackPhase.ERROR, "未保存", exception.message.orEmpty())
            }
        }
        // Each command targets the plan held in state at click time, and the confirmation shows
        // that plan's id, revision and session.
        listOf("enable" to "明确开启本计划", "resume" to "核对后明确恢复", "disable" to "禁用本计划").forEach { (action, title) ->
            button(content!!, title, { writeAllowed() && state?.plan != null }) {
                val target = state?.plan ?: return@button
                confirm(
                    title,
                    "计划 ${target.id}\n版本 ${target.revision}\n场次 ${target.sessionId}\n${
                        if (action == "disable") "只请求禁用此计划。"
                        else "仅在当前场次运行、内容一致、无未知发送结果且平台已连接时，服务才会接受。测试适配器不能代表正式平台。"
                    }"
                ) {
                    submit(TextControlIntent.command(action, target), retry = false)
                }
            }
        }
        content!!.addView(label("最近尝试与原编号", 18f))
        // Up to 128 recent attempts are listed, newest position first.
        if (state?.attempts.isNullOrEmpty()) content!!.addView(label("还没有发送尝试。"))
        state?.attempts?.takeLast(128)?.asReversed()?.forEach { attempt ->
            content!!.addView(label("${attempt.label}\n${attempt.text}\n原编号：${attempt.id}", 13f))
            // Only attempts whose status is "unknown" get a read-only check, which POSTs an empty
            // JSON object to the attempt's reconcile path.
            if (attempt.status == "unknown") button(
                content!!,
                "按原编号只读核验 ${attempt.id.take(8)}",
                { enabled() && fresh && role in setOf("owner", "operator") }
            ) {
                // A receipt whose matchesOriginal check fails raises an error, so runTask reports
                // a failure instead of success; on success, the page refreshes.
                confirm("核验原尝试", "只让已配置的适配器查询原编号，不再发送文字。核验成功也不会自动恢复计划。") {
                    runTask("核验原发送结果", { t -> read(t, "/v1/text-control/attempts/${attempt.id}/reconcile", "POST", "{}")
                        .let { ServiceToolsModels.attempt(it["attempt"]).also { result ->
                            if (!result.matchesOriginal(attempt)) error("回执的原场次、平台、连接或测试模式已变化，未接受。")
                        } } }) { result ->
                        show(FeedbackPhase.SUCCESS, "原编号核验完成", result.label); refresh()
                    }
                }
            }
        }
    }
    /**
     * Trims the whole text, splits on '\n', then trims each line; for example, "  a \n b\n"
     * becomes ["a", "b"]. Blank inner lines stay as empty strings, and ServiceToolsModels.messages
     * either accepts the list or throws.
     */
    private fun draft(): Pair<List<String>, Int> {
        val messages = words!!.text.toString().trim().split('\n').map { it.trim() }
        // Validates the lines; the trimmed lines themselves form the draft.
        ServiceToolsModels.messages(messages)
        // toIntOrNull yields null for non-digits or values beyond Int range, which leads to the
        // error; 29 or 3601 fails the require with its default message.
        val seconds = interval!!.text.toString().toIntOrNull() ?: error("请输入秒数。")
        require(seconds in 30..3600)
        return messages to seconds
    }
    /**
     * Binds the draft to namespace, session, content revision, platform, plan revision, messages
     * and interval. For example, if a refresh moves the plan revision from 3 to 4, the stored
     * approval no longer matches and the save check fails.
     */
    private fun draftFingerprint(draft: Pair<List<String>, Int>): String {
        val current = scene ?: error("请先选择并读取本场资料。")
        val sid = ServiceToolsModels.id(current["id"])
        check(sid == store.sessionId)
        return ServiceToolsApproval.fingerprint(
            profile.namespace,
            sid,
            ServiceToolsModels.number(current["contentRevision"], 1),
            ServiceToolsModels.text(current["platform"], 40),
            state?.plan?.revision ?: 0L,
            draft.first,
            draft.second
        )
    }
    /**
     * The redemption screen needs only enabled(), while the ledger reads below also require a
     * fresh state and a configured ledger.
     */
    private fun creditPage() {
        button(content!!, "打开本客户卡密兑换（需 HTTPS）", { enabled() }) {
            startActivity(Intent(this@ServiceToolsActivity, CreditRedemptionActivity::class.java))
        }
        content!!.addView(label("本客户额度 · 只读", 21f))
        content!!.addView(label("这里可查看本客户的语音字符余额、预留额度和已结算记录。算力卡兑换成功后，额度会记入本账本。"))
        content!!.addView(label(creditResult, 16f))
        // Units and their labels are paired by index; the chosen unit is stored before
        // readBalance() runs.
        ServiceToolsModels.units.forEachIndexed { index, unit -> button(content!!, "读取${ServiceToolsModels.unitLabels[index]}", { enabled() && fresh && creditConfigured }) {
            creditUnit = unit; readBalance() } }
        receiptInput = field(content!!, "原操作 / 预约编号（UUID）", "")
        listOf(false to "读取原操作回执", true to "读取原预约状态").forEach { (reservation, title) ->
            button(content!!, title, { enabled() && fresh && creditConfigured }) {
                try {
                    // The id is parsed before any task starts, so malformed input is reported
                    // under the invalid-id error without a network call.
                    val id = ServiceToolsModels.id(receiptInput!!.text.toString().trim())
                    // The reservation flag selects the reservations or operations path for the
                    // same id, and the receipt is interpreted against the current tenant.
                    runTask("读取原编号", { t ->
                        read(t, "/v1/credits/${if (reservation) "reservations" else "operations"}/$id")
                            .let { raw ->
                                ServiceToolsModels.creditReceipt(raw, tenant, id, reservation)
                            }
                    }) {
                        creditResult = it; renderPage(); show(FeedbackPhase.SUCCESS, "已读取原编号", "只读查询没有发起充值、扣量或重新预约。")
                    }
                } catch (exception: Exception) {
                    show(FeedbackPhase.ERROR, "编号无效", exception.message.orEmpty())
                }
            }
        }
    }
    private fun readBalance() {
        // Captured before the task, so pressing another unit button later cannot change the unit
        // this request uses.
        val unit = creditUnit
        runTask("读取本客户额度", { t -> ServiceToolsModels.balance(read(t, "/v1/credits/balance?unit=$unit"), tenant, unit) }) {
            // The label comes from the unit returned by the server, not from the one requested.
            val label = ServiceToolsModels.unitLabels[ServiceToolsModels.units.indexOf(it.unit)]
            creditResult = "单位：$label\n累计入账：${it.granted}\n账本已结算：${it.committed}\n保留预约：${it.reserved}\n可用：${it.available}\n各单位独立查询，不是价格，也不是多单位原子快照。"
            renderPage(); show(FeedbackPhase.SUCCESS, "只读查询完成")
        }
    }
    private fun updatesPage() {
        // Gated only on busy, not enabled(), so local release verification opens even without a
        // service connection.
        button(
            content!!,
            "本机验证签名发布信息",
            { !busy }
        ) {
            startActivity(Intent(this@ServiceToolsActivity, NativeUpdateActivity::class.java))
        }
        content!!.addView(label("更新状态与兼容诊断", 21f))
        content!!.addView(label("当前客户端 0.22.0 / build 24\n仅查询自有服务发布状态。此页不下载、不安装，也不把服务诊断当作安装许可。"))
        content!!.addView(label(updateResult, 16f))
        // Requires a fresh state and updateContractVersion equal to 1 in the last loaded
        // capabilities.
        button(content!!, "诊断本机版本与协议", {
            enabled() && fresh && caps["updateContractVersion"]?.let {
                runCatching { ServiceToolsModels.number(it) == 1L }.getOrDefault(false)
            } == true
        }) {
            runTask("读取版本兼容诊断", { t ->
                ServiceToolsModels.update(read(t, "/v1/updates/diagnose", "POST", ServiceToolsJson.encode(diagnosticBody())))
            }) {
                updateResult = updateText(it); renderPage()
                show(FeedbackPhase.SUCCESS, "诊断已返回", "本机版本为客户端自报；没有下载、安装或签发安装许可。")
            }
        }
    }
    /**
     * Builds the diagnose request from the package's signing certificates. API 28+ reads
     * signingInfo's current signers, and older versions read the deprecated signatures array.
     */
    private fun diagnosticBody(): Map<String, Any?> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            packageManager.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES).signatures
        }
        // singleOrNull rejects both zero and multiple signers, so no diagnostic is posted unless
        // exactly one signer hash exists.
        val signer = signatures?.singleOrNull()?.toByteArray()?.let(ServiceToolsModels::sha)
            ?: error("本机签名身份无法确定，未提交诊断。")
        return linkedMapOf<String, Any?>(
            "platform" to "android",
            "channel" to "stable",
            "packageName" to packageName,
            "build" to 24,
            "systemVersion" to Build.VERSION.SDK_INT,
            "signerSha256" to listOf(signer),
            "protocols" to linkedMapOf(
                "playback" to 14,
                "liveCheck" to 9,
                "voiceClone" to 1,
                "audioBundle" to 2,
                "purchaseGuide" to 1
            )
        )
    }
    /**
     * When unconfigured, the reason is shown, or the state if the reason is null; otherwise
     * missing version, build and decision fall back to fixed text.
     */
    private fun updateText(diagnostic: UpdateDiagnostic) = if (!diagnostic.configured) "更新未配置：${diagnostic.reason ?: diagnostic.state}\n需要部署端提供自有公钥、应用签名身份与发布资料。"
        else "发布状态：${diagnostic.state}\n版本：${diagnostic.version ?: "无可用发布"} / build ${diagnostic.build ?: "—"}\n服务诊断：${diagnostic.decision ?: "未提交本机诊断"}\n${diagnostic.protocols.joinToString("\n")}\n没有下载或安装。"
    /**
     * Reads account and capabilities first, then the data for the page that was current when the
     * call began. A missing connection shows the configuration prompt instead of a request.
     */
    private fun refresh() {
        if (ServiceConnectionEntry.missing(profile.endpoint, profile.token)) { show(FeedbackPhase.EMPTY, "尚未配置服务连接", "请先在连接与设备保存服务地址和访问令牌"); return }
        if (!enabled()) return
        // requestedPage is fixed for this task. If the page changes before it finishes, the result is still
        // stored under the page that requested it.
        val requestedPage = page; approval = null; fresh = false; if (requestedPage == "popup") renderPage()
        runTask("读取身份与服务能力", { t ->
            val account = read(t, "/v1/account")
            val role = ServiceToolsModels.text(account["role"])
            // Any role outside owner, operator and viewer fails the whole refresh.
            require(role in setOf("owner", "operator", "viewer"))
            val tenant = ServiceToolsModels.text(account["tenantId"], 48)
            val capabilities = read(t, "/v1/capabilities")
            // Each page has its own contract key, and the read stops unless that key's value
            // parses to exactly 1.
            val contract = when (requestedPage) { "text" -> "textControlContractVersion"; "credits" -> "ledgerContractVersion"; "popup" -> "productPopupContractVersion"; else -> "updateContractVersion" }
            val version = capabilities[contract]
            check(version != null && runCatching { ServiceToolsModels.number(version) == 1L }.getOrDefault(false)) {
                "当前服务尚不支持此工具，请升级服务后再核对。"
            }
            when (requestedPage) {
                "text" -> {
                    val status = ServiceToolsModels.status(read(t, "/v1/text-control/status"))
                    val sessionId = store.sessionId
                    // The session is fetched only when a local session id is set, and the returned
                    // id must equal it exactly.
                    val selected = if (sessionId.isBlank()) null else read(t, "/v1/sessions/${ServiceToolsModels.id(sessionId)}")
                        .also { check(it["id"] == sessionId) }
                    Loaded(tenant, role, capabilities, text = status, scene = selected)
                }
                "credits" -> Loaded(
                    tenant,
                    role,
                    capabilities,
                    credits = ServiceToolsModels.creditStatus(read(t, "/v1/credits/status"))
                )
                "popup" -> Loaded(
                    tenant,
                    role,
                    capabilities,
                    popup = ProductPopupModels.status(read(t, "/v1/product-popup/status"))
                )
                else -> Loaded(
                    tenant,
                    role,
                    capabilities,
                    update = ServiceToolsModels.update(
                        read(t, "/v1/updates/status?platform=android&channel=stable")
                    )
                )
            }
        }) {
            // The shared identity fields update whatever page is showing now; the page-specific
            // data goes to requestedPage's slot.
            tenant = it.tenant; role = it.role; caps = it.caps; fresh = true
            account.text = "客户：${it.tenant}\n角色：${it.role}（服务已核对）"
            when (requestedPage) {
                "text" -> { state = it.text; scene = it.scene
                    // Re-reads the journal; if the server plan already matches the pending intent,
                    // that request has taken effect, so the record is cleared.
                    pending = journal.read()
                    if (pending?.let { old -> it.text?.plan?.takeIf(old::matches) } != null) { journal.clear(pending!!); pending = null } }
                "credits" -> { creditConfigured = it.credits
                    creditResult = if (it.credits) "账本已配置，请选择单位或读取原编号。" else "当前客户尚未配置额度账本。" }
                "popup" -> popup = it.popup
                else -> updateResult = updateText(it.update!!)
            }
            renderPage(); show(FeedbackPhase.SUCCESS, "已读取服务状态", if (role == "viewer") "当前是只读角色。" else "不会自动启用或重发任何操作。")
        }
    }
    /**
     * Writes the journal before any network call, so the request id and body survive a failure or
     * crash. A retry proceeds only if the journal still equals the intent being resent.
     */
    private fun submit(original: TextControlIntent, retry: Boolean) {
        if (!enabled()) return
        try {
            if (!retry) { journal.begin(original); pending = original }
            else check(journal.read() == original)
            approval = null
        } catch (exception: Exception) {
            show(FeedbackPhase.ERROR, "原编号未保存，未发送", exception.message.orEmpty()); return
        }
        // Records whether the network exchange started, which decides below whether a failed new
        // intent may leave the journal.
        val mutation = ServiceToolsDispatch()
        runTask("提交原编号 ${original.requestId.take(8)}", { t ->
            try {
                // Re-verify account, contract, plan and scene before sending the journaled request unchanged.
                val account = read(t, "/v1/account")
                check(account["tenantId"] == tenant && account["role"] in setOf("owner", "operator"))
                check(ServiceToolsModels.number(read(t, "/v1/capabilities")["textControlContractVersion"]) == 1L)
                val remote = ServiceToolsModels.status(read(t, "/v1/text-control/status"))
                val remotePlan = remote.plan
                // Passes if the server plan already matches the intent or its revision equals the
                // expected one; for example, no plan and expectedRevision 0 gives 0 == 0.
                val unchanged = ((remotePlan != null && original.matches(remotePlan)) ||
                    (remotePlan?.revision ?: 0L) == original.expectedRevision)
                check(unchanged) { "计划已变化，请核对原编号。" }
                // A save also needs the intent's session to be the local one with an unchanged
                // content revision. Enable or resume, if not already applied, needs the same plan
                // and session, a running scene without manual takeover, and an equal content
                // revision.
                if (original.action == "save") {
                    check(original.sessionId == store.sessionId)
                    val current = read(t, "/v1/sessions/${original.sessionId}")
                    check(current["id"] == original.sessionId &&
                        ServiceToolsModels.number(current["contentRevision"], 1) == original.contentRevision)
                } else if (original.action in setOf("enable", "resume") &&
                    !(remotePlan != null && original.matches(remotePlan))
                ) {
                    check(remotePlan != null && remotePlan.id == original.planId && remotePlan.sessionId == store.sessionId)
                    val scene = read(t, "/v1/sessions/${remotePlan.sessionId}")
                    check(scene["id"] == remotePlan.sessionId && scene["status"] == "running" &&
                        scene["manualTakeover"] != true &&
                        ServiceToolsModels.number(scene["contentRevision"], 1) == remotePlan.contentRevision)
                }
                // Parses the stored body and checks its identifying fields against the intent's
                // own, so the bytes sent agree with the journaled metadata.
                val body = BundleJson.map(JSONObject(original.body))
                check(body["requestId"] == original.requestId &&
                    ServiceToolsModels.number(body["expectedRevision"]) == original.expectedRevision
                )
                if (original.action == "save") check(
                    body["sessionId"] == original.sessionId &&
                        ServiceToolsModels.number(body["expectedContentRevision"], 1) == original.contentRevision
                ) else check(body["planId"] == original.planId)
                // ensure() runs before capture and again just before sending; the finally block
                // reports whether the network started even when json throws.
                ensure(t)
                val ticket = t.client.capture()
                val bytes = try {
                    ensure(t)
                    t.client.json(
                        original.path,
                        original.method,
                        original.body.toByteArray(Charsets.UTF_8),
                        ticket
                    )
                } finally {
                    mutation.observeMutation(ticket.networkStarted)
                }
                ensure(t)
                val response = BundleJson.map(JSONObject(BundleJson.utf8(bytes)))
                val result = ServiceToolsModels.plan(response["plan"])
                // A response plan that does not match the original intent fails, which leaves the
                // journal in place.
                check(original.matches(result)) { "返回结果不属于原请求，保留原编号。" }
                result
            } catch (exception: Exception) {
                // For an HTTP rejection, ServiceToolsRejection decides whether the journal may be
                // cleared, and an unparsable error body counts as "no". Otherwise the dispatch
                // tracker decides, and the exception is rethrown either way.
                val mayClear = (exception as? ServiceToolsHttpException)?.let {
                    runCatching {
                        ServiceToolsRejection.mayClearNewControl(
                            retry,
                            original.action,
                            it.status,
                            it.jsonResponse,
                            BundleJson.map(JSONObject(it.errorBody ?: ""))
                        )
                    }.getOrDefault(false)
                } ?: false
                if (mayClear) { ensure(t); journal.clear(original) }
                else if (mutation.mayClearNewIntent(retry)) journal.clear(original)
                throw exception
            }
        }) {
            // Success clears the journal and stores the returned plan with enabled set to false.
            // It then marks the state stale and refreshes to read the live permission.
            journal.clear(original); pending = null; state = state?.copy(enabled = false, plan = it); fresh = false
            renderPage()
            show(FeedbackPhase.SUCCESS, "原请求已获得匹配回执", "计划状态：${it.status}。请重新读取实时许可；保存回执不是平台发送成功。")
            refresh()
        }
    }

    // Fails once the foreground intent, the client or the profile namespace has changed since the task began.
    private fun ensure(t: WorkTicket) {
        if (!gate.current(t.local) || t.client !== api ||
            store.profile().namespace != profile.namespace || isFinishing
        ) error("本次身份或前台意图已失效。")
    }
    /**
     * Each request checks the ticket before capture, after capture and after the response, then
     * parses the bytes as a UTF-8 JSON object.
     */
    private fun read(t: WorkTicket, path: String, method: String = "GET", body: String? = null): Map<String, Any?> {
        ensure(t)
        val ticket = t.client.capture()
        ensure(t)
        val bytes = t.client.json(path, method, body?.toByteArray(Charsets.UTF_8), ticket)
        ensure(t)
        return BundleJson.map(JSONObject(BundleJson.utf8(bytes)))
    }
    private fun <T> runTask(
        title: String,
        work: (WorkTicket) -> T,
        success: (T) -> Unit
    ) {
        // Does nothing when enabled() is false. Otherwise the ticket pairs the current gate token
        // with the current client, and ensure() uses that pair for every later check.
        if (!enabled()) return
        val ticket = WorkTicket(gate.capture(), api!!)
        busy = true
        show(FeedbackPhase.LOADING, title)
        worker.execute {
            val result = runCatching {
                ensure(ticket); work(ticket)
            }
            // busy is cleared and buttons are updated whatever the outcome. Success or failure
            // handling runs only if the gate still accepts this ticket and the activity is not
            // finishing.
            main.post {
                busy = false
                if (gate.current(ticket.local) && !isFinishing) {
                    try {
                        result.fold(success) {
                            // After a failure, the journal is re-read so pending reflects whether
                            // submit's catch cleared it.
                            fresh = false; pending = journal.read()
                            renderPage()
                            // A server error code from the body's "error.code" is preferred over
                            // the exception message; for example, {"error":{"code":"X"}} shows
                            // "X".
                            val serverCode = (it as? ServiceToolsHttpException)?.errorBody?.let { errorBody ->
                                runCatching {
                                    JSONObject(errorBody).optJSONObject("error")?.optString("code")
                                }.getOrNull()
                            }
                            show(
                                FeedbackPhase.ERROR,
                                "未确认完成",
                                (serverCode ?: it.message ?: "请重新读取后核对。") +
                                    if (pending != null) "\n已保留原编号，不会自动重发；必要时返回导演台暂停场次。" else ""
                            )
                        }
                    } catch (exception: Exception) {
                        fresh = false
                        show(FeedbackPhase.ERROR, "本机记录未确认", exception.message ?: "请保留原编号并重新读取。")
                    }
                }
                updateButtons()
            }
        }
    }
    /**
     * The gate token is captured when the dialog opens. The action runs on confirm only if that
     * token is still current and enabled() holds, so a dialog outlasting a stop or a task does
     * nothing.
     */
    private fun confirm(title: String, message: String, action: () -> Unit) {
        if (!visible) return
        val token = gate.capture()
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                if (gate.current(token) && enabled()) action()
            }.create().also { it.show() }
    }
    override fun onResume() {
        super.onResume()
        // Skips everything when build() never ran because the legacy entry policy exited onCreate
        // early.
        if (!::feedback.isInitialized) return
        visible = true; gate.foreground(); fresh = false; approval = null
        if (page == "popup") renderPage()
        // Removing before posting keeps a single polling loop running across repeated resumes.
        main.removeCallbacks(availability); main.post(availability)
        when {
            // With no connection, refresh() is used only to show the configuration prompt.
            ServiceConnectionEntry.missing(profile.endpoint, profile.token) -> refresh()
            busy || ServiceToolsApi.busy() -> show(
                FeedbackPhase.EMPTY,
                "旧连接正在结算",
                "等待结束后请重新读取；没有自动重发。"
            )
            else -> refresh()
        }
    }
    /**
     * Clears the popup status so stale data is not shown, then invalidates the gate and cancels
     * the client so any running result is dropped.
     */
    override fun onStop() {
        visible = false; fresh = false; approval = null
        if (page == "popup") { popup = null; renderPage() }
        main.removeCallbacks(availability); gate.invalidate(); api?.cancel(); dialog?.dismiss()
        super.onStop()
    }
    /**
     * prefs may be uninitialized when onCreate exited early. shutdown() stops new tasks, and a
     * running one's posted result still faces the gate and isFinishing checks.
     */
    override fun onDestroy() { listener?.let { if (::prefs.isInitialized) prefs.unregisterOnSharedPreferenceChangeListener(it) }; worker.shutdown(); super.onDestroy() }
    /**
     * One result per refresh; only the field for the requested page is filled, and the others keep
     * their defaults.
     */
    private data class Loaded(
        val tenant: String,
        val role: String,
        val caps: Map<String, Any?>,
        val text: TextControlStatus? = null,
        val scene: Map<String, Any?>? = null,
        val credits: Boolean = false,
        val update: UpdateDiagnostic? = null,
        val popup: PopupStatus? = null
    )
    /**
     * ensure() compares client by identity with api, so a replaced client makes the ticket
     * invalid.
     */
    private data class WorkTicket(
        val local: ServiceToolsIntentGate.Ticket,
        val client: ServiceToolsApi
    )
}
