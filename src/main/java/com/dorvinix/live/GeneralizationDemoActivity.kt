/*
 * Runs a rehearsal of script generalization against a local synthetic service: it reads a script
 * page, prepares a generation request, submits it once, queries the recorded original request and
 * saves a reviewed candidate. Each user action goes through work(), which runs one job at a time
 * on a single background thread and hands results back through deliver(). deliver() posts to the
 * main thread and re-checks current() and the barrier ticket before any view changes. current()
 * binds all state to a visible, never-invalidated page whose captured connection profile still
 * matches the stored one. Submissions and confirmations are tied to per-identity journals on disk,
 * so an uncertain outcome is looked up by its original request id rather than sent again.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

internal class GeneralizationDemoActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single-thread executor runs jobs one after another, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val barrier = ConnectionIdentityLifecycle.barrier
    private lateinit var store: LocalStore
    private var prefs: SharedPreferences? = null
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Written on the worker thread by fresh() and read on the main thread, so it is volatile.
     */
    @Volatile private var client: GeneralizationDemoClient? = null
    @Volatile private var visible = false
    /**
     * Once set, this is never cleared, so onResume no longer restores visible and the activity
     * stays inert until it is recreated.
     */
    @Volatile private var invalid = false
    /**
     * Only read and written on the main thread: in work() itself, in delivered blocks and in
     * invalidate().
     */
    private var busy = false
    /**
     * Serial of the most recent job, used so that an older job's cleanup cannot clear busy for a
     * newer one.
     */
    private var workId = 0L

    private lateinit var endpoint: EditText
    private lateinit var status: TextView
    private lateinit var load: Button
    private lateinit var query: Button
    private lateinit var list: LinearLayout
    private lateinit var output: TextView
    private lateinit var save: Button
    /**
     * Pairs a barrier ticket with the profile snapshot taken with it; while it is null, current()
     * is false and fresh() throws.
     */
    private var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>? = null
    private var page: InstanceLibraryPageV2? = null
    private var account: CreditInstanceAccount? = null
    private var original: DemoGeneralizationOriginal? = null
    /**
     * Holds the first variant of a query whose status was ready; saving needs both this and
     * original.
     */
    private var candidate: String? = null
    private var dialog: AlertDialog? = null

    /**
     * Truncates, for example 22 dp at density 2.75 gives 60.5, which becomes 60 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun current(): Boolean {
        if (!visible || invalid) return false
        val active = capture ?: return false
        // A stale ticket fails even when the stored profile still matches.
        if (!barrier.current(active.ticket)) return false
        val profile = store.profile()
        // A changed endpoint or token in the store fails the check even while the ticket is still
        // current.
        return profile.endpoint == active.value.endpoint && profile.token == active.value.token
    }

    /**
     * The digest mixes a fixed label, the endpoint hash, the tenant and the instance, so each
     * identity gets its own directory under filesDir; passing ::current lets the journals apply
     * the same liveness check.
     */
    private fun journals(client: GeneralizationDemoClient, account: CreditInstanceAccount): DemoGeneralizationJournals {
        val digest = GeneralizationDemoModels.digest(
            listOf("kirin-generalization-journal-1", client.endpointHash, account.tenantId, account.tenantInstanceId),
        )
        return DemoGeneralizationJournals(
            File(File(filesDir, "kirin_synthetic_generalization"), digest),
            ::current,
        )
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Closes at once without building the UI.
        finish()
    }

    private fun onPreferenceChanged(key: String?) {
        // Any other key, including a null key, leaves the state alone.
        if (key in setOf("endpoint", "tokenCipher", "session")) invalidate()
    }

    private fun buildUi() {
        val accent = Color.rgb(221, 177, 103)
        val foreground = Color.rgb(245, 240, 230)
        val muted = Color.rgb(188, 182, 172)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
            addView(label("讲稿泛化 · 本机演练", 24f, foreground))
            addView(label("仅连接本机合成测试服务，不使用已保存的访问令牌。生成和另存都需逐次审核；结果未知时只查询原编号。", 14f, muted))
            endpoint = EditText(this@GeneralizationDemoActivity).apply {
                setText("http://10.0.2.2:8787")
                setTextColor(foreground)
                setHintTextColor(muted)
                setSingleLine(true)
                // Disabling save keeps the typed endpoint from being restored from instance state.
                isSaveEnabled = false
            }
            addView(endpoint)
            status = label("请读取合成资料，或查询保留的原编号。", 14f, accent)
            addView(status)
            load = button(accent, "读取合成话术") { loadScripts() }
            addView(load)
            query = button(accent, "查询本机原编号") { queryOriginal() }
            addView(query)
            list = LinearLayout(this@GeneralizationDemoActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(list)
            output = label("", 15f, foreground)
            addView(output)
            save = button(accent, "审核候选并另存") { reviewConfirmation() }
            addView(save)
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(root)
            // Pads the scroll view by the system bars and display cutout, using typed insets on
            // API 30 and later and the older fields below that; the insets are returned
            // unconsumed.
            setOnApplyWindowInsetsListener { view, received ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val bars = received.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                    )
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        received.systemWindowInsetLeft,
                        received.systemWindowInsetTop,
                        received.systemWindowInsetRight,
                        received.systemWindowInsetBottom,
                    )
                }
                received
            }
        }
        setContentView(scroll)
        // Forces a first inset pass, so the listener runs before any later change.
        scroll.requestApplyInsets()
        // Sets the initial enabled state of the buttons.
        controls()
    }

    private fun label(text: String, size: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(0, dp(8), 0, dp(8))
        setTextIsSelectable(true)
    }

    private fun button(background: Int, text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        val gray = Color.rgb(55, 56, 59)
        val states = StateListDrawable()
        // StateListDrawable uses the first entry that matches, so the disabled entry must come
        // before the empty set, which matches every state; the ColorStateList below relies on the
        // same order.
        states.addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(gray))
        states.addState(intArrayOf(), ColorDrawable(background))
        this.background = states
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(Color.rgb(196, 191, 182), Color.BLACK),
        ))
        minimumHeight = dp(54)
        setOnClickListener { action() }
    }

    private fun show(message: String) {
        // Guards calls made before the UI has been built.
        if (this::status.isInitialized) status.text = message
    }

    private fun controls() {
        // Nothing to update until the views exist.
        if (!this::load.isInitialized) return
        val ready = current() && !busy
        load.isEnabled = ready
        query.isEnabled = ready
        save.isEnabled = ready && candidate != null && original != null
        // Once an account is set, the endpoint is locked, so later work cannot target a different
        // service.
        endpoint.isEnabled = ready && account == null
    }

    /**
     * Cancels the client and closes the page proof before dropping the references, and resets busy
     * so that nothing pending can re-enable controls; the delivered blocks of any running job see
     * current() as false and are skipped.
     */
    private fun invalidate() {
        invalid = true
        visible = false
        client?.cancel()
        client = null
        page?.proof?.close()
        page = null
        account = null
        original = null
        candidate = null
        busy = false
        dialog?.dismiss()
        dialog = null
        if (this::list.isInitialized) list.removeAllViews()
        if (this::output.isInitialized) output.text = ""
        show("页面或身份已变化；请重新打开并查询原编号。 ")
        controls()
    }

    /**
     * Cancels any previous client and binds the new one to the current capture ticket; with no
     * capture, checkNotNull throws inside the job and the generic failure message is shown.
     */
    private fun fresh(value: String): GeneralizationDemoClient {
        client?.cancel()
        val active = checkNotNull(capture).ticket
        return GeneralizationDemoClient(value, ::current, barrier, active).also { client = it }
    }

    private fun deliver(action: () -> Unit) {
        // current() is checked twice: once when the post runs and again inside barrier.deliver, so
        // a change in between still drops the action.
        main.post { if (current()) barrier.deliver(checkNotNull(capture).ticket) { if (current()) action() } }
    }

    private fun work(message: String, job: () -> Unit) {
        // A click while busy or stale is ignored without a message.
        if (!current() || busy) return
        busy = true
        val serial = ++workId
        show(message)
        controls()
        worker.execute {
            try {
                job()
            } catch (exception: Exception) {
                // Every failure shows the same message, which tells the user to query the original
                // id instead of resending; it is posted before the finally block, so it appears
                // first.
                deliver { show("操作未确认。若已有原编号，请只查询，不要重发。") }
            } finally {
                // prepare() and reviewConfirmation() clear busy early, which lets a new job start.
                // For example, job 3 opens a dialog, the user confirms and submit takes serial 4;
                // job 3's cleanup then sees 3 != 4 and leaves busy set.
                deliver { if (serial == workId) { busy = false; controls() } }
            }
        }
    }

    private fun loadScripts() {
        // The endpoint is read on the main thread before the job is handed to the worker.
        val typed = endpoint.text.toString().trim()
        work("正在读取合成资料…") {
            val live = fresh(typed)
            val identity = live.account()
            // Only the owner and operator roles may continue.
            creditRequire(identity.role in setOf("owner", "operator"), "generalization_demo_forbidden")
            val scripts = live.scripts(identity)
            val scope = try {
                live.status(identity)
            } catch (exception: Exception) {
                // Closes the freshly loaded page's proof before rethrowing, so it is not left
                // open.
                scripts.proof.close(); throw exception
            }
            // The page is dropped if the identity changed while the requests were running.
            if (!current()) { scripts.proof.close(); throw CreditIssue("generalization_demo_identity_changed") }
            deliver {
                // The previous page's proof is closed before it is replaced.
                page?.proof?.close(); page = scripts; account = identity
                list.removeAllViews(); output.text = ""
                candidate = null; original = null
                // Only Script items from this first page become buttons.
                val items = scripts.items.filterIsInstance<InstanceLibraryItem.Script>()
                items.forEach { item ->
                    list.addView(Button(this).apply {
                        text = "审核原稿：${HumanReviewFormatting.literal(item.title)}"
                        isAllCaps = false
                        // Each button keeps the client, identity, page and scope from this load.
                        setOnClickListener { prepare(live, identity, scripts, scope, item) }
                    })
                }
                show(if (items.isEmpty()) "当前合成资料页没有话术。" else "请选择原稿；当前只展示第一页。")
            }
        }
    }

    private fun prepare(
        client: GeneralizationDemoClient,
        account: CreditInstanceAccount,
        page: InstanceLibraryPageV2,
        scope: String,
        item: InstanceLibraryItem.Script,
    ) {
        work("正在核对原稿…") {
            // Fetches the account again and requires it to equal the one the page was loaded for.
            creditRequire(client.account() == account, "generalization_demo_identity_changed")
            val request = mapOf(
                "requestId" to UUID.randomUUID().toString(),
                "expectedScope" to scope,
                "scriptId" to item.id,
                "scriptRevision" to item.revision,
                "style" to "自然口语",
                "forbiddenWords" to emptyList<String>(),
                "variantCount" to 1,
            )
            val prepared = page.proof.withValue { proof ->
                client.prepare(account, request, proof, item)
            }
            creditRequire(current(), "generalization_demo_identity_changed")
            val preview = HumanReviewFormatting.format(prepared.preview)
            deliver {
                // busy is cleared before the dialog opens so the accepted submit can start its own
                // job.
                busy = false; controls()
                review("核对原稿与生成设置", preview) {
                    submit(client, account, prepared)
                }
            }
        }
    }

    /**
     * The confirm button stays disabled until the text has been scrolled to the end, and only
     * while current() holds.
     */
    private fun review(title: String, text: String, accept: () -> Unit) {
        if (!current()) return
        val content = TextView(this).apply {
            this.text = text; textSize = 15f
            setPadding(dp(16), dp(16), dp(16), dp(16))
            setTextIsSelectable(true)
        }
        val scroll = ScrollView(this).apply { addView(content) }
        val value = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scroll)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认", null).create().also { dialog = it }
        value.setOnShowListener {
            val positive = value.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.isEnabled = false
            scroll.setOnScrollChangeListener { _, _, _, _, _ ->
                positive.isEnabled = !scroll.canScrollVertically(1) && current()
            }
            // Runs after layout, so text short enough to need no scrolling enables the button at
            // once.
            scroll.post { positive.isEnabled = !scroll.canScrollVertically(1) && current() }
            positive.setOnClickListener {
                // current() is checked again at click time, since the dialog can outlive a change.
                if (current()) { value.dismiss(); dialog = null; accept() }
            }
        }
        value.show()
    }

    private fun submit(
        client: GeneralizationDemoClient,
        account: CreditInstanceAccount,
        prepared: DemoGeneralizationPrepared,
    ) {
        work("正在保存原编号并提交一次…") {
            creditRequire(client.account() == account, "generalization_demo_identity_changed")
            val submitted = client.submitOnce(
                account,
                prepared,
                journals(client, account).forNew(prepared.original),
            )
            deliver {
                // original is set only after a successful submit; candidate stays null, so saving
                // waits for a query that returns ready.
                original = prepared.original
                show("已提交，请手动查询原编号；不会自动重发。状态：${submitted.status}")
            }
        }
    }

    private fun queryOriginal() {
        val typed = endpoint.text.toString().trim()
        work("正在核对原编号…") {
            val live = fresh(typed)
            val identity = live.account()
            val all = journals(live, identity).all()
            // Every journal entry must match the live endpoint hash, tenant and instance, or the
            // whole query fails; an empty journal passes.
            creditRequire(all.all { (value, _) ->
                value.endpointHash == live.endpointHash && value.tenantId == identity.tenantId &&
                    value.instanceId == identity.tenantInstanceId
            }, "generalization_demo_identity_changed")
            deliver {
                // Setting account locks the endpoint, and busy is cleared so that querySelected
                // can start its own job.
                account = identity; busy = false; controls()
                if (all.isEmpty()) { show("当前没有本机原编号。"); return@deliver }
                // A single entry is queried directly; with two or more, the user picks one from a
                // list.
                if (all.size == 1) {
                    querySelected(live, identity, all.single().first)
                    return@deliver
                }
                val labels = all.map { "原编号 ${it.first.requestId}" }.toTypedArray()
                dialog = AlertDialog.Builder(this)
                    .setTitle("选择要查询的原编号")
                    .setItems(labels) { _, index ->
                        querySelected(live, identity, all[index].first)
                    }
                    .setNegativeButton("取消", null).show()
            }
        }
    }

    private fun querySelected(
        client: GeneralizationDemoClient,
        account: CreditInstanceAccount,
        selected: DemoGeneralizationOriginal,
    ) {
        work("正在查询所选原编号…") {
            creditRequire(client.account() == account, "generalization_demo_identity_changed")
            val journal = journals(client, account).forOriginal(selected)
            val result = client.query(account, selected)
            // For a confirmed result, the hash stored in the local journal must equal the
            // server's.
            if (result.status == "confirmed") {
                creditRequire(
                    journal.confirmationHash(selected) == result.confirmationHash,
                    "generalization_demo_confirmation_changed",
                )
            }
            deliver {
                this.account = account; original = selected
                // The output shows the first variant whatever the status, but it becomes the
                // candidate only when the status is ready.
                candidate = result.variants.firstOrNull().takeIf { result.status == "ready" }
                output.text = result.variants.firstOrNull()?.let(HumanReviewFormatting::literal).orEmpty()
                show("原编号：${selected.requestId}\n状态：${result.status}；不会自动重发。")
            }
        }
    }

    private fun reviewConfirmation() {
        // Returns silently unless a client, account, original and candidate are all set.
        val live = client ?: return
        val identity = account ?: return
        val originalValue = original ?: return
        val variant = candidate ?: return
        work("正在准备另存审核…") {
            creditRequire(live.account() == identity, "generalization_demo_identity_changed")
            val confirmation = live.confirmation(identity, originalValue, "演练泛化候选", variant)
            val preview = HumanReviewFormatting.format(confirmation.preview)
            deliver {
                busy = false; controls()
                review("核对候选与另存内容", preview) {
                    confirm(live, identity, originalValue, confirmation)
                }
            }
        }
    }

    private fun confirm(
        client: GeneralizationDemoClient,
        account: CreditInstanceAccount,
        original: DemoGeneralizationOriginal,
        confirmation: DemoGeneralizationConfirmation,
    ) {
        work("正在保存确认原编号…") {
            creditRequire(client.account() == account, "generalization_demo_identity_changed")
            val result = client.confirmOnce(
                account,
                original,
                confirmation,
                journals(client, account).forOriginal(original),
            )
            // The server must report confirmed with the same hash as the confirmation the user
            // reviewed; anything else falls through to the generic failure message.
            creditRequire(
                result.status == "confirmed" && result.confirmationHash == confirmation.hash,
                "generalization_demo_confirmation_changed",
            )
            deliver {
                // Clearing candidate disables saving, so the same variant is not saved twice.
                candidate = null
                show("另存状态：${result.status}。请按原编号核对，不自动重发。")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // visible returns only if the activity was never invalidated.
        if (!invalid) visible = true
        controls()
    }
    /**
     * Invalidating before super.onPause() cancels work as soon as the page leaves the foreground.
     */
    override fun onPause() { invalidate(); super.onPause() }
    override fun onDestroy() {
        invalidate()
        listener?.let { prefs?.unregisterOnSharedPreferenceChangeListener(it) }
        // shutdownNow stops queued jobs and interrupts the running one.
        worker.shutdownNow()
        super.onDestroy()
    }
}
