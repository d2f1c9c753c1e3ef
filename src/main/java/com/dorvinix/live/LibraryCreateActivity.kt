/*
 * Lets the user create or edit one collection of the connected client's library, scripts or
 * products as chosen by an intent extra, and look up locally journaled request numbers. Every
 * network and journal step runs through work() on one background thread, and its results come back
 * through deliver(), which drops them once current() fails. The connection is captured once in
 * onCreate. Any change to the endpoint, token or session preferences, and any onPause or
 * onDestroy, calls invalidate(), which cancels clients, closes the review and clears the form.
 * Writes follow prepareReview, then showReview, then submit; look-ups go through listOriginals to
 * showPending and confirmPending, or to showOriginals and queryOriginal.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

// Creates or edits the connected client's scripts or products and lets the user query original local request numbers.
class LibraryCreateActivity : Activity() {
    /**
     * Main-thread handler used by deliver() to bring worker results back onto the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so background jobs run one at a time in submission order; onDestroy shuts
     * it down with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val barrier = ConnectionIdentityLifecycle.barrier
    /**
     * Read once from the intent; a missing extra means script mode.
     */
    private val productMode by lazy { intent.getBooleanExtra("productMode", false) }
    private val collection get() = if (productMode) "products" else "scripts"
    private val recordLabel get() = if (productMode) "商品" else "讲稿"
    /**
     * Order must match the spinner labels built in build(), because the selected spinner position
     * is used directly as an index into this list.
     */
    private val platforms = listOf("douyin", "channels", "kuaishou", "xiaohongshu", "jd", "meituan", "pinduoduo", "taobao", "baidu", "alipay", "bilibili", "tiktok")
    /**
     * Same positional pairing with the scenario spinner labels as the platforms list.
     */
    private val scenarios = listOf("ecommerce", "local_life", "knowledge", "leads", "brand", "cross_border")
    private lateinit var store: LocalStore
    /**
     * Connection snapshot with its barrier ticket, taken in onCreate; every client built here uses
     * its endpoint and token.
     */
    private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    private lateinit var prefs: android.content.SharedPreferences
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private lateinit var title: EditText; private lateinit var content: EditText; private lateinit var platform: Spinner; private lateinit var scenario: Spinner
    private lateinit var create: Button; private lateinit var query: Button; private lateinit var choose: Button; private lateinit var newScript: Button; private lateinit var status: TextView
    private var productForm: ProductWriteForm? = null
    /**
     * Volatile because the worker thread writes it and invalidate() reads it on the main thread.
     */
    @Volatile private var reader: InstanceContentApi? = null
    private var dialog: AlertDialog? = null
    /**
     * Script being edited; null together with productSelection means the next review is a create.
     */
    private var selection: LibraryEditSelection? = null
    private var productSelection: LibraryProductSelection? = null
    /**
     * Account the current selection was loaded for; prepareReview refuses to update when it
     * differs from the account read at review time.
     */
    private var selectionOwner: CreditInstanceAccount? = null
    @Volatile private var api: LibraryCreateApi? = null
    /**
     * serial grows with each work() call and each invalidate(), so only the latest job's finally
     * clears busy. visible and invalid are volatile because current() is also passed as ::current
     * to clients that call it off the main thread.
     */
    private var bound: BoundLibraryReview? = null; private var busy = false; private var serial = 0L; @Volatile private var visible = false; @Volatile private var invalid = false

    // True while the page is visible and the captured connection is still the stored one.
    private fun current(): Boolean = visible && !invalid && ::capture.isInitialized && barrier.current(capture.ticket) && store.profile().run { endpoint == capture.value.endpoint && token == capture.value.token }

    /**
     * FLAG_SECURE keeps the page out of screenshots and non-secure displays. The listener watches
     * three preference keys and invalidates on the UI thread; it is kept in a field so onDestroy
     * can unregister it.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore(this); capture = store.captureConnection(); prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key in setOf("endpoint", "tokenCipher", "session")) runOnUiThread { invalidate() } }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        this.listener = listener
        build()
    }

    /**
     * In product mode the product form's name and facts fields stand in for title and content, so
     * controls(), resetForm() and invalidate() work the same in both modes. The spinners are
     * created in both modes but are only shown for scripts. controls() at the end leaves
     * everything disabled until onResume sets visible.
     */
    private fun build() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(20), dp(20), dp(28)); setBackgroundColor(Color.rgb(20, 21, 24)) }
        root.addView(label("新建或编辑客户$recordLabel", 24f)); root.addView(label("选择已有${recordLabel}会替换当前输入；保存前核对客户及完整内容。发送结果未知时，只查询本机原编号。", 14f))
        choose = Button(this).apply { text = "选择本客户已有$recordLabel"; isAllCaps = false; setOnClickListener { listScripts(null) } }
        root.addView(choose)
        newScript = Button(this).apply { text = "改为新建$recordLabel"; isAllCaps = false; setOnClickListener { resetForm(); status.text = if (productMode) "新建商品；请填写名称及已确认资料。" else "新建讲稿；请填写标题和正文。" } }
        root.addView(newScript)
        if (productMode) { val form = ProductWriteForm(this); productForm = form; title = form.name; content = form.facts; root.addView(form.view) }
        else { title = input("讲稿标题（最多 200 字）", 200); content = input("讲稿正文（最多 50000 字）", 50000, true); root.addView(title); root.addView(content) }
        platform = spinner(listOf("抖音", "视频号", "快手", "小红书", "京东", "美团", "拼多多", "淘宝", "百度", "支付宝", "B站", "TikTok")); scenario = spinner(listOf("电商带货", "本地生活", "知识分享", "招商获客", "品牌介绍", "跨境"))
        if (!productMode) { root.addView(label("直播平台", 15f)); root.addView(platform); root.addView(label("直播场景", 15f)); root.addView(scenario) }
        create = Button(this).apply { text = "核对并创建$recordLabel"; isAllCaps = false; setOnClickListener { prepareReview() } }; root.addView(create)
        query = Button(this).apply { text = "查询本机原编号"; isAllCaps = false; setOnClickListener { listOriginals() } }; root.addView(query)
        status = label(if (productMode) "请填写商品名称及已确认资料。" else "请填写标题和正文。", 14f); root.addView(status)
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) }); controls()
    }
    /**
     * Converts dp to pixels by screen density; for example 20 at density 2.0 gives 40.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * isSaveEnabled is false here and on the other inputs, so Android does not restore their state
     * when the activity is recreated.
     */
    private fun label(text: String, size: Float) = TextView(this).apply { this.text = text; textSize = size; setTextColor(Color.rgb(245, 240, 230)); setPadding(0, dp(8), 0, dp(8)); isSaveEnabled = false }
    /**
     * LengthFilter caps what can be typed, which is why loadSelection refuses longer stored
     * content rather than letting it be cut off.
     */
    private fun input(hint: String, length: Int, multi: Boolean = false) = EditText(this).apply { this.hint = hint; setTextColor(Color.WHITE); setHintTextColor(Color.LTGRAY); isSaveEnabled = false; filters = arrayOf(InputFilter.LengthFilter(length)); if (multi) { minLines = 5; gravity = Gravity.TOP } }
    private fun spinner(items: List<String>) = Spinner(this).apply { adapter = ArrayAdapter(this@LibraryCreateActivity, android.R.layout.simple_spinner_dropdown_item, items); isSaveEnabled = false }
    /**
     * Returns early if called before build() has created the views. Every control is enabled only
     * while the page is current and no job is running.
     */
    private fun controls() { if (!::create.isInitialized) return; val enabled = current() && !busy; create.isEnabled = enabled; query.isEnabled = enabled; choose.isEnabled = enabled; newScript.isEnabled = enabled; title.isEnabled = enabled; content.isEnabled = enabled; platform.isEnabled = enabled; scenario.isEnabled = enabled; productForm?.setEnabled(enabled) }

    /**
     * Clearing both selections makes the next review a create again, and the button label is reset
     * to match.
     */
    private fun resetForm() { selection = null; productSelection = null; selectionOwner = null; title.text.clear(); content.text.clear(); productForm?.clear(); create.text = "核对并创建$recordLabel" }

    /**
     * invalid is never set back to false, so after any pause the page stays disabled for the rest
     * of this activity's life. Results still in flight are dropped because current() now fails.
     */
    private fun invalidate() {
        invalid = true; visible = false; serial++; reader?.cancel(); reader = null; api?.cancel(); api = null; dialog?.dismiss(); dialog = null; bound?.close(); bound = null; busy = false; selection = null; productSelection = null; selectionOwner = null
        if (::title.isInitialized) { title.text.clear(); content.text.clear(); productForm?.clear(); status.text = "页面或连接已变化；原编号仅能查询，不能自动重发。" }
        controls()
    }

    /**
     * Handles only the two identity-change codes and returns false for everything else. Its status
     * text replaces the one invalidate() just set.
     */
    private fun invalidateIdentity(error: Exception): Boolean {
        if ((error as? CreditIssue)?.code !in setOf("library_write_identity_changed", "credit_identity_changed")) return false
        invalidate()
        status.text = "客户身份已变化，已清空本页资料。请返回后重新核对当前客户；已发送的原编号仍保留，不会自动重发。"
        return true
    }

    /**
     * current() is checked before the barrier delivery and again inside it. stale runs whenever
     * the action did not run, either because the page was no longer current or because the barrier
     * did not call the block; prepareReview uses it to close an undelivered review.
     */
    private fun deliver(stale: () -> Unit = {}, action: () -> Unit) { main.post { var ran = false; if (current()) barrier.deliver(capture.ticket) { if (current()) { ran = true; action() } }; if (!ran) stale() } }

    /**
     * A call made while busy or not current is dropped, not queued. The id captured here lets the
     * finally block clear busy only if no newer job or invalidate() has bumped serial since; for
     * example, job 3 finishing after invalidate() raised serial to 4 leaves busy alone.
     */
    private fun work(message: String, job: () -> Unit) {
        if (!current() || busy) return
        busy = true; val id = ++serial; status.text = message; controls()
        worker.execute {
            // Identity-change codes are handled first by invalidateIdentity; any other CreditIssue
            // code is mapped to a message, and a plain exception or an unknown code falls through
            // to the generic message.
            try { job() } catch (error: Exception) { deliver { if (!invalidateIdentity(error)) status.text = when ((error as? CreditIssue)?.code) {
                "library_write_unsupported_metadata" -> "此${recordLabel}含特殊信息，当前服务不能安全修改；请选普通${recordLabel}。"
                "library_product_invalid" -> "商品资料格式无法确认，请重新读取完整资料。"
                "library_write_review_changed", "library_content_changed" -> "${recordLabel}或审核已变化，请重新读取；已发送的原编号只允许查询。"
                "library_write_content_too_long" -> "原${recordLabel}超过本版本 50000 字编辑上限，未载入以免截断。"
                "library_write_no_recovery", "library_write_recovery_changed", "library_write_recovery_ambiguous", "library_write_unreadable" -> "待处理的本机记录无法确认或已变化；请保留原文件，不会自动发送。"
                "library_write_close_pending", "library_write_local_unknown" -> "本机记录处理结果未确认，请重新打开核对；不会自动发送。"
                else -> "操作未确认：请核对连接、客户和服务写入开关；若已发送，只查询原编号。"
            } }
            }
                finally { deliver { if (id == serial) { busy = false; controls() } } }
        }
    }
    /**
     * The journal's records are bound to the hashed endpoint, the tenant, the tenant instance and
     * the write scope, so each account and scope sees only its own records; the keys come from the
     * same directory.
     */
    private fun journal(account: CreditInstanceAccount, scope: String) = LibraryWriteJournal(File(filesDir, "library-write-journal"), LibraryWriteBinding(LibraryWriteEndpoint.hash(capture.value.endpoint), account.tenantId, account.tenantInstanceId, scope), AndroidLibraryWriteKeys(File(filesDir, "library-write-journal")).crypto())
    private fun canQueryOriginal(record: LibraryWriteLocalRecord) = LibraryWriteQueryPolicy.canQuery(record)
    /**
     * A null cursor reads the first page, and the page's continuation is passed back through this
     * method to read the next one. The new reader replaces and cancels any earlier one, and
     * loadSelection later reuses it.
     */
    private fun listScripts(cursor: String?): Unit = work("正在读取本客户${recordLabel}…") {
        reader?.cancel(); val scripts = InstanceContentApi(capture.value.endpoint, capture.value.token, ::current); reader = scripts
        // The account is read again after the page fetch to detect an account switch during the
        // request.
        val account = scripts.account(); val page = scripts.page(account, collection, cursor)
        try {
            creditRequire(scripts.account() == account && current(), "library_write_identity_changed")
            // Every listed record must belong to the collection this page edits.
            val items = page.items; creditRequire(items.all { if (productMode) it is InstanceLibraryItem.Product else it is InstanceLibraryItem.Script }, "library_collection_invalid")
            deliver {
                // A selection loaded for another account is dropped.
                if (selectionOwner != null && selectionOwner != account) resetForm()
                // Record names go through HumanReviewFormatting.literal before display. "Next
                // page" is appended after the records, so any tapped index at or past items.size
                // means continue paging.
                val options = items.map { item -> val head = if (item is InstanceLibraryItem.Script) HumanReviewFormatting.literal(item.title) else HumanReviewFormatting.literal((item as InstanceLibraryItem.Product).name); "$head · 版本 ${item.revision}" }.toMutableList()
                if (page.continuation != null) options.add("读取下一页")
                // The empty message appears only when there are no records and no continuation.
                if (options.isEmpty()) status.text = "当前客户暂无$recordLabel。"
                else dialog = AlertDialog.Builder(this).setTitle("选择$recordLabel（将替换当前输入）").setItems(options.toTypedArray()) { _, index -> if (index < items.size) when (val item = items[index]) { is InstanceLibraryItem.Script -> loadSelection(account, item); is InstanceLibraryItem.Product -> loadProductSelection(account, item) } else listScripts(page.continuation) }.setNegativeButton("取消", null).show()
            }
        } finally { page.proof.close() }
    }

    /**
     * Depends on the reader left by listScripts; if invalidate() cleared it, the identity-changed
     * error is raised. A fresh first page is fetched only for its proof, which editable() uses to
     * check the item.
     */
    private fun loadSelection(owner: CreditInstanceAccount, item: InstanceLibraryItem.Script) = work("正在核对${recordLabel}和客户…") {
        val scripts = reader ?: throw CreditIssue("library_write_identity_changed")
        creditRequire(scripts.account() == owner && current(), "library_write_identity_changed")
        val page = scripts.page(owner, "scripts", null)
        try {
            val candidate = scripts.editable(owner, item, page.proof)
            creditRequire(scripts.account() == owner && current(), "library_write_identity_changed")
            // indexOf returns -1 for a code missing from the lists, and such a record is refused
            // because the spinners could not show it.
            val platformIndex = platforms.indexOf(item.platform); val scenarioIndex = scenarios.indexOf(item.scenario)
            creditRequire(platformIndex >= 0 && scenarioIndex >= 0, "library_write_unsupported_platform")
            // Longer content would be cut by the editor's length filter.
            creditRequire(candidate.content.length <= 50000, "library_write_content_too_long")
            deliver { selection = candidate; selectionOwner = owner; title.setText(item.title); content.setText(candidate.content); platform.setSelection(platformIndex); scenario.setSelection(scenarioIndex); create.text = "核对并修改$recordLabel"; status.text = "编辑版本 ${item.revision}；原关联商品保持不变，保存前再次审核。" }
        } finally { page.proof.close() }
    }

    /**
     * id, revision and updatedAt are removed before filling the form, because the update request
     * carries the record id and expected revision separately. selection is cleared so only the
     * product selection is active.
     */
    private fun loadProductSelection(owner: CreditInstanceAccount, item: InstanceLibraryItem.Product) = work("正在核对商品和客户…") {
        val scripts = reader ?: throw CreditIssue("library_write_identity_changed")
        creditRequire(scripts.account() == owner && current(), "library_write_identity_changed")
        val page = scripts.page(owner, "products", null)
        try { val candidate = scripts.editableProduct(owner, item, page.proof); creditRequire(scripts.account() == owner && current(), "library_write_identity_changed"); val before = candidate.before().filterKeys { it !in setOf("id", "revision", "updatedAt") }; deliver { productForm!!.load(before); selection = null; productSelection = candidate; selectionOwner = owner; create.text = "核对并修改商品"; status.text = "商品版本 ${item.revision}；完整资料已载入，保存前再次审核。" } } finally { page.proof.close() }
    }

    /**
     * The selection fields are copied on the UI thread before the background job runs. A snapshot
     * failure or a blank title or body stops here without starting work. An edited script keeps
     * its productId, and a new one sends null.
     */
    private fun prepareReview() {
        val editing = selection; val editingProduct = productSelection; val boundSelection = selectionOwner
        // Read the record from the form before the background review starts.
        val values = try { if (productMode) productForm!!.snapshot() else { val titleText = LibraryCreatePreview.trim(title.text.toString()); val contentText = LibraryCreatePreview.trim(content.text.toString()); if (titleText.isEmpty() || contentText.isEmpty()) { status.text = "请填写讲稿标题和正文。"; return }; mapOf("title" to titleText, "content" to contentText, "platform" to platforms[platform.selectedItemPosition], "scenario" to scenarios[scenario.selectedItemPosition], "productId" to editing?.item?.productId) } } catch (_: Exception) { status.text = "请检查商品名称、金额、库存和问答长度；未确认字段可留空。"; return }
        work("正在核对客户和资料…") {
            // Fresh clients are built for each review, and any earlier reader or write API is
            // cancelled first.
            reader?.cancel(); api?.cancel(); val scripts = InstanceContentApi(capture.value.endpoint, capture.value.token, ::current); val create = LibraryCreateApi(capture.value.endpoint, capture.value.token, ::current); reader = scripts; api = create
            // Only the owner and operator roles may write. An edit also needs its selection loaded
            // for the same account. The scope from status() goes into the request as expectedScope
            // and later binds the journal.
            val envelope = scripts.accountEnvelope(); val owner = CreditInstanceModels.account(envelope); creditRequire(owner.role in setOf("owner", "operator"), "library_write_forbidden"); creditRequire((editing == null && editingProduct == null) || boundSelection == owner, "library_write_identity_changed"); val scope = create.status(owner); val page = scripts.page(owner, collection, null)
            // The review is closed on any failure before it reaches the UI; the page proof is always closed.
            val approval = BoundLibraryReview.begin(barrier, capture, envelope)
            try {
                try {
                    // A new random requestId is made for each review. recordId and
                    // expectedRevision are null for a create.
                    val item = editingProduct?.item ?: editing?.item; val request = mapOf("requestId" to UUID.randomUUID().toString(), "expectedScope" to scope, "collection" to collection, "action" to if (item == null) "create" else "update", "recordId" to item?.id, "expectedRevision" to item?.revision, "record" to values)
                    // Product and script reviews go through separate calls, each given the
                    // selection being edited, or null for a create.
                    val review = if (productMode) create.reviewProduct(owner, request, page.proof, editingProduct) else create.review(owner, request, page.proof, editing)
                    // Recheck the account before the review is handed to the UI.
                    creditRequire(scripts.account() == owner && current(), "library_write_identity_changed"); approval.accept(request, review); deliver(stale = { approval.close() }) { bound?.close(); bound = approval; busy = false; controls(); showReview(owner, scope, approval, create, scripts) }
                } catch (error: Exception) { approval.close(); throw error }
            } finally { page.proof.close() }
        }
    }

    /**
     * Returns early, closing the review, if the page is no longer current. attach() returns the
     * screen token that screenValid checks before confirmation is allowed.
     */
    private fun showReview(account: CreditInstanceAccount, scope: String, review: BoundLibraryReview, api: LibraryCreateApi, scripts: InstanceContentApi) {
        if (!current()) { review.close(); return }
        val witness = review.humanReview(); val screen = witness.attach(); val display = witness.view
        val text = TextView(this).apply { this.text = display.identityDisplay + "\n\n" + display.requestDisplay + "\n\n修改前：\n" + display.beforeDisplay + "\n\n保存后：\n" + display.previewDisplay; textSize = 15f; setPadding(dp(18), dp(12), dp(18), dp(12)); setTextIsSelectable(true) }
        val scroll = ScrollView(this).apply { addView(text) }
        lateinit var confirm: Button
        // The positive button gets a null listener here and its real listener in onShowListener,
        // so a tap does not dismiss the dialog by default. Cancel and the negative button both
        // close the review and clear bound.
        val view = AlertDialog.Builder(this).setTitle("核对客户及完整$recordLabel").setView(scroll).setNegativeButton("取消") { _, _ -> review.close(); bound = null }.setPositiveButton(if (selection == null && productSelection == null) "确认创建" else "确认修改", null).create()
        dialog = view
        view.setOnCancelListener { review.close(); bound = null }
        view.setOnShowListener {
            // The button starts disabled and only refresh() enables it.
            confirm = view.getButton(AlertDialog.BUTTON_POSITIVE); confirm.isEnabled = false
            // Confirmation needs the whole review scrolled into view.
            fun refresh() { confirm.isEnabled = !scroll.canScrollVertically(1) && current() && witness.screenValid(screen) }
            // The posted refresh runs after layout, so a review short enough not to scroll becomes
            // confirmable without any scrolling.
            scroll.setOnScrollChangeListener { _, _, _, _, _ -> refresh() }; scroll.post(::refresh)
            // Both checks are repeated at tap time. If confirm() throws, the review is closed and
            // the user must start a new review.
            confirm.setOnClickListener { if (current() && witness.screenValid(screen)) try { val approval = witness.confirm(screen); view.dismiss(); dialog = null; submit(account, scope, review, approval, api, scripts) } catch (_: Exception) { review.close(); bound = null; status.text = "审核已失效，请重新核对。" } }
        }
        view.show()
    }

    /**
     * Runs the confirmed write once: it journals the request, sends it, then checks the server
     * response against the journaled record.
     */
    private fun submit(account: CreditInstanceAccount, scope: String, review: BoundLibraryReview, witness: HumanReviewSession.Approval, api: LibraryCreateApi, scripts: InstanceContentApi) = work("正在保存原编号并发送一次…") {
        creditRequire(scripts.account() == account && current(), "library_write_identity_changed")
        // prepare() writes the local record before anything is sent, so a request whose result is
        // unknown still has a requestId that can be looked up later.
        val store = journal(account, scope); val prepared = review.prepare(store, witness)
        try { review.dispatch(store, prepared, witness) { api.sendReviewed(account, it) }; val receipt = LibraryCreateReceipt.validate(account, prepared.copy(dispatched = true), api.submittedResponse()); creditRequire(scripts.account() == account && current(), "library_write_identity_changed"); deliver { status.text = "已${if (prepared.action == "create") "创建" else "修改"}$recordLabel。原编号：${receipt.requestId}；可随时按原编号核对。"; resetForm(); review.close(); bound = null } }
        // The send may already have reached the server, so the original number may only be queried.
        catch (error: Exception) { deliver { if (invalidateIdentity(error)) return@deliver; status.text = "发送结果未确认。原编号：${prepared.requestId}；请只查询，不要重发。"; review.close(); bound = null } }
    }

    /**
     * The scope from status() selects which journal binding is read. A journal that needs recovery
     * shows the pending record instead of the list.
     */
    private fun listOriginals() = work("正在读取当前客户的本机原编号…") {
        reader?.cancel(); api?.cancel(); val scripts = InstanceContentApi(capture.value.endpoint, capture.value.token, ::current); val writeApi = LibraryCreateApi(capture.value.endpoint, capture.value.token, ::current); reader = scripts; api = writeApi
        val account = scripts.account(); val store = journal(account, writeApi.status(account)); val snapshot = store.read(::current); creditRequire(scripts.account() == account && current(), "library_write_identity_changed")
        // busy is cleared inside the delivery so the dialog that follows can start a new job right
        // away.
        if (snapshot.needsRecovery) { val candidate = store.inspectPending(::current); creditRequire(scripts.account() == account && current(), "library_write_identity_changed"); deliver { busy = false; controls(); showPending(account, candidate, store, scripts) }; return@work }
        // Paging starts at the last page of the records.
        deliver { busy = false; controls(); if (snapshot.records.isEmpty()) status.text = "当前客户没有本机原编号。" else showOriginals(account, snapshot.records, LibraryWriteHistoryPaging.last(snapshot.records.size), writeApi, scripts) }
    }

    // Shows a pending local record; confirming it only updates the local record and never sends anything.
    private fun showPending(account: CreditInstanceAccount, candidate: LibraryWritePendingCandidate, store: LibraryWriteJournal, scripts: InstanceContentApi) {
        // A stale page shows nothing and the pending record stays in the journal.
        if (!current()) return
        val record = candidate.record
        // Three cases: not dispatched; dispatched and queryable under LibraryWriteQueryPolicy; or
        // dispatched without enough data to query.
        val fate = when { !record.dispatched -> "记录显示尚未派发：不会自动发送或补发。"; canQueryOriginal(record) -> "记录显示已标记派发：结果可能未知，之后只能主动查询原编号。"; else -> "记录显示已标记派发，但本页缺少可安全查询的信息；请保留原编号。" }
        val body = TextView(this).apply { text = "客户：${HumanReviewFormatting.literal(account.tenantName)}\n客户实例：${HumanReviewFormatting.literal(account.tenantInstanceId)}\n\n原编号：${record.requestId}\n请求摘要：${record.requestHash}\n本机内容摘要：${record.bodyHash}\n\n类型：${if (record.action == "update") "修改" else "新建"} · ${if (record.collection == "scripts") "讲稿" else "商品"}\n${if (record.targetId != null) "目标编号：${HumanReviewFormatting.literal(record.targetId)}\n原版本：${record.expectedRevision}\n" else ""}\n$fate\n\n此操作只确认本机记录，并会核对当前客户身份；不会提交资料或查询原编号。若信息不符，请取消并保留原文件。"; textSize = 15f; setPadding(dp(18), dp(12), dp(18), dp(12)); setTextIsSelectable(true) }
        val scroll = ScrollView(this).apply { addView(body) }
        val view = AlertDialog.Builder(this).setTitle("核对待处理的资料记录").setView(scroll).setNegativeButton("取消", null).setPositiveButton("确认本机记录", null).create(); dialog = view
        view.setOnShowListener {
            val button = view.getButton(AlertDialog.BUTTON_POSITIVE); button.isEnabled = false
            // Unlike the review dialog, this one only needs the text scrolled to the end and the
            // page still current.
            fun refresh() { button.isEnabled = current() && !scroll.canScrollVertically(1) }
            scroll.setOnScrollChangeListener { _, _, _, _, _ -> refresh() }; scroll.post(::refresh)
            button.setOnClickListener { if (current() && !scroll.canScrollVertically(1)) { view.dismiss(); dialog = null; confirmPending(account, candidate, store, scripts) } }
        }
        view.show()
    }

    /**
     * recoverChecked gets ::current so recovery can stop if the page becomes stale, and the
     * account is checked again after it returns.
     */
    private fun confirmPending(account: CreditInstanceAccount, candidate: LibraryWritePendingCandidate, store: LibraryWriteJournal, scripts: InstanceContentApi) = work("正在确认本机原编号…") {
        creditRequire(scripts.account() == account && current(), "library_write_identity_changed")
        val record = store.recoverChecked(candidate, ::current)
        creditRequire(scripts.account() == account && current(), "library_write_identity_changed")
        deliver { status.text = if (!record.dispatched) "本机记录已确认：${record.requestId}。该编号尚未派发，没有自动发送。" else if (canQueryOriginal(record)) "本机记录已确认：${record.requestId}。结果未知时，请主动查询原编号；没有自动重发。" else "本机记录已确认：${record.requestId}。本页暂不能安全查询，请保留原编号；没有自动重发。" }
    }

    /**
     * page is zero-based and shown to the user as page + 1. The paging layout gives the slice
     * bounds and whether previous and next pages exist.
     */
    private fun showOriginals(account: CreditInstanceAccount, records: List<LibraryWriteLocalRecord>, page: Int, api: LibraryCreateApi, scripts: InstanceContentApi) {
        if (!current()) return; val layout = LibraryWriteHistoryPaging.page(records.size, page); val shown = records.subList(layout.first, layout.endExclusive)
        val options = shown.map { "${it.requestId} · ${when { !it.dispatched -> "尚未发送"; canQueryOriginal(it) -> "可查询"; else -> "需保留原编号核对" }}" }.toMutableList(); val previous = layout.hasPrevious; if (previous) options.add("上一页"); if (layout.hasNext) options.add("下一页")
        // Taps past the shown records are navigation entries, matched by their label because
        // "previous" and "next" may each be present or absent. A record that cannot be queried
        // only gets a status message.
        dialog = AlertDialog.Builder(this).setTitle("选择原编号 · 第 ${page + 1} / ${layout.pages} 页").setItems(options.toTypedArray()) { _, index -> if (index < shown.size) { val selected = shown[index]; if (canQueryOriginal(selected)) queryOriginal(account, selected, api, scripts) else status.text = if (!selected.dispatched) "该编号尚未发送，不会自动补发。" else "本页暂不能安全查询，请保留原编号；不会自动重发。" } else if (options[index] == "上一页") showOriginals(account, records, page - 1, api, scripts) else showOriginals(account, records, page + 1, api, scripts) }.setNegativeButton("取消", null).show()
    }

    // Asks the server for the result of one original number.
    private fun queryOriginal(account: CreditInstanceAccount, original: LibraryWriteLocalRecord, api: LibraryCreateApi, scripts: InstanceContentApi) = work("正在查询原编号…") {
        // validate checks the server answer against the account and the journaled record before
        // any success is shown.
        creditRequire(scripts.account() == account && current(), "library_write_identity_changed"); val receipt = LibraryCreateReceipt.validate(account, original, api.query(account, original))
        creditRequire(scripts.account() == account && current(), "library_write_identity_changed"); deliver { status.text = "原编号 ${receipt.requestId} 已提交成功；${if (original.collection == "products") "商品" else "讲稿"}编号 ${receipt.recordId}。" }
    }

    /**
     * visible is restored only if no invalidate() has happened, so resuming after a pause leaves
     * the page disabled.
     */
    override fun onResume() { super.onResume(); if (!invalid) visible = true; controls() }
    /**
     * Any pause clears the form and closes the review and dialogs before the activity leaves the
     * foreground.
     */
    override fun onPause() { invalidate(); super.onPause() }
    /**
     * shutdownNow interrupts a running job, and any result it posts is dropped by deliver()
     * because invalidate() ran first.
     */
    override fun onDestroy() { invalidate(); listener?.let { if (::prefs.isInitialized) prefs.unregisterOnSharedPreferenceChangeListener(it) }; worker.shutdownNow(); super.onDestroy() }
}
