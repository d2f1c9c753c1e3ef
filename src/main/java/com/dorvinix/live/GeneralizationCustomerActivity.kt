/*
 * Drives a screen that loads a customer's scripts page by page, prepares an AI rewrite of one
 * script, submits it once under a locally journaled request id, and later queries, cancels,
 * archives or saves the result for that id. Each network step runs as a job on one background
 * thread through work(). Results come back to the main thread only through deliver(),
 * deliverPage() or the barrier, which drop them once current() is false. current() ties all state
 * to the connection captured in onCreate, and a preference change, onPause or onDestroy calls
 * invalidate() to clear that state for good. Page proofs are revalidated around remote calls and
 * closed whenever they are not installed.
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
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GeneralizationCustomerActivity : Activity() {
    private lateinit var store: LocalStore
    /**
     * Endpoint and token captured once in onCreate, together with a barrier ticket. Every client,
     * journal check and delivery is compared against this snapshot rather than the live store.
     */
    private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    private val barrier = ConnectionIdentityLifecycle.barrier
    private lateinit var prefs: SharedPreferences
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that onCreate
     * registered.
     */
    private var observer: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Volatile because current() reads these flags on the worker thread, through jobs, clients and
     * journals, while only the main thread writes them.
     */
    @Volatile private var visible = false
    @Volatile private var invalid = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so jobs run strictly one after another in submission order. shutdownNow in
     * onDestroy interrupts whichever job is running.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Volatile because fresh() assigns it on the worker thread, while the main thread reads it in
     * button handlers and invalidate().
     */
    @Volatile private var client: GeneralizationCustomerClient? = null
    /**
     * Only the latest dialog is tracked, so invalidate() can dismiss whatever is open.
     */
    private var dialog: AlertDialog? = null

    private lateinit var endpoint: EditText
    private lateinit var status: TextView
    private lateinit var load: Button
    private lateinit var query: Button
    private lateinit var cancelTask: Button
    private lateinit var archiveTask: Button
    private lateinit var style: EditText
    private lateinit var forbidden: EditText
    private lateinit var variants: Spinner
    private lateinit var list: LinearLayout
    private lateinit var previous: Button
    private lateinit var next: Button
    private lateinit var selection: Spinner
    private lateinit var output: EditText
    private lateinit var resultTitle: EditText
    private lateinit var save: Button

    /**
     * Both hold proofs that need close(). Each is closed before it is replaced or dropped.
     */
    private var pages: InstanceGeneralizationPages? = null
    private var queryProof: InstanceLibraryProofV2? = null
    private var account: CreditInstanceAccount? = null
    private var scopeId: String? = null
    /**
     * candidates holds the server's texts for a ready task, and edits holds the user's working
     * copy at the same indices. lastSelection is the index currently shown in output, or -1 for
     * none.
     */
    private var candidates: List<String> = emptyList()
    private var edits = mutableListOf<String>()
    private var lastSelection = -1
    private var original: CustomerGeneralizationOriginal? = null
    /**
     * Eligibility flags are set from the last query. controls() combines them with current() and
     * busy.
     */
    private var cancelEligible = false
    private var boundCancellationAvailable = false
    private var resumeCancel = false
    private var archiveEligible = false
    private var busy = false
    /**
     * Incremented on each work() call, so only the newest job's completion can release busy.
     */
    private var workId = 0L

    /**
     * Converts density-independent units to pixels, truncating the result. With density 2.75,
     * dp(22) is 60.5 and becomes 60.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // True only while the page is shown and the stored connection still matches the captured one.
    fun current() =
        visible && !invalid && ::capture.isInitialized && barrier.current(capture.ticket) &&
            store.profile().run { endpoint == capture.value.endpoint && token == capture.value.token }

    /**
     * Opens the journal directory for one endpoint and tenant instance. The folder name is a
     * digest of a fixed label, the client's endpoint hash, the tenant id and the instance id, so
     * records for another tenant or endpoint land in another folder. The journals object also
     * receives current() as a function reference.
     */
    private fun journals(
        value: GeneralizationCustomerClient,
        identity: CreditInstanceAccount,
    ) = CustomerGeneralizationJournals(
        File(
            File(filesDir, "kirin_customer_generalization"),
            GeneralizationCustomerModels.digest(
                listOf(
                    "kirin-generalization-journal-1",
                    value.endpointHash,
                    identity.tenantId,
                    identity.tenantInstanceId,
                ),
            ),
        ),
        ::current,
    )

    /**
     * The connection is captured before ui() because ui() reads capture.value.endpoint. The
     * listener is registered before the views exist, so a later change to endpoint, tokenCipher or
     * session invalidates the page.
     */
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Keeps the window out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore(this)
        capture = store.captureConnection()
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        observer = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher", "session")) {
                // Runs invalidate() on the UI thread because it touches views.
                runOnUiThread { invalidate() }
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(observer)
        ui()
    }

    /**
     * Builds the whole view tree in code, as one vertical LinearLayout inside a ScrollView, then
     * calls controls(). Because onResume has not yet set visible, current() is false at this point
     * and every control starts disabled.
     */
    private fun ui() {
        val accent = Color.rgb(221, 177, 103)
        val ink = Color.rgb(245, 240, 230)
        val muted = Color.rgb(188, 182, 172)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
            // Creates a selectable text view without adding it; each caller adds it explicitly.
            fun label(value: String, size: Float = 14f, color: Int = muted) = TextView(this@GeneralizationCustomerActivity).apply {
                text = value
                textSize = size
                setTextColor(color)
                setPadding(0, dp(8), 0, dp(8))
                setTextIsSelectable(true)
            }
            // Unlike label(), this adds the button itself, because addView here resolves to the
            // enclosing LinearLayout. The order of the button() calls is therefore the on-screen
            // order.
            fun button(value: String, action: () -> Unit) = Button(this@GeneralizationCustomerActivity).apply {
                text = value
                isAllCaps = false
                // The disabled entry comes before the empty default entry because a
                // StateListDrawable uses the first match. Reversed, the default entry would match
                // every state.
                background = StateListDrawable().apply {
                    addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(Color.rgb(55, 56, 59)))
                    addState(intArrayOf(), ColorDrawable(accent))
                }
                // Same ordering rule as the background: the disabled colour is listed first and
                // the empty state set acts as the fallback.
                setTextColor(
                    ColorStateList(
                        arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf(),
                        ),
                        intArrayOf(Color.rgb(196, 191, 182), Color.BLACK),
                    ),
                )
                minimumHeight = dp(54)
                setOnClickListener { action() }
                addView(this)
            }

            addView(label("AI 讲稿泛化", 24f, ink))
            addView(label("使用当前客户服务，生成会消耗模型额度。生成前和另存前均需核对；结果未知时只查询原编号，不自动重发。离开页面仅停止本机等待，不代表云端停止。", 14f, muted))
            // Shows the captured endpoint. controls() keeps this field disabled, so loadScripts
            // and queryOriginal read back exactly this value.
            endpoint = EditText(this@GeneralizationCustomerActivity).apply {
                setText(capture.value.endpoint)
                setTextColor(ink)
                setHintTextColor(muted)
                isSingleLine = true
                // With saving off, the framework does not restore typed text into these fields
                // when the activity is recreated.
                isSaveEnabled = false
            }
            addView(endpoint)
            status = label("请读取客户资料，或查询保留的原编号。", color = accent)
            addView(status)
            load = button("读取客户讲稿") { loadScripts() }
            query = button("查询本机原编号") { queryOriginal() }
            cancelTask = button("请求取消当前原编号") { askCancelTask() }
            archiveTask = button("核对并归档终态任务") { askArchiveTask() }
            style = EditText(this@GeneralizationCustomerActivity).apply {
                hint = "改写风格（最多 1500 字）"
                setText("自然口语")
                setTextColor(ink)
                setHintTextColor(muted)
                isSaveEnabled = false
            }
            addView(style)
            forbidden = EditText(this@GeneralizationCustomerActivity).apply {
                hint = "禁用词（每行一条，最多 100 条）"
                setTextColor(ink)
                setHintTextColor(muted)
                minLines = 2
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                isSaveEnabled = false
            }
            addView(forbidden)
            addView(label("生成候选数量", color = ink))
            // Spinner positions 0 to 2 become 1 to 3 variants in prepare().
            variants = Spinner(this@GeneralizationCustomerActivity).apply {
                adapter = ArrayAdapter(
                    this@GeneralizationCustomerActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("1 版", "2 版", "3 版"),
                )
                isSaveEnabled = false
            }
            addView(variants)
            list = LinearLayout(this@GeneralizationCustomerActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(list)
            previous = button("上一页讲稿") { navigate(backward = true) }
            next = button("下一页讲稿") { navigate(backward = false) }
            addView(label("选择并编辑候选", color = ink))
            selection = Spinner(this@GeneralizationCustomerActivity).apply { isSaveEnabled = false }
            addView(selection)
            resultTitle = EditText(this@GeneralizationCustomerActivity).apply {
                hint = "另存标题（最多 200 字）"
                setTextColor(ink)
                setHintTextColor(muted)
                isSaveEnabled = false
            }
            addView(resultTitle)
            output = EditText(this@GeneralizationCustomerActivity).apply {
                hint = "选择候选后可修改（最多 12000 字）"
                setTextColor(ink)
                setHintTextColor(muted)
                minLines = 5
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                isSaveEnabled = false
            }
            addView(output)
            selection.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // Keep the edits of the previously shown candidate before switching.
                    if (lastSelection in edits.indices) edits[lastSelection] = output.text.toString()
                    // Positions outside edits leave output untouched. This covers an empty
                    // spinner, or a stale index after the candidates were cleared.
                    if (position in edits.indices) {
                        lastSelection = position
                        output.setText(edits[position])
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            save = button("审核候选并另存") { reviewConfirmation() }
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(layout)
            // Pads the scroll view by the system bars (plus the display cutout on API 30+) and
            // returns the insets unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val values = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                    )
                    view.setPadding(values.left, values.top, values.right, values.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom,
                    )
                }
                insets
            }
        }
        setContentView(scroll)
        // Asks for an inset pass so the listener pads the layout the first time it is shown.
        scroll.requestApplyInsets()
        controls()
    }

    /**
     * Guarded because the preference listener, and so invalidate(), is registered before ui()
     * creates the status view.
     */
    private fun show(value: String) {
        if (::status.isInitialized) status.text = value
    }

    /**
     * Recomputes each control from current(), busy and the eligibility flags. It returns early
     * until save exists, the last button ui() creates. For example, after querying a "confirmed"
     * task, archiveEligible is true and original is set, but candidates is empty. Load, query,
     * style, forbidden, variants and archive are then enabled, while save, cancel and paging stay
     * off.
     */
    private fun controls() {
        if (!::save.isInitialized) return
        val usable = current() && !busy
        load.isEnabled = usable
        query.isEnabled = usable
        cancelTask.isEnabled = usable && boundCancellationAvailable && cancelEligible && original != null
        archiveTask.isEnabled = usable && archiveEligible && original != null
        save.isEnabled = usable && candidates.isNotEmpty() && original != null
        previous.isEnabled = usable && pages?.hasPrevious == true
        next.isEnabled = usable && pages?.next != null
        endpoint.isEnabled = false
        style.isEnabled = usable
        forbidden.isEnabled = usable
        variants.isEnabled = usable
        selection.isEnabled = usable && candidates.isNotEmpty()
        resultTitle.isEnabled = usable && candidates.isNotEmpty()
        output.isEnabled = usable && candidates.isNotEmpty()
    }

    /**
     * Marks the page unusable for good. Setting invalid stops onResume from making it visible
     * again. The client is cancelled, the page and query proofs are closed, account, scope,
     * candidates and the original are forgotten, any dialog is dismissed and typed text is wiped.
     * busy is cleared, yet controls() still disables everything because current() is now false.
     */
    private fun invalidate() {
        invalid = true
        visible = false
        client?.cancel()
        client = null
        pages?.close()
        pages = null
        queryProof?.close()
        queryProof = null
        boundCancellationAvailable = false
        scopeId = null
        account = null
        candidates = emptyList()
        edits.clear()
        lastSelection = -1
        original = null
        cancelEligible = false
        archiveEligible = false
        busy = false
        dialog?.dismiss()
        dialog = null
        if (::list.isInitialized) list.removeAllViews()
        if (::output.isInitialized) output.text.clear()
        if (::forbidden.isInitialized) forbidden.text.clear()
        if (::resultTitle.isInitialized) resultTitle.text.clear()
        show("页面或身份已变化；请重新打开并查询原编号。 ")
        controls()
    }

    /**
     * Cancels the previous client, then builds a new one bound to the captured token, the
     * current() check, the barrier and the ticket. The new client is stored in client. This runs
     * on the worker thread.
     */
    private fun fresh(value: String): GeneralizationCustomerClient {
        client?.cancel()
        return GeneralizationCustomerClient(
            value,
            capture.value.token,
            ::current,
            barrier,
            capture.ticket,
        ).also { client = it }
    }

    /**
     * Runs action on the main thread only if current() holds both when the message is handled and
     * again inside barrier.deliver for the captured ticket. Otherwise the action is dropped
     * without notice.
     */
    private fun deliver(action: () -> Unit) {
        main.post {
            if (!current()) return@post
            barrier.deliver(capture.ticket) {
                if (current()) action()
            }
        }
    }

    /**
     * Runs job on the worker thread with busy set, and does nothing while another job is busy or
     * the page is not current. Jobs that end in a review dialog clear busy in their own deliver,
     * so the dialog's follow-up work() call can start.
     */
    private fun work(message: String, job: () -> Unit) {
        if (!current() || busy) return
        busy = true
        workId += 1
        val token = workId
        show(message)
        controls()
        worker.execute {
            try {
                job()
            } catch (error: Exception) {
                deliver {
                    val text = when {
                        error is ApiException && error.errorCode == "generalization_not_enabled" ->
                            "服务尚未启用客户讲稿泛化，请联系服务管理员。"
                        error is CreditIssue && error.code == "generalization_demo_storage_invalid" ->
                            "本机记录不完整或无法持久保存。请保留原记录并联系支持，不要重新提交。"
                        error is CreditIssue && error.code == "generalization_allocation_busy" ->
                            "另一个任务正在提交或等待网络结束，当前操作未提交。请等待后重新读取；离开页面不代表网络请求已结束。"
                        error is CreditIssue && error.code == "generalization_archive_collection_changed" ->
                            "本机任务集合已变化，请重新读取并审核，不会自动重发。"
                        error is CreditIssue && error.code == "generalization_demo_original_exists" ->
                            "当前活跃任务已达上限，或原编号已存在。仅已完成并经服务确认归档的任务可释放容量。"
                        error is ApiException && error.code == 404 ->
                            "服务不支持归档或未找到原编号；请保留本机记录并联系服务管理员。"
                        else -> "操作未确认。若已有原编号，请只查询，不要重发。"
                    }
                    show(text)
                }
            } finally {
                // Only the latest job may release the busy state.
                deliver {
                    // Example: queryOriginal runs as job 3, and its main-thread install calls
                    // querySelected, which starts job 4 before job 3's finally message runs. Token
                    // 3 no longer equals workId 4, so busy stays set for job 4.
                    if (token == workId) {
                        busy = false
                        controls()
                    }
                }
            }
        }
    }

    /**
     * Drops the old pages, query proof and scope before starting, so nothing stale survives a
     * failed load. The job checks that the role is owner or operator, fetches the first page and
     * the status, revalidates the page proof and rechecks identity. The fetched proof is closed on
     * each failure path before the error is rethrown.
     */
    private fun loadScripts() {
        if (!current() || busy) return
        val address = endpoint.text.toString().trim()
        pages?.close()
        pages = null
        queryProof?.close()
        queryProof = null
        boundCancellationAvailable = false
        scopeId = null
        list.removeAllViews()
        work("正在读取客户资料…") {
            val value = fresh(address)
            val identity = value.account()
            creditRequire(identity.role in setOf("owner", "operator"), "generalization_demo_forbidden")
            val loaded = value.scripts(identity)
            val state = try {
                val fetched = value.status(identity)
                value.revalidate(identity, loaded.proof)
                creditRequire(value.account() == identity, "generalization_demo_identity_changed")
                fetched
            } catch (error: Exception) {
                loaded.proof.close()
                throw error
            }
            // The scope comes from the status call and is later sent as expectedScope when
            // preparing.
            val scope = state.scopeId
            // Checked again after the remote calls because the connection may have changed while
            // they ran.
            if (!current()) {
                loaded.proof.close()
                throw CreditIssue("generalization_demo_identity_changed")
            }
            val accepted = InstanceGeneralizationPages()
            try {
                // A null cursor marks the first page.
                accepted.accept(loaded, null)
            } catch (error: Exception) {
                accepted.close()
                throw error
            }
            // deliverPage closes accepted if the page is no longer current. On install, it clears
            // the candidates and the selected original because they belonged to the earlier load.
            deliverPage(accepted) {
                pages?.close()
                pages = accepted
                account = identity
                scopeId = scope
                renderScripts(value, identity, scope)
                output.text.clear()
                candidates = emptyList()
                edits.clear()
                lastSelection = -1
                original = null
                cancelEligible = false
                archiveEligible = false
            }
        }
    }

    // Closes the pages unless the action installed them.
    private fun deliverPage(value: InstanceGeneralizationPages, action: () -> Unit) {
        main.post {
            var installed = false
            if (current()) {
                barrier.deliver(capture.ticket) {
                    if (current()) {
                        action()
                        installed = true
                    }
                }
            }
            if (!installed) value.close()
        }
    }

    /**
     * Rebuilds one review button per script on the current page. Each button captures this load's
     * client, identity, pages and scope, so prepare() uses them rather than whatever is current
     * later. Returns without changes if no pages are loaded.
     */
    private fun renderScripts(
        value: GeneralizationCustomerClient,
        identity: CreditInstanceAccount,
        scope: String?,
    ) {
        val loaded = pages ?: return
        list.removeAllViews()
        loaded.scripts.forEach { script ->
            list.addView(
                Button(this).apply {
                    text = "审核原稿：${HumanReviewFormatting.literal(script.title)}"
                    isAllCaps = false
                    setOnClickListener { prepare(value, identity, loaded, scope, script) }
                },
            )
        }
        show("客户：${identity.tenantName} · 第 ${loaded.pageNumber} 页${if (loaded.scripts.isEmpty()) "，没有讲稿。" else "，请选择原稿。"}")
    }

    /**
     * Needs pages, account, client and scope to all be present, and otherwise does nothing. Moving
     * forward with no next cursor also returns, because the elvis operator applies only to the
     * forward branch.
     */
    private fun navigate(backward: Boolean) {
        val loaded = pages ?: return
        val identity = account ?: return
        val value = client ?: return
        val scope = scopeId ?: return
        val cursor = if (backward) loaded.previousCursor() else loaded.next ?: return
        // The old page proof is revalidated before and after the fetch. The fetched page's proof
        // is closed unless accept() takes it.
        work("正在核对讲稿分页…") {
            try {
                creditRequire(value.account() == identity, "generalization_demo_identity_changed")
                value.revalidate(identity, loaded.proof)
                val fetched = value.scripts(identity, cursor)
                try {
                    value.revalidate(identity, loaded.proof)
                    creditRequire(value.account() == identity && current(), "generalization_demo_identity_changed")
                } catch (error: Exception) {
                    fetched.proof.close()
                    throw error
                }
                main.post {
                    var installed = false
                    if (current()) {
                        barrier.deliver(capture.ticket) {
                            // pages === loaded rejects the result if a reload or invalidate()
                            // replaced the pages during the fetch.
                            if (current() && pages === loaded) {
                                try {
                                    loaded.accept(fetched, cursor, backward)
                                    installed = true
                                    renderScripts(value, identity, scope)
                                } catch (error: Exception) {
                                    // If accept() throws, the pages are removed from the screen
                                    // and the user has to reload.
                                    pages = null
                                    list.removeAllViews()
                                    show("分页已失效，请重新读取客户讲稿。")
                                }
                                controls()
                            }
                        }
                    }
                    if (!installed) fetched.proof.close()
                }
            } catch (error: Exception) {
                deliver {
                    if (pages === loaded) {
                        loaded.close()
                        pages = null
                        list.removeAllViews()
                    }
                }
                throw error
            }
        }
    }

    /**
     * Validates input on the main thread before any job starts. Forbidden words must parse, and
     * the style must be non-blank, at most 1500 characters and valid Unicode. A failure shows a
     * message and starts nothing.
     */
    private fun prepare(
        value: GeneralizationCustomerClient,
        identity: CreditInstanceAccount,
        loaded: InstanceGeneralizationPages,
        scope: String?,
        script: InstanceLibraryItem.Script,
    ) {
        val styleText = style.text.toString().trim()
        val parsed = runCatching { LiveCheckPolicy.parseForbiddenWords(forbidden.text.toString()) }
        val rules = parsed.getOrElse { show(it.message ?: "禁用词无效。"); return }
        if (styleText.isBlank() || styleText.length > 1_500 || !ServiceToolsModels.validUnicode(styleText)) {
            show("请填写不超过 1500 字的有效改写风格。")
            return
        }
        // Example: choosing "3 版" gives position 2, so count is 3.
        val count = variants.selectedItemPosition + 1
        work("正在核对原稿…") {
            creditRequire(value.account() == identity, "generalization_demo_identity_changed")
            // Each prepare gets a fresh random requestId. expectedScope is the scope seen at load
            // time and may be null.
            val request = mapOf(
                "requestId" to UUID.randomUUID().toString(),
                "expectedScope" to scope,
                "scriptId" to script.id,
                "scriptRevision" to script.revision,
                "style" to styleText,
                "forbiddenWords" to rules,
                "variantCount" to count,
            )
            value.revalidate(identity, loaded.proof)
            // The server call runs inside the page proof's withValue, with a revalidation before
            // and after it.
            val prepared = loaded.proof.withValue { proof ->
                value.prepare(identity, request, proof, script)
            }
            value.revalidate(identity, loaded.proof)
            creditRequire(value.account() == identity && current(), "generalization_demo_identity_changed")
            val message = HumanReviewFormatting.format(prepared.preview) +
                "\n\n如其他设备或旧任务仍在进行或结果未知，新生成可能另行计费；请先核对原编号。"
            // busy is cleared before the review so that submit() can start its own work when the
            // user confirms.
            deliver {
                busy = false
                controls()
                review("核对原稿与生成设置", message) {
                    submit(value, identity, prepared, loaded.proof)
                }
            }
        }
    }

    // The confirm button only becomes usable once the whole text has been scrolled through.
    private fun review(title: String, message: String, accept: () -> Unit) {
        // No dialog is shown if the page is no longer current.
        if (!current()) return
        val body = TextView(this).apply {
            text = message
            textSize = 15f
            setPadding(dp(16), dp(16), dp(16), dp(16))
            setTextIsSelectable(true)
        }
        val scroll = ScrollView(this).apply { addView(body) }
        val value = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scroll)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认", null)
            .create()
        // Stored so invalidate() can dismiss the dialog.
        dialog = value
        // The confirm button is rechecked on every scroll and once after layout. It is enabled
        // only when the scroll view cannot scroll further down and the page is current, so a text
        // short enough to fit enables it at once.
        value.setOnShowListener {
            val positive = value.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.isEnabled = false
            scroll.setOnScrollChangeListener { _, _, _, _, _ ->
                positive.isEnabled = !scroll.canScrollVertically(1) && current()
            }
            scroll.post { positive.isEnabled = !scroll.canScrollVertically(1) && current() }
            // A custom click listener replaces the builder's automatic dismiss, so the current()
            // check runs before anything else.
            positive.setOnClickListener {
                if (!current()) return@setOnClickListener
                value.dismiss()
                dialog = null
                accept()
            }
        }
        value.show()
    }

    /**
     * The journal entry for the new original is created through journalForNewChecked before
     * submitOnceChecked sends it, using the proof of the page the script came from. On success
     * only the original is recorded; its task status has to be queried by hand.
     */
    private fun submit(
        value: GeneralizationCustomerClient,
        identity: CreditInstanceAccount,
        prepared: CustomerGeneralizationPrepared,
        proof: InstanceLibraryProofV2,
    ) {
        work("正在在线核对归档并保存原编号…") {
            creditRequire(value.account() == identity, "generalization_demo_identity_changed")
            val submitted = value.submitOnceChecked(
                identity,
                prepared,
                value.journalForNewChecked(identity, prepared.original, journals(value, identity), proof),
                proof,
            )
            deliver {
                original = prepared.original
                cancelEligible = false
                show("已提交，请手动查询原编号后再选择操作；不会自动重发。状态：${submitted.status}")
            }
        }
    }

    /**
     * Starts from a fresh client and fetches the account, the service status and the first script
     * page for its proof. It then reads every local journal record and requires each one to match
     * this endpoint hash, tenant and instance.
     */
    private fun queryOriginal() {
        if (!current() || busy) return
        val address = endpoint.text.toString().trim()
        pages?.close()
        pages = null
        queryProof?.close()
        queryProof = null
        boundCancellationAvailable = false
        archiveEligible = false
        scopeId = null
        list.removeAllViews()
        work("正在核对原编号…") {
            val value = fresh(address)
            val identity = value.account()
            val status = value.status(identity)
            val loaded = value.scripts(identity)
            val originals = try {
                value.revalidate(identity, loaded.proof)
                creditRequire(value.account() == identity, "generalization_demo_identity_changed")
                journals(value, identity).all().also {
                    creditRequire(
                        it.all { (recorded) ->
                            recorded.endpointHash == value.endpointHash &&
                                recorded.tenantId == identity.tenantId &&
                                recorded.instanceId == identity.tenantInstanceId
                        },
                        "generalization_demo_identity_changed",
                    )
                }
            } catch (error: Exception) {
                loaded.proof.close()
                throw error
            }
            // Installs the first-page proof as queryProof and clears busy so querySelected can
            // start its own job immediately. With one original it queries that one directly. With
            // several, a chooser lists them by request id. With none, it says so.
            main.post {
                var installed = false
                if (current()) {
                    barrier.deliver(capture.ticket) {
                        if (!current()) return@deliver
                        queryProof = loaded.proof
                        boundCancellationAvailable = status.boundCancellation
                        account = identity
                        busy = false
                        controls()
                        installed = true
                        when {
                            originals.isEmpty() -> show("当前没有本机原编号。")
                            originals.size == 1 -> querySelected(value, identity, originals.single().first)
                            else -> {
                                val labels = originals.map { "原编号 ${it.first.requestId}" }.toTypedArray()
                                dialog = AlertDialog.Builder(this)
                                    .setTitle("选择要查询的原编号")
                                    .setItems(labels) { _, which ->
                                        querySelected(value, identity, originals[which].first)
                                    }
                                    .setNegativeButton("取消", null)
                                    .show()
                            }
                        }
                    }
                }
                // The proof is closed if the page stopped being current before it could be
                // installed.
                if (!installed) loaded.proof.close()
            }
        }
    }

    /**
     * Queries one original using queryProof, revalidating before and after the call. For the
     * terminal statuses confirmed, cancelled, failed and stale, the server's confirmation hash
     * must equal the journal's.
     */
    private fun querySelected(
        value: GeneralizationCustomerClient,
        identity: CreditInstanceAccount,
        selected: CustomerGeneralizationOriginal,
    ) {
        archiveEligible = false
        work("正在查询所选原编号…") {
            val proof = queryProof ?: throw CreditIssue("generalization_demo_identity_changed")
            creditRequire(value.account() == identity, "generalization_demo_identity_changed")
            value.revalidate(identity, proof)
            val journal = journals(value, identity).forOriginal(selected)
            val result = value.query(identity, selected)
            value.revalidate(identity, proof)
            creditRequire(value.account() == identity && current(), "generalization_demo_identity_changed")
            if (result.status in setOf("confirmed", "cancelled", "failed", "stale")) {
                creditRequire(
                    journal.confirmationHash(selected) == result.confirmationHash,
                    "generalization_demo_confirmation_changed",
                )
            }
            val hasTerminalDecision = journal.hasTerminalDecision(selected)
            // Example: status "ready" with no terminal decision and bound cancellation available
            // gives candidates to review plus a cancel button. Status "running" gives cancel only.
            // Status "stale" gives archive only.
            val reviewable =
                result.status == "ready" && !hasTerminalDecision
            val cancellationPending = journal.cancellationPending(selected)
            val cancellable =
                boundCancellationAvailable &&
                    result.status in setOf("running", "ready") &&
                    (!hasTerminalDecision || cancellationPending)
            // The candidates become the working edits and the spinner adapter is rebuilt.
            // resumeCancel switches the cancel button to continuing a recorded cancellation.
            deliver {
                account = identity
                original = selected
                cancelEligible = cancellable
                archiveEligible = result.status in setOf("confirmed", "cancelled", "failed", "stale")
                resumeCancel = cancellationPending
                cancelTask.text = if (cancellationPending) "重新核对并继续取消" else "请求取消当前原编号"
                candidates = if (reviewable) result.variants else emptyList()
                edits = candidates.toMutableList()
                lastSelection = -1
                selection.adapter = ArrayAdapter(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    candidates.indices.map { "候选 ${it + 1}" },
                )
                resultTitle.setText("AI 讲稿候选")
                output.setText(candidates.firstOrNull().orEmpty())
                show(
                    "原编号：${selected.requestId}\n状态：${result.status}；${
                        when {
                            cancellationPending ->
                                "已记录取消意图；如仍需取消，可重新核对后主动继续，不能另存。"
                            hasTerminalDecision -> "已记录另存意图，只能查询，不自动重发。"
                            else -> "不会自动重发。"
                        }
                    }${
                        if (!boundCancellationAvailable) "\n当前服务未支持身份绑定的取消，请升级服务；离开页面不会停止云端生成。" else ""
                    }",
                )
            }
        }
    }

    /**
     * Requires a client, account, original and queryProof, plus archiveEligible. The job
     * re-queries the task and insists it is still terminal with the journaled confirmation hash,
     * then calls archiveCapabilities. If archiveState reports the task already archived, it only
     * updates the screen. Otherwise it prepares the archive and shows a review, and confirming
     * runs a second job that requires archiveOnce to return true.
     */
    private fun askArchiveTask() {
        val value = client ?: return
        val identity = account ?: return
        val selected = original ?: return
        val proof = queryProof ?: return
        if (!archiveEligible || !current() || busy) return
        work("正在核对服务归档能力和终态…") {
            // queryProof === proof fails if a newer query replaced the proof after the button was
            // pressed.
            creditRequire(queryProof === proof && value.account() == identity, "generalization_demo_identity_changed")
            value.revalidate(identity, proof)
            val journal = journals(value, identity).forOriginal(selected)
            val task = value.query(identity, selected)
            creditRequire(task.status in setOf("confirmed", "cancelled", "failed", "stale"), "generalization_not_archivable")
            creditRequire(
                journal.confirmationHash(selected) == task.confirmationHash,
                "generalization_demo_confirmation_changed",
            )
            value.archiveCapabilities(identity, selected)
            val archived = value.archiveState(identity, selected, task)
            value.revalidate(identity, proof)
            creditRequire(value.account() == identity && current(), "generalization_demo_identity_changed")
            if (archived) {
                deliver {
                    archiveEligible = false
                    show("服务端已归档原编号 ${selected.requestId}；本机原编号仍完整保留。创建新任务时在线核验归档以释放活跃容量。")
                }
                return@work
            }
            val prepared = value.archivePrepare(identity, selected, task, proof)
            value.revalidate(identity, proof)
            creditRequire(value.account() == identity && current(), "generalization_demo_identity_changed")
            val message =
                "原编号：${selected.requestId}\n\n${HumanReviewFormatting.format(prepared.preview)}\n\n归档后服务端保留完整记录与原编号；本机原记录仍保留；下次新建时须在线核验归档才能释放活跃容量。"
            deliver {
                busy = false
                controls()
                review("确认归档已结束任务", message) {
                    work("正在提交归档确认…") {
                        creditRequire(queryProof === proof && value.account() == identity, "generalization_demo_identity_changed")
                        value.revalidate(identity, proof)
                        creditRequire(value.archiveOnce(identity, selected, task, prepared, proof), "generalization_archive_changed")
                        value.revalidate(identity, proof)
                        creditRequire(value.account() == identity && current(), "generalization_demo_identity_changed")
                        deliver {
                            archiveEligible = false
                            show("服务端已确认归档原编号 ${selected.requestId}。本机原记录仍保留；新建时在线核验归档后可释放活跃容量。")
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirms through a plain dialog with no scroll gate. retry copies resumeCancel from the last
     * query and picks resumeCancellation instead of cancelOnce.
     */
    private fun askCancelTask() {
        val value = client ?: return
        val identity = account ?: return
        val selected = original ?: return
        val proof = queryProof ?: return
        if (!boundCancellationAvailable || !cancelEligible || !current() || busy) return
        val retry = resumeCancel
        dialog = AlertDialog.Builder(this)
            .setTitle(if (retry) "继续取消此原编号？" else "请求取消当前生成？")
            .setMessage(
                "将向服务${if (retry) "再次" else ""}请求取消原编号 ${selected.requestId}。此前请求可能已经送达；已产生的云服务费用可能仍需支付。不会自动重复请求，也不能另存本次结果。",
            )
            .setNegativeButton("返回", null)
            .setPositiveButton("请求取消") { _, _ ->
                cancelEligible = false
                // Candidates and edits are cleared before the job starts, so this result can no
                // longer be saved whatever the cancel outcome.
                candidates = emptyList()
                edits.clear()
                lastSelection = -1
                output.text.clear()
                work("正在请求取消…") {
                    creditRequire(queryProof === proof && value.account() == identity, "generalization_demo_identity_changed")
                    val journal = journals(value, identity).forOriginal(selected)
                    val status = if (retry) {
                        value.resumeCancellation(identity, selected, journal, proof)
                    } else {
                        value.cancelOnce(identity, selected, journal, proof)
                    }
                    deliver {
                        cancelEligible = false
                        candidates = emptyList()
                        edits.clear()
                        lastSelection = -1
                        output.text.clear()
                        show("原编号 ${selected.requestId}：${status.status}。请查询最终状态；不自动重复取消。")
                    }
                }
            }
            .create()
        dialog?.show()
    }

    /**
     * Saves the edited text of the selected candidate. source is the server's candidate at the
     * spinner index, and text is what the output field holds now. After trimming, the title must
     * be 1 to 200 characters and the text 1 to 12000, and both must be valid Unicode; a
     * 201-character title is rejected here.
     */
    private fun reviewConfirmation() {
        val value = client ?: return
        val identity = account ?: return
        val selected = original ?: return
        val index = selection.selectedItemPosition
        val source = candidates.getOrNull(index) ?: return
        val text = output.text.toString().trim()
        val title = resultTitle.text.toString().trim()
        if (text.isBlank() || text.length > 12_000 || title.isBlank() || title.length > 200 || !ServiceToolsModels.validUnicode(text) || !ServiceToolsModels.validUnicode(title)) {
            show("请填写有效标题和正文：标题最多 200 字，正文最多 12000 字。")
            return
        }
        work("正在准备另存审核…") {
            creditRequire(value.account() == identity, "generalization_demo_identity_changed")
            // The confirmation is prepared for review before anything is saved. As in prepare(),
            // busy is cleared so the review's confirm can start a job.
            val prepared = value.confirmation(identity, selected, index, source, title, text)
            val message = HumanReviewFormatting.format(prepared.preview)
            deliver {
                busy = false
                controls()
                review("核对候选与另存内容", message) {
                    confirm(value, identity, selected, prepared)
                }
            }
        }
    }

    private fun confirm(
        value: GeneralizationCustomerClient,
        identity: CreditInstanceAccount,
        selected: CustomerGeneralizationOriginal,
        prepared: CustomerGeneralizationConfirmation,
    ) {
        // Clears candidates before the job, so controls() disables save while it runs and a second
        // save cannot start.
        candidates = emptyList()
        edits.clear()
        lastSelection = -1
        cancelEligible = false
        work("正在保存确认原编号…") {
            creditRequire(value.account() == identity, "generalization_demo_identity_changed")
            // Confirms once through the original's journal. The result must report confirmed with
            // the prepared hash, otherwise it counts as a changed confirmation.
            val task = value.confirmOnce(
                identity,
                selected,
                prepared,
                journals(value, identity).forOriginal(selected),
            )
            creditRequire(
                task.status == "confirmed" && task.confirmationHash == prepared.hash,
                "generalization_demo_confirmation_changed",
            )
            deliver {
                candidates = emptyList()
                edits.clear()
                lastSelection = -1
                show("另存状态：${task.status}。请按原编号核对，不自动重发。")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // visible is restored only if invalidate() has never run. onPause always invalidates, so a
        // page that has been paused stays disabled.
        if (!invalid) visible = true
        controls()
    }

    override fun onPause() {
        invalidate()
        super.onPause()
    }

    override fun onDestroy() {
        // Invalidates first so the client is cancelled and the proofs closed before the listener
        // is removed and the worker is interrupted.
        invalidate()
        observer?.let { if (::prefs.isInitialized) prefs.unregisterOnSharedPreferenceChangeListener(it) }
        worker.shutdownNow()
        super.onDestroy()
    }
}
