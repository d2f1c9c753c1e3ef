/*
 * Runs a screen where an owner or operator picks one of the current customer's bound task sessions
 * and up to 20 products, then saves, enables, disables, runs once or starts automatic rotation of
 * a popup plan, each only after a confirmation dialog. Network calls run one at a time on a single
 * worker thread through work. Their results return to the main thread through deliver, which drops
 * them unless current() still holds for the captured connection. Every send is written to a
 * pending journal first and cleared only on a confirmed result, and the entries left over are
 * listed for read-only queries. Pausing, destroying or a change to the stored connection runs
 * invalidate, after which this instance stays inert.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.Executors

class PopupAutomaticActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so refresh, paging, submit and query jobs never overlap. shutdownNow in
     * onDestroy interrupts whatever job is running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Shared barrier: capture.ticket is checked against it in current() and is used to gate
     * deliveries and journal writes.
     */
    private val barrier = ConnectionIdentityLifecycle.barrier
    /**
     * Bundles everything refresh reads on the worker, so the main thread installs it in one step,
     * or only closes page.proof if the delivery goes stale.
     */
    private data class Loaded(
        val account: CreditInstanceAccount,
        val spaces: List<TaskSpace>,
        val page: InstanceLibraryPageV2,
        val popup: PopupStatus,
        val automatic: PopupAutomaticStatus,
        val journal: PopupPendingJournal,
        val pending: List<PopupOriginal>
    )

    private lateinit var store: LocalStore
    /**
     * Connection snapshot taken in onCreate. Its endpoint and token must keep matching the store's
     * profile for current() to hold.
     */
    private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    private lateinit var prefs: SharedPreferences
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * visible and invalid are read from the worker through current(), hence volatile. invalid is
     * only ever set to true, so once invalidate runs, onResume no longer restores visible.
     */
    @Volatile private var visible = false
    @Volatile private var invalid = false
    /**
     * Assigned on the worker in refresh, and read or cancelled on the main thread.
     */
    @Volatile private var reader: InstanceContentApi? = null
    @Volatile private var api: PopupAutomaticApi? = null
    /**
     * busy blocks new jobs and dialogs while work runs. serial is a generation counter bumped by
     * each job, scene choice, pending query and invalidate, so stale finishes and stale dialog
     * confirmations are ignored.
     */
    private var busy = false
    private var serial = 0L
    private var account: CreditInstanceAccount? = null
    private var journal: PopupPendingJournal? = null
    /**
     * Originals the journal still holds. While this list is non-empty canSend is false, so only
     * disable and read-only queries stay available.
     */
    private var pending = emptyList<PopupOriginal>()
    private var page: InstanceLibraryPageV2? = null
    private var scenes = emptyList<TaskSpace>()
    private val products = mutableListOf<InstanceLibraryItem.Product>()
    /**
     * Product ids kept in check order. The checkbox listener caps them at 20, and they are cleared
     * whenever the scene changes.
     */
    private val picked = linkedMapOf<String, InstanceLibraryItem.Product>()
    private var selected: TaskSpace? = null
    private var popup: PopupStatus? = null
    private var automatic: PopupAutomaticStatus? = null
    private var dialog: AlertDialog? = null
    private lateinit var load: Button
    private lateinit var more: Button
    private lateinit var save: Button
    private lateinit var enable: Button
    private lateinit var disable: Button
    private lateinit var manual: Button
    private lateinit var start: Button
    private lateinit var sceneList: LinearLayout
    private lateinit var productList: LinearLayout
    private lateinit var order: Spinner
    private lateinit var interval: EditText
    private lateinit var state: TextView
    private lateinit var detail: TextView
    private lateinit var pendingList: LinearLayout

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(20) gives 55.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Identity gate used on both threads. It is false before capture is set, after invalidate,
     * while not resumed, when the barrier no longer accepts the ticket, or when the stored
     * endpoint or token differs from the snapshot.
     */
    private fun current(): Boolean = visible && !invalid && ::capture.isInitialized &&
            barrier.current(capture.ticket) &&
            store.profile().run { endpoint == capture.value.endpoint && token == capture.value.token }

    private fun literal(value: String): String =
        HumanReviewFormatting.literal(value).removeSurrounding("\"")

    /**
     * The status plan counts only when it targets the selected binding's session and content
     * revision. Otherwise this is null, which disables enable, disable, run-once and automatic
     * start.
     */
    private val selectedPlan: PopupPlan? get() =
        popup?.plan?.takeIf { plan ->
            val binding = selected?.binding ?: return@takeIf false
            plan.sessionId == binding.sessionId && plan.contentRevision == binding.contentRevision
        }

    /**
     * Changes need the owner or operator role, and a null account fails the role check.
     */
    private val canChange: Boolean get() = current() && !busy &&
            account?.role in setOf("owner", "operator") && selected != null

    /**
     * No new original may be sent while any journal entry still awaits verification.
     */
    private val canSend: Boolean get() = canChange && pending.isEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore(this)
        capture = store.captureConnection()
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // A write to endpoint, tokenCipher or session invalidates the screen, and invalidate is
        // posted to the UI thread.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher", "session")) {
                runOnUiThread { invalidate() }
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        build()
    }

    private fun build() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        root.addView(buildLabel(this,"商品轮播 · 客户实例", 24f))
        root.addView(buildLabel(this,
            "仅选择当前客户已绑定且版本一致的任务场次。计划、单次弹窗和自动调度都需要分别确认；离开页面只停止本机请求，不代表服务端已停止。"
        ))
        load = buildButton(this,root, "读取当前客户与场次") { refresh() }
        state = buildLabel(this,"尚未读取。", 15f)
        root.addView(state)
        // Opening binding also finishes this activity, so coming back starts from a fresh
        // instance.
        buildButton(this,root, "关联已有演练场次") {
            startActivity(Intent(this, TaskBindingActivity::class.java))
            finish()
        }
        root.addView(buildLabel(this,"选择已绑定场次", 18f))
        sceneList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(sceneList)
        root.addView(buildLabel(this,"选择本客户商品（最多 20 项）", 18f))
        productList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(productList)
        more = buildButton(this,root, "读取下一页商品") { nextProducts() }
        root.addView(buildLabel(this,"顺序与间隔"))
        order = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@PopupAutomaticActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("顺序", "随机")
            )
            // With state saving off, a recreated activity starts from the default order and
            // interval and does not restore the old input.
            setSaveEnabled(false)
        }
        root.addView(order)
        interval = EditText(this).apply {
            hint = "间隔秒数，30–3600"
            setText("30")
            inputType = InputType.TYPE_CLASS_NUMBER
            // Allows at most four digits, so parsed values range from 0 to 9999. savePlan still
            // enforces 30 to 3600.
            filters = arrayOf(InputFilter.LengthFilter(4))
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            setSaveEnabled(false)
        }
        root.addView(interval)
        save = buildButton(this,root, "核对并保存计划") { savePlan() }
        enable = buildButton(this,root, "核对并启用计划") { command("enable") }
        disable = buildButton(this,root, "核对并停用计划") { command("disable") }
        manual = buildButton(this,root, "核对并执行一次") { manual() }
        start = buildButton(this,root, "核对并启动自动轮播") { command("automatic") }
        detail = buildLabel(this,"", 15f).apply { setTextIsSelectable(true) }
        root.addView(detail)
        root.addView(buildLabel(this,"本机待核对原编号", 18f))
        pendingList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(pendingList)
        buildButton(this,root, "返回") { finish() }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
        // The first render has no account, so every action button starts disabled.
        render()
    }

    private fun buildLabel(context: Context, text: String, size: Float = 14f): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(Color.rgb(245, 240, 230))
            setPadding(0, dp(8), 0, dp(8))
            setSaveEnabled(false)
        }

    private fun buildButton(context:Context,parent: LinearLayout, text: String, action: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            isAllCaps = false
            minimumHeight = dp(48)
            setOnClickListener { action() }
            parent.addView(this)
        }

    private fun clear() {
        // Closes the page proof before dropping the reference, so the proof is not left open.
        page?.proof?.close()
        page = null
        products.clear()
        picked.clear()
        scenes = emptyList()
        selected = null
        popup = null
        automatic = null
        account = null
        journal = null
        pending = emptyList()
        // These guards let clear run before build has created the views.
        if (::sceneList.isInitialized) sceneList.removeAllViews()
        if (::productList.isInitialized) productList.removeAllViews()
        if (::pendingList.isInitialized) pendingList.removeAllViews()
        if (::detail.isInitialized) detail.text = ""
    }

    private fun invalidate() {
        // Order matters. Marking invalid first makes current() false for any worker check or
        // queued deliver. The serial bump makes in-flight finishes and open dialogs stale.
        invalid = true
        visible = false
        serial++
        reader?.cancel()
        reader = null
        // Cancels the in-flight clients. Journal entries stay stored and are not resent.
        api?.cancel()
        api = null
        dialog?.dismiss(); dialog = null
        clear()
        // busy is reset here because the generation-checked finish of a running job will no longer
        // match serial.
        busy = false
        if (::state.isInitialized) {
            state.text = "连接、客户或场次已变化；旧内容已隐藏。原编号保留，不自动重发。"
        }
        render()
    }

    // Runs the action on the main thread only while the captured identity is still current; otherwise runs stale.
    private fun deliver(stale: () -> Unit = {}, action: () -> Unit) {
        // current() is checked both before and inside barrier.deliver because identity can change
        // between the post and the run. stale runs when either check fails, for example to close a
        // page proof that nothing else would close.
        main.post {
            var delivered = false
            if (current()) {
                barrier.deliver(capture.ticket) {
                    if (current()) {
                        delivered = true
                        action()
                    }
                }
            }
            if (!delivered) stale()
        }
    }

    private fun work(message: String, job: () -> Unit) {
        // Returns silently when the identity is not current or a job is already running.
        if (!current() || busy) return
        busy = true
        serial++
        val generation = serial
        state.text = message
        render()
        worker.execute {
            // Only the job's own generation clears busy. After invalidate has bumped serial, this
            // finish does nothing.
            val finish = {
                if (generation == serial) {
                    busy = false
                    render()
                }
            }
            try {
                job()
            } catch (error: Exception) {
                deliver {
                    pending = runCatching { journal?.read() ?: pending }.getOrDefault(pending)
                    state.text = "结果未确认；请核对当前客户和原编号。不会自动重发。"
                }
            } finally {
                // finish also goes through deliver, so it runs only while the identity is still
                // current.
                deliver(action = finish)
            }
        }
    }

    private fun refresh() {
        if (!current() || busy) return
        // Clearing before the job hides old data at once. work cannot return early here because
        // the same checks have just passed.
        clear()
        work("正在核对当前客户、场次与商品…") {
            // Both new clients receive ::current so they can check identity themselves. The older
            // clients are cancelled only after the new ones exist.
            val readerClient = InstanceContentApi(
                capture.value.endpoint,
                capture.value.token,
                ::current
            )
            val commandClient = PopupAutomaticApi(
                capture.value.endpoint,
                capture.value.token,
                ::current,
                barrier,
                capture.ticket
            )
            reader?.cancel()
            api?.cancel()
            reader = readerClient
            api = commandClient
            // The account fetched here is the identity that every later call is made for and
            // compared against.
            val activated = readerClient.account()
            val spaces = commandClient.spaces(activated)
            val first = readerClient.page(activated, "products", null)
            // From here on, first.proof is owned by this block: it is closed on failure, closed by
            // deliver's stale path, or kept as page once installed.
            try {
                val popupStatus = commandClient.status(activated)
                val auto = commandClient.automatic(activated)
                val pendingJournal = PopupPendingJournal(
                    PopupPreferencesStorage(getSharedPreferences("kirin_popup_originals", MODE_PRIVATE)),
                    capture.value.endpoint,
                    activated
                )
                val queued = pendingJournal.read()
                // Reads the account a second time to require that it did not change during the
                // slow calls.
                creditRequire(
                    readerClient.account() == activated && current(),
                    "popup_identity_changed"
                )
                val loaded = Loaded(
                    activated,
                    spaces,
                    first,
                    popupStatus,
                    auto,
                    pendingJournal,
                    queued
                )
                deliver(stale = { loaded.page.proof.close() }) {
                    account = loaded.account
                    // Only sessions with a binding, a bindingStatus of current and a task that is
                    // ready, running or paused are offered. A task in any other status is hidden.
                    scenes = loaded.spaces.filter {
                        it.binding != null &&
                                it.task?.bindingStatus == "current" &&
                                it.task?.status in setOf("ready", "running", "paused")
                    }
                    page = loaded.page
                    // Only Product items from the page are kept.
                    products += loaded.page.items
                        .filterIsInstance<InstanceLibraryItem.Product>()
                    popup = loaded.popup
                    automatic = loaded.automatic
                    journal = loaded.journal
                    pending = loaded.pending
                    state.text =
                        "当前客户：${literal(activated.tenantName)} · ${activated.role}。请选择场次；不会自动启用。"
                    render()
                }
            } catch (error: Exception) {
                first.proof.close()
                throw error
            }
        }
    }

    private fun nextProducts() {
        // Needs a loaded client, account and page with a continuation cursor. Otherwise the button
        // does nothing.
        val client = reader ?: return
        val expectedAccount = account ?: return
        val expectedPage = page ?: return
        val cursor = expectedPage.continuation ?: return
        work("正在读取下一页商品…") {
            creditRequire(client.account() == expectedAccount, "popup_identity_changed")
            val loaded = client.page(expectedAccount, "products", cursor)
            try {
                // The next page is accepted only if its proof value equals the previous page's
                // value and the account and identity are unchanged.
                creditRequire(
                    expectedPage.proof.withValue { old ->
                        loaded.proof.withValue { new -> old == new }
                    } && client.account() == expectedAccount && current(),
                    "popup_product_changed"
                )
                deliver(stale = { loaded.proof.close() }) {
                    val shown = products.map { it.id }.toSet()
                    val more = loaded.items.filterIsInstance<InstanceLibraryItem.Product>()
                    // Back on the main thread, page must still be the page the cursor came from. A
                    // total above 5,000 also invalidates: for example, 4,990 shown plus 20 new
                    // makes 5,010.
                    if (page !== expectedPage || products.size + more.size > 5_000) {
                        loaded.proof.close()
                        return@deliver invalidate()
                    }
                    // A product id that appears again discards everything through invalidate
                    // instead of merging the pages.
                    if (more.any { it.id in shown }) {
                        loaded.proof.close()
                        return@deliver invalidate()
                    }
                    // The older proof is closed only once the new page replaces it.
                    expectedPage.proof.close(); page = loaded; products += more
                    state.text = "已读取 ${products.size} 件商品。"; render()
                }
            } catch (error: Exception) {
                loaded.proof.close()
                throw error
            }
        }
    }

    private fun render() {
        // invalidate can call render before build has created the views.
        if (!::load.isInitialized) return
        val role = account?.role
        val plan = selectedPlan
        val scene = selected
        val binding = scene?.binding
        val task = scene?.task
        load.isEnabled = current() && !busy
        more.isEnabled = current() && !busy && page?.continuation != null
        // Each action button combines canSend or canChange with plan and status checks. A null
        // popup leaves selectedPlan null, so every plan action is off.
        save.isEnabled = canSend && picked.isNotEmpty()
        // Enable needs a confirmed plan that is not yet enabled, a running task and a mode other
        // than none.
        enable.isEnabled = canSend && plan != null &&
                plan.confirmed &&
                plan.status != "enabled" &&
                task?.status == "running" &&
                popup?.mode != "none"
        // Disable needs only canChange, so it stays available while other originals are pending.
        // It is off only while a disable original is itself pending.
        disable.isEnabled = canChange && plan != null && plan.status != "disabled" &&
                pending.none { it.kind == "disable" }
        manual.isEnabled = canSend && plan != null &&
                popup?.preview?.eligible == true &&
                popup?.mode != "none"
        // Automatic start requires an enabled plan and a scheduler whose state is stopped.
        start.isEnabled = canSend && plan?.status == "enabled" &&
                automatic?.state == "stopped" &&
                popup?.mode != "none"
        order.isEnabled = current() && !busy
        interval.isEnabled = current() && !busy

        sceneList.removeAllViews()
        if (account != null && scenes.isEmpty()) {
            sceneList.addView(TextView(this).apply {
                text = "当前客户没有已绑定且版本一致的场次。可关联已有演练；本入口不新建场次或连接平台。"
                setTextColor(Color.LTGRAY)
            })
        }
        // All three lists are rebuilt from scratch on every render, so each listener captures the
        // state of that render.
        scenes.forEach { item ->
            val itemBinding = item.binding!!
            sceneList.addView(Button(this).apply {
                // The selected scene is matched by position.
                val mark = if (selected?.position == item.position) "✓ " else ""
                text = "$mark${literal(item.profile?.alias ?: "规划位 ${item.position}")} · " +
                        "${Catalog.platform(itemBinding.platform)} · ${item.task?.status}"
                isAllCaps = false
                isEnabled = current() && !busy
                // Choosing a scene bumps serial, which turns any open dialog's confirmation into a
                // no-op, and it drops the product picks.
                setOnClickListener {
                    if (current() && !busy) {
                        serial++
                        selected = item
                        picked.clear()
                        render()
                    }
                }
            })
        }

        productList.removeAllViews()
        if (account != null && products.isEmpty()) {
            productList.addView(TextView(this).apply {
                text = "当前客户暂无商品。"
                setTextColor(Color.LTGRAY)
            })
        }
        products.forEach { product ->
            productList.addView(CheckBox(this).apply {
                text = "${literal(product.name)} · 版本 ${product.revision}"
                setTextColor(Color.WHITE)
                isChecked = picked.containsKey(product.id)
                // Products can be ticked only once a scene with a binding is selected.
                isEnabled = current() && !busy && binding != null
                setOnCheckedChangeListener { _, checked ->
                    if (checked && picked.size < 20) {
                        picked[product.id] = product
                    } else {
                        picked.remove(product.id)
                        if (checked) {
                            isChecked = false
                            state.text = "最多选择 20 件商品。"
                        }
                    }
                    // Updates only the save button instead of re-rendering the whole list.
                    save.isEnabled = canSend && picked.isNotEmpty()
                }
            })
        }

        // Any mode other than fixture or official, including null, is shown as not connected.
        val mode = when (popup?.mode) {
            "fixture" -> "仅合成测试适配器：不会证明真实平台弹窗。"
            "official" -> "已配置平台适配器；每次连接和观众可见性仍需核验。"
            else -> "平台未连接；不能启用、执行或自动轮播。"
        }
        detail.text = if (account == null) "" else buildString {
            append(mode)
            append("\n仅本客户资料；观众是否看到尚未验证。\n")
            if (binding == null) append("请选择一个场次。") else {
                if (plan == null) append("所选场次没有当前计划。") else {
                    append("计划 ${plan.status} · ${if (plan.order == "sequence") "顺序" else "随机"} · ${plan.intervalSeconds} 秒\n")
                    append("商品 ${plan.products.size} 件，计划版本 ${plan.revision}\n")
                    append("自动调度：${automatic?.state ?: "未知"}；下一次 ${automatic?.nextAt ?: "—"}\n")
                    append("最近原动作 ${popup?.attempts?.size ?: 0} 条；")
                    // Attempts with status unknown or in_flight are flagged so the user queries
                    // their originals.
                    append(
                        if (popup?.attempts?.any { it.status in setOf("unknown", "in_flight") } == true)
                            "存在未确认动作，请查询原编号" else "没有未确认的服务动作"
                    )
                    append("。")
                }
            }
        }

        pendingList.removeAllViews()
        if (account != null && pending.isEmpty()) {
            pendingList.addView(TextView(this).apply {
                text = "当前客户没有本机待核对编号。"
                setTextColor(Color.LTGRAY)
            })
        }
        pending.forEach { original ->
            pendingList.addView(Button(this).apply {
                // The button shows only the first eight characters of each id, while the dialog
                // shows them in full.
                text = "查询原场次 ${original.sessionId.take(8)}… 的原编号 ${original.requestId.take(8)}… · ${original.kind}"
                isAllCaps = false
                // Read-only queries also allow the viewer role.
                isEnabled = current() && !busy && role in setOf("owner", "operator", "viewer")
                setOnClickListener {
                    confirm(
                        "只读核对原编号",
                        "将读取原场次 ${original.sessionId} 的原编号 ${original.requestId}，不会发送或重发商品动作。查询时会清除当前场次选择。"
                    ) {
                        // Clearing the selection and bumping serial before the query makes other
                        // confirmations stale. Send actions stay off until a scene is picked
                        // again.
                        selected = null
                        picked.clear()
                        serial++
                        render()
                        query(original)
                    }
                }
            })
        }
    }

    private fun confirm(title: String, message: String, action: () -> Unit) {
        if (!current() || busy) return
        // generation pins the dialog to the state it was opened in. Any serial bump before
        // confirmation makes the positive button do nothing.
        val generation = serial
        // Only one dialog is kept, and a newer one replaces the old one.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("明确确认") { _, _ ->
                if (current() && !busy && generation == serial) action()
            }
            .show()
    }

    private fun savePlan() {
        val scene = selected ?: return
        val binding = scene.binding ?: return
        val account = account ?: return
        // Non-numeric or out-of-range text is rejected: "25" and "9999" fail, while "30" and
        // "3600" pass.
        val seconds = interval.text.toString().toIntOrNull()
        if (seconds == null || seconds !in 30..3_600) {
            state.text = "间隔必须为 30–3600 秒。"
            return
        }
        val chosen = picked.values.toList()
        if (chosen.isEmpty()) return
        // Spinner position 0 maps to sequence, and any other position maps to random.
        val policy = if (order.selectedItemPosition == 0) "sequence" else "random"
        val current = popup?.plan
        // The existing plan's revision, or 0 when there is no plan, goes into the original
        // together with each product's id and revision.
        val original = PopupOriginal.plan(
            binding.sessionId,
            binding.contentRevision,
            current?.revision ?: 0L,
            chosen.map { PopupProduct(it.id, it.revision) },
            policy,
            seconds
        )
        val summary = chosen.joinToString("\n") { "${literal(it.name)} · 版本 ${it.revision}" }
        confirm(
            "核对并保存计划",
            "客户：${literal(account.tenantName)}\n场次：${literal(scene.profile?.alias ?: "规划位 ${scene.position}")} · 内容版本 ${binding.contentRevision}\n$summary\n${if (policy == "sequence") "顺序" else "随机"}，每 $seconds 秒\n${
                if (current != null) "此客户已有计划，保存会替换原计划并停止原调度。" else "仅保存计划，不会开始弹窗。"
            }"
        ) { submit(original) }
    }

    private fun command(kind: String) {
        // Works only with a plan that matches the selected binding. kind is enable, disable or
        // automatic, and the dialog describes automatic as first waiting one interval.
        val plan = selectedPlan ?: return
        val account = account ?: return
        confirm(
            "核对当前计划",
            "客户：${literal(account.tenantName)}\n场次：${literal(selected?.profile?.alias ?: "已选场次")}\n计划版本：${plan.revision}\n${
                when (kind) {
                    "enable" -> "启用计划，不自动开始轮播"
                    "disable" -> "停用计划并停止后续轮播"
                    else -> "启动自动轮播，首次等待 ${plan.intervalSeconds} 秒"
                }
            }\n${if (popup?.mode == "fixture") "仅合成测试，不会证明真实平台弹窗。" else "平台连接与观众可见性尚需核验。"}"
        ) {
            submit(PopupOriginal.command(kind, plan))
        }
    }

    private fun manual() {
        val plan = selectedPlan ?: return
        val preview = popup?.preview ?: return
        val account = account ?: return
        // Finds the preview product by id and revision. If that product is not loaded, the dialog
        // shows the first eight characters of its id.
        val name = products.firstOrNull {
            it.id == preview.productId && it.revision == preview.revision
        }?.name ?: "商品 ${preview.productId.take(8)}…"
        confirm(
            "核对单次商品动作",
            "客户：${literal(account.tenantName)}\n场次：${literal(selected?.profile?.alias ?: "已选场次")}\n${literal(name)} · 版本 ${preview.revision}\n${if (popup?.mode == "fixture") "仅合成测试。" else "平台连接与观众可见性未验证。"}"
        ) {
            // The plan captured when the dialog opened must still be the preview's plan; otherwise
            // nothing is sent.
            if (plan.id == preview.planId) submit(PopupOriginal.execute(preview))
        }
    }

    private fun submit(original: PopupOriginal) {
        val expected = account ?: return
        val pendingJournal = journal ?: return
        val activeReader = reader ?: return
        val activeApi = api ?: return
        val scene = selected ?: return
        val binding = scene.binding ?: return
        // An original built for a different session or content revision than the current binding
        // is dropped.
        if (original.sessionId != binding.sessionId ||
            original.contentRevision != binding.contentRevision) return
        work("正在保存原编号并发送一次…") {
            creditRequire(activeReader.account() == expected && current(), "popup_identity_changed")
            // The journal entry is written inside barrier.emit before sending, so a failed or
            // interrupted send still leaves the original on record for a later query.
            barrier.emit(capture.ticket) {
                creditRequire(current(), "popup_identity_changed")
                pendingJournal.begin(original)
            }
            val response = activeApi.send(expected, original)
            // PopupProof decides from the response whether the action counts as confirmed.
            val proof = PopupProof.submitted(original, response)
            creditRequire(
                activeReader.account() == expected && current(),
                "popup_identity_changed"
            )
            // Only a confirmed result removes the entry. Otherwise the entry stays, and canSend
            // blocks further sends.
            if (proof.confirmed) {
                barrier.emit(capture.ticket) {
                    creditRequire(current(), "popup_identity_changed")
                    pendingJournal.clear(original)
                }
            }
            val remaining = pendingJournal.read()
            deliver {
                pending = remaining
                state.text = proof.description +
                        "\n原编号：${original.requestId}。" +
                        if (proof.confirmed) "请重新读取状态。" else "结果未确认，只能查询原编号。"
                // Status is discarded after every send. This nulls selectedPlan and turns the plan
                // buttons off until the next refresh.
                popup = null; automatic = null
                render()
            }
        }
    }

    private fun query(original: PopupOriginal) {
        val expected = account ?: return
        val pendingJournal = journal ?: return
        val activeReader = reader ?: return
        val activeApi = api ?: return
        work("只读取原编号，不发送商品动作…") {
            creditRequire(activeReader.account() == expected && current(), "popup_identity_changed")
            // The query reads the server's record for the original and does not send the action
            // again.
            val response = activeApi.query(expected, original)
            val proof = PopupProof.queried(original, response)
            creditRequire(
                activeReader.account() == expected && current(),
                "popup_identity_changed"
            )
            // As in submit, only a confirmed answer clears the journal entry.
            if (proof.confirmed) {
                barrier.emit(capture.ticket) {
                    creditRequire(current(), "popup_identity_changed")
                    pendingJournal.clear(original)
                }
            }
            val remaining = pendingJournal.read()
            deliver {
                pending = remaining
                state.text = proof.description +
                        "\n原编号：${original.requestId}。" +
                        if (proof.confirmed) "请重新读取状态。" else "继续保留，不重发。"
                render()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // visible is restored only for an instance that was never invalidated. Because onPause
        // always invalidates, an instance resumed after a pause stays inert.
        if (!invalid) {
            visible = true
        }
        render()
    }
    /**
     * Pausing cancels only the local clients; nothing is sent to the server to stop a plan or
     * schedule.
     */
    override fun onPause() { invalidate(); super.onPause() }
    override fun onDestroy() {
        invalidate()
        if (::prefs.isInitialized) listener?.let(prefs::unregisterOnSharedPreferenceChangeListener)
        // shutdownNow interrupts a running job. Its later deliveries fail current() and are
        // dropped.
        worker.shutdownNow(); super.onDestroy()
    }
}
