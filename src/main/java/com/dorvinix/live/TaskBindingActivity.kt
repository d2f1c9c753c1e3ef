/*
 * Lets a customer's owner or operator either create a planning slot's profile or link an existing
 * paused or not-yet-started rehearsal session to a slot, over the connection captured when the
 * page opened. Reads and writes run one at a time on a single worker thread, and their results
 * reach the UI only through deliver, which drops them once the captured connection is no longer
 * current. Every write goes confirm, then submit, then work. Its original is written to a journal
 * before the single send and removed only after the receipt validates. While an unconfirmed
 * original remains, writes stay disabled and only a read-only query is offered. The busy flag and
 * the serial counter are shared by work, confirm and the selection handlers, and they decide which
 * delayed callbacks still apply.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

class TaskBindingActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Shared process-wide barrier. The ticket in capture is checked against it before any delivery
     * or journal write.
     */
    private val barrier = ConnectionIdentityLifecycle.barrier
    private lateinit var store: LocalStore
    private lateinit var prefs: SharedPreferences
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    /**
     * Set from the worker thread in refresh and cancelled from the main thread in invalidate, so
     * both need cross-thread visibility.
     */
    @Volatile private var reader: InstanceContentApi? = null
    @Volatile private var api: PopupAutomaticApi? = null
    private var journal: TaskBindingJournal? = null
    private var account: CreditInstanceAccount? = null
    private var spaces: List<TaskSpace> = emptyList()
    private val candidates = mutableListOf<TaskCandidate>()
    private var page: TaskCandidatePage? = null
    /**
     * Original that was journaled but never confirmed. While non-null, save and bind stay disabled
     * and query is enabled.
     */
    private var pending: TaskBindingOriginal? = null
    private var selected: TaskCandidate? = null
    private var selectedSpace: TaskSpace? = null
    private var busy = false
    @Volatile private var visible = false
    @Volatile private var invalid = false
    /**
     * Bumped by each new job, each selection click and each invalidation. A stale job finish or
     * confirm dialog compares its saved copy and does nothing if it differs.
     */
    private var serial = 0L
    private var dialog: AlertDialog? = null
    private lateinit var state: TextView
    private lateinit var sceneList: LinearLayout
    private lateinit var spaceList: LinearLayout
    private lateinit var alias: EditText
    private lateinit var load: Button
    private lateinit var more: Button
    private lateinit var save: Button
    private lateinit var bind: Button
    private lateinit var query: Button

    /**
     * Truncates toward zero, so at density 2.0 dp(20) is 40 px and at 1.5 dp(3) is 4 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    // True only while the page is shown and the stored connection still matches the captured one.
    private fun current() = visible && !invalid && ::capture.isInitialized && barrier.current(capture.ticket) && store.profile().let { it.endpoint == capture.value.endpoint && it.token == capture.value.token }
    /**
     * Takes the quoted literal form of untrusted text and strips one surrounding pair of double
     * quotes for display.
     */
    private fun literal(value: String) = HumanReviewFormatting.literal(value).removeSurrounding("\"")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The connection is captured once here, and every later current() check compares the live
        // profile against this capture.
        store = LocalStore(this); capture = store.captureConnection(); prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // A change to any connection-related key invalidates the page on the UI thread, even
        // mid-request.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key in setOf("endpoint", "tokenCipher", "session")) runOnUiThread { invalidate() } }.also(prefs::registerOnSharedPreferenceChangeListener)
        build()
    }

    private fun build() {
        val view = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(20), dp(20), dp(28)); setBackgroundColor(Color.rgb(20, 21, 24)) }
        view.addView(label("关联已有演练场次", 24f))
        view.addView(label("只读取当前客户的待开始或已暂停演练。关联不新建场次、不连接平台，也不会开始播放。没有可选场次时请通过受支持的管理方式准备。"))
        load = button(view, "读取当前客户与可关联场次") { refresh() }
        state = label("尚未读取。", 15f)
        view.addView(state)
        view.addView(label("选择演练场次", 18f))
        sceneList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        view.addView(sceneList)
        more = button(view, "读取下一页场次") { next() }
        view.addView(label("选择未关联规划位", 18f))
        spaceList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        view.addView(spaceList)
        alias = EditText(this).apply { hint = "规划位名称（最多 80 字）"; setTextColor(Color.WHITE); setHintTextColor(Color.LTGRAY); filters = arrayOf(InputFilter.LengthFilter(80)); isSaveEnabled = false }
        view.addView(alias)
        save = button(view, "核对并建立规划位") { save() }
        bind = button(view, "核对并关联所选演练") { bind() }
        query = button(view, "查询本机原编号") { query() }
        button(view, "返回商品轮播") { startActivity(Intent(this, PopupAutomaticActivity::class.java)); finish() }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(view) })
        render()
    }

    private fun label(value: String, sp: Float = 14f) = TextView(this).apply { text = value; textSize = sp; setTextColor(Color.rgb(245, 240, 230)); setPadding(0, dp(8), 0, dp(8)); isSaveEnabled = false }
    private fun button(parent: LinearLayout, value: String, action: () -> Unit) = Button(this).apply { text = value; isAllCaps = false; minimumHeight = dp(48); setOnClickListener { action() } }.also(parent::addView)

    /**
     * Resets all customer data and selections. The lateinit guards let it run before build has
     * created the views.
     */
    private fun clear() {
        account = null; journal = null; pending = null; spaces = emptyList(); candidates.clear(); page = null; selected = null; selectedSpace = null
        if (::alias.isInitialized) alias.text.clear()
        if (::sceneList.isInitialized) sceneList.removeAllViews(); if (::spaceList.isInitialized) spaceList.removeAllViews()
    }

    /**
     * Sets invalid permanently for this instance, so current() never returns true again and only
     * the return button stays usable. In-flight clients are cancelled and their later deliveries
     * are dropped. The journal on disk is untouched.
     */
    private fun invalidate() { invalid = true; visible = false; serial++; reader?.cancel(); reader = null; api?.cancel(); api = null; dialog?.dismiss(); dialog = null; clear(); busy = false; if (::state.isInitialized) state.text = "页面或客户连接已变化，旧内容已隐藏；原编号保留。"; render() }

    /**
     * before runs only when action was rejected. Both run on the main thread.
     */
    private fun deliver(before: () -> Unit = {}, action: () -> Unit) = main.post {
        var accepted = false
        // current() is checked again inside the barrier callback because the ticket may have
        // changed between the two checks.
        if (current()) barrier.deliver(capture.ticket) { if (current()) { accepted = true; action() } }
        if (!accepted) before()
    }

    /**
     * Silently ignored while another job runs or the page is not current, which limits the worker
     * to one outstanding job.
     */
    private fun work(message: String, job: () -> Unit) {
        if (!current() || busy) return
        busy = true; serial++
        val token = serial
        state.text = message; render()
        worker.execute {
            // finish leaves busy unchanged if serial moved on. invalidate already cleared busy in
            // that case.
            val finish = { if (token == serial) { busy = false; render() } }
            // Any failure, including a failed identity check, reloads pending from the journal and
            // keeps the old value if the read fails. A send that was journaled but not confirmed
            // therefore locks the page into query-only mode instead of retrying.
            try { job() } catch (_: Exception) { deliver { pending = runCatching { journal?.read() ?: pending }.getOrDefault(pending); state.text = "结果未确认，请核对当前客户和原编号；不会自动重发。" } } finally { deliver(action = finish) }
        }
    }

    private fun refresh() {
        if (!current() || busy) return
        clear()
        work("正在读取当前客户的演练与规划位…") {
            // Builds fresh clients for the captured endpoint and token. Passing ::current lets
            // them stop once the page goes stale.
            val reader = InstanceContentApi(capture.value.endpoint, capture.value.token, ::current)
            val writer = PopupAutomaticApi(capture.value.endpoint, capture.value.token, ::current, barrier, capture.ticket)
            this.reader?.cancel(); this.api?.cancel(); this.reader = reader; this.api = writer
            // The journal is scoped to the endpoint and the account snapshot, so an original
            // retained for a different customer is not shown here.
            val snapshot = reader.account(); val roster = writer.spaces(snapshot); val first = writer.candidates(snapshot); val retained = getSharedPreferences("kirin_task_binding_originals", MODE_PRIVATE); val nextJournal = TaskBindingJournal(retained, capture.value.endpoint, snapshot); val nextPending = nextJournal.read()
            // Reading the account a second time detects a customer switch that happened while
            // spaces and candidates were loading. A mismatch throws into work's failure path.
            creditRequire(reader.account() == snapshot && current(), "task_binding_identity_changed")
            deliver { account = snapshot; spaces = roster; page = first; candidates += first.items; journal = nextJournal; pending = nextPending; state.text = "当前客户：${literal(snapshot.tenantName)} · ${snapshot.role}；请选择演练与规划位。"; render() }
        }
    }

    private fun next() {
        // Stops quietly when nothing is loaded yet or the last page had no next offset.
        val writer = api ?: return; val reader = reader ?: return; val snapshot = account ?: return; val cursor = page ?: return; val offset = cursor.nextOffset ?: return
        work("正在读取下一页演练…") {
            creditRequire(reader.account() == snapshot, "task_binding_identity_changed")
            val next = writer.candidates(snapshot, offset, cursor.snapshot)
            // Every page must come from the same server snapshot as the first, or the merged list
            // could mix versions.
            creditRequire(next.snapshot == cursor.snapshot && reader.account() == snapshot && current(), "task_candidates_changed")
            deliver {
                val ids = candidates.map(TaskCandidate::sessionId).toSet()
                // The merged list is capped at 1000 entries. For example, 990 loaded plus 20 new
                // gives 1010, and a repeated sessionId also triggers this. Either case discards
                // everything instead of showing a partial list.
                if (candidates.size + next.items.size <= 1000 && next.items.none { it.sessionId in ids }) { candidates += next.items; page = next; state.text = "已读取 ${candidates.size} 个可关联演练。"; render() }
                else { clear(); state.text = "场次列表已变化，请重新读取。"; render() }
            }
        }
    }

    private fun render() {
        if (!::load.isInitialized) return
        // Only the owner and operator roles may write. Any other role, or a missing account, can
        // still read and query.
        val idle = current() && !busy; val owner = account?.role in setOf("owner", "operator"); val chosen = selected; val place = selectedSpace
        load.isEnabled = idle; more.isEnabled = idle && page?.nextOffset != null; query.isEnabled = idle && pending != null
        // Creating a profile needs an empty, unbound slot.
        save.isEnabled = idle && owner && pending == null && chosen != null && place != null && place.profile == null && place.binding == null
        // Binding needs a slot whose existing profile platform equals the chosen session's
        // platform. A null profile never matches.
        bind.isEnabled = idle && owner && pending == null && chosen != null && place?.profile?.platform == chosen.platform && place.binding == null
        alias.isEnabled = idle && place?.profile == null
        sceneList.removeAllViews()
        if (account != null && candidates.isEmpty()) sceneList.addView(TextView(this).apply { text = "没有可关联演练；这里不会新建场次。"; setTextColor(Color.LTGRAY) })
        // Choosing a session clears the slot choice, because the visible slots depend on the
        // session's platform. The serial bump cancels any open confirmation.
        candidates.forEach { candidate ->
            Button(this).apply { text = "${if (selected == candidate) "✓ " else ""}${literal(candidate.title)} · ${Catalog.platform(candidate.platform)} · ${if (candidate.status == "ready") "待开始" else "已暂停"}"; isAllCaps = false; isEnabled = idle; setOnClickListener { selected = candidate; selectedSpace = null; serial++; render() } }.also(sceneList::addView)
        }
        spaceList.removeAllViews()
        val candidatePlatform = selected?.platform
        // Bound slots are hidden. Slots with a profile appear only when its platform matches the
        // selected session. With no session selected, only empty slots remain.
        spaces.filter { it.binding == null && (it.profile == null || it.profile.platform == candidatePlatform) }.forEach { space ->
            Button(this).apply { text = "${if (selectedSpace?.position == space.position) "✓ " else ""}规划位 ${space.position} · ${literal(space.profile?.alias ?: "空")}"; isAllCaps = false; isEnabled = idle; setOnClickListener { selectedSpace = space; serial++; render() } }.also(spaceList::addView)
        }
        // Runs last, so a pending original's notice replaces any earlier status text.
        pending?.let { state.text = "存在待核对原编号：${it.id}（${if (it.kind == "save") "规划位" else "关联"}）。只允许查询，不重发。" }
    }

    private fun confirm(title: String, message: String, action: () -> Unit) {
        if (!current() || busy) return
        val token = serial
        dialog?.dismiss()
        // The confirmation is honored only if nothing started, changed selection or invalidated
        // the page since the dialog opened. Otherwise the click is ignored.
        dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton("明确确认") { _, _ -> if (current() && !busy && token == serial) action() }.show()
    }

    private fun save() {
        val snapshot = account ?: return; val chosen = selected ?: return; val place = selectedSpace ?: return
        if (place.profile != null || place.binding != null) return
        val name = LibraryCreatePreview.trim(alias.text.toString())
        // Rejects control characters below space, DEL, and names failing the Unicode check. The
        // 80-character limit is checked again after trimming, even though the input filter also
        // caps it.
        if (name.isEmpty() || name.length > 80 || name.any { it < ' ' || it == '\u007f' } || !ServiceToolsModels.validUnicode(name)) { state.text = "请输入有效规划位名称。"; return }
        confirm("核对规划位", "客户：${literal(snapshot.tenantName)}\n规划位：${place.position}\n名称：${literal(name)}\n平台：${Catalog.platform(chosen.platform)}\n仅创建规划资料，不关联账号、不开始播放。") {
            // expectedRevision carries the slot revision seen at read time for the server to
            // compare.
            submit(TaskBindingOriginal.create("save", place.position, linkedMapOf("expectedRevision" to place.revision, "alias" to name, "platform" to chosen.platform, "acknowledgeUnverified" to true)))
        }
    }

    private fun bind() {
        val snapshot = account ?: return; val chosen = selected ?: return; val place = selectedSpace ?: return
        if (place.profile?.platform != chosen.platform || place.binding != null) return
        confirm("核对已有演练", "客户：${literal(snapshot.tenantName)}\n规划位：${place.position} · ${literal(place.profile!!.alias)}\n讲稿：${literal(chosen.title)}\n内容版本：${chosen.revision}\n这只是关联已有本地演练，不连接平台，也不开始播放。") {
            // A null expectedBindingEpoch states that the slot is expected to have no binding yet.
            submit(TaskBindingOriginal.create("bind", place.position, linkedMapOf("expectedRevision" to place.revision, "expectedBindingEpoch" to null, "sessionId" to chosen.sessionId, "expectedContentRevision" to chosen.revision, "acknowledgeUnverified" to true)))
        }
    }

    private fun submit(original: TaskBindingOriginal) {
        val snapshot = account ?: return; val retained = journal ?: return; val writer = api ?: return; val reader = reader ?: return
        work("正在保存原编号并发送一次…") {
            creditRequire(reader.account() == snapshot && current(), "task_binding_identity_changed")
            // The original is persisted under the barrier before anything is sent. A crash or
            // error after this point leaves it pending for query.
            barrier.emit(capture.ticket) { creditRequire(current(), "task_binding_identity_changed"); retained.begin(original) }
            // Sent once only. validate rejects a receipt that does not correspond to this
            // original.
            val receipt = writer.taskMutation(snapshot, original); TaskBindingReceipt.validate(original, receipt)
            creditRequire(reader.account() == snapshot && current(), "task_binding_identity_changed")
            // The journal entry is cleared only after the receipt validates and the identity still
            // holds. Otherwise it stays for query.
            barrier.emit(capture.ticket) { creditRequire(current(), "task_binding_identity_changed"); retained.clear(original) }
            // Spaces are emptied because their revisions are now stale, so a fresh read is needed
            // before another write.
            deliver { pending = null; state.text = "操作已确认。请重新读取，然后继续关联或返回商品轮播。"; spaces = emptyList(); selected = null; selectedSpace = null; render() }
        }
    }

    /**
     * Looks up the recorded result of the pending original without resending it. A validated
     * receipt clears it from the journal.
     */
    private fun query() {
        val snapshot = account ?: return; val retained = journal ?: return; val original = pending ?: return; val writer = api ?: return; val reader = reader ?: return
        confirm("只读核对原编号", "客户：${literal(snapshot.tenantName)}\n原编号：${original.id}\n只查询服务记录，不重新发送。") {
            work("正在查询原编号…") {
                creditRequire(reader.account() == snapshot && current(), "task_binding_identity_changed")
                val receipt = writer.taskOperation(snapshot, original); TaskBindingReceipt.validate(original, receipt)
                creditRequire(reader.account() == snapshot && current(), "task_binding_identity_changed")
                barrier.emit(capture.ticket) { creditRequire(current(), "task_binding_identity_changed"); retained.clear(original) }
                deliver { pending = null; state.text = "原编号已确认。请重新读取当前数据。"; spaces = emptyList(); selected = null; selectedSpace = null; render() }
            }
        }
    }

    /**
     * A page that was invalidated is never shown again, even when it comes back to the foreground.
     */
    override fun onResume() { super.onResume(); if (!invalid) visible = true; render() }
    /**
     * Pausing invalidates the page, so coming back requires a new instance and a fresh read.
     */
    override fun onPause() { invalidate(); super.onPause() }
    /**
     * shutdownNow interrupts any running job. Its final deliver would be dropped anyway because
     * invalid is set.
     */
    override fun onDestroy() { invalidate(); listener?.let(prefs::unregisterOnSharedPreferenceChangeListener); worker.shutdownNow(); super.onDestroy() }
}
