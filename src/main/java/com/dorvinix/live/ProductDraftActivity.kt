/*
 * Reads the current customer's product list, builds an AI script-drafting request from either a
 * chosen product or typed facts, submits it once, and later lets the user query, cancel, archive
 * or save a returned candidate. Every network or journal step runs on a single-thread worker
 * through work(), and every result comes back through deliver(), which checks current() and the
 * connection barrier ticket again before touching UI state. current() ties the page to the
 * connection captured in onCreate. A change to the watched preferences, onPause or onDestroy calls
 * invalidate(), which clears client, pages, account and all form text so a result from an old
 * identity cannot land. Each user decision first goes through review(), whose confirm button stays
 * disabled until the text is scrolled to its end.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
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
import java.util.concurrent.Executors

/** Customer-initiated AI script drafting from product library facts or manual facts. */
class ProductDraftActivity : Activity() {
    private lateinit var store: LocalStore
    /**
     * Connection profile and barrier ticket, taken once in onCreate. current() compares the live
     * store profile against this value, so a changed endpoint or token turns every later delivery
     * into a no-op.
     */
    private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    private val barrier = ConnectionIdentityLifecycle.barrier
    /**
     * A single thread, so queued blocks run one after another in submission order; busy
     * additionally stops work() from queuing a second block from the UI.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    @Volatile private var visible = false
    /**
     * Nothing in this class resets this flag once invalidate() sets it, so the page stays dead
     * until it is reopened.
     */
    @Volatile private var invalid = false
    /**
     * Replaced on the worker thread at each loadProducts run, and cancelled and nulled by
     * invalidate().
     */
    @Volatile private var client: ProductDraftClient? = null
    private var account: CreditInstanceAccount? = null
    /**
     * Holds the loaded product pages and their proof. It is closed whenever it is replaced or
     * cleared, and its proof is passed into the revalidate, prepare, submit, cancel and archive
     * calls.
     */
    private var pages: ProductDraftPages? = null
    /**
     * Value returned by client.status for the loaded account; prepare() sends it back as
     * expectedScope.
     */
    private var scope: String? = null
    /**
     * Null means the request uses manual facts; non-null means the product's id and revision are
     * sent and the manual field is ignored.
     */
    private var selected: InstanceLibraryItem.Product? = null
    private var original: ProductDraftOriginal? = null
    /**
     * Variants returned for the queried original. edits runs parallel to it and keeps the user's
     * changes for each candidate index.
     */
    private var candidates = emptyList<String>()
    private var edits = mutableListOf<String>()
    /**
     * Index whose text is currently in output, or -1 when none is, so the first spinner callback
     * does not overwrite a stored edit.
     */
    private var lastSelection = -1
    private var busy = false
    private var canArchive = false
    private var canCancel = false
    private var dialog: AlertDialog? = null
    /**
     * Server codes in the same order as the platform spinner labels built in build(). prepare()
     * indexes this list by the spinner position, so both lists must keep equal length and order.
     */
    private val platforms = listOf("douyin", "channels", "kuaishou", "xiaohongshu", "jd", "meituan", "pinduoduo", "taobao", "baidu", "alipay", "bilibili", "tiktok")
    /**
     * Indexed by the scenario spinner position in the same way, so its order must match the
     * scenario labels.
     */
    private val scenarios = listOf("ecommerce", "local_life", "knowledge", "leads", "brand", "cross_border")

    private lateinit var status: TextView
    private lateinit var load: Button
    private lateinit var productLabel: TextView
    private lateinit var products: LinearLayout
    private lateinit var previous: Button
    private lateinit var next: Button
    private lateinit var platform: Spinner
    private lateinit var scenario: Spinner
    private lateinit var count: Spinner
    private lateinit var theme: EditText
    private lateinit var extra: EditText
    private lateinit var points: EditText
    private lateinit var scene: EditText
    private lateinit var manual: EditText
    private lateinit var style: EditText
    private lateinit var forbidden: EditText
    private lateinit var generate: Button
    private lateinit var query: Button
    private lateinit var cancel: Button
    private lateinit var archive: Button
    private lateinit var selection: Spinner
    private lateinit var title: EditText
    private lateinit var output: EditText
    private lateinit var save: Button

    /**
     * Converts density-independent pixels to pixels, truncating the result; for example, 20 at
     * density 2.75 gives 55.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * True only while the page is visible and not invalidated, the capture exists, the barrier
     * still accepts the captured ticket, and the stored profile still has the captured endpoint
     * and token. It is called from both threads and is handed as the liveness callback to the
     * client and the journals.
     */
    internal fun current(): Boolean {
        if (!visible || invalid || !::capture.isInitialized) return false
        if (!barrier.current(capture.ticket)) return false
        val now = store.profile()
        return now.endpoint == capture.value.endpoint && now.token == capture.value.token
    }

    /**
     * Gives each customer's local journal its own directory under filesDir, named by a digest of a
     * fixed label, the client's endpoint hash, the tenant id and the tenant instance id. A
     * different endpoint or instance therefore resolves to a different directory. ::current is
     * passed so the journals can check whether the page is still live.
     */
    private fun journals(client: ProductDraftClient, identity: CreditInstanceAccount): ProductDraftJournals {
        val directory = ProductDraftModels.digest(listOf(
            "kirin-product-draft-journal-1",
            client.getEndpointHash(),
            identity.tenantId,
            identity.tenantInstanceId,
        ))
        return ProductDraftJournals(File(File(filesDir, "kirin_customer_product_draft"), directory), ::current)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps customer facts and drafts out of screenshots and insecure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore(this)
        capture = store.captureConnection()
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // A change to the endpoint, token cipher or session key invalidates the page on the UI
        // thread; other keys are ignored.
        val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher", "session")) runOnUiThread { invalidate() }
        }
        prefs.registerOnSharedPreferenceChangeListener(changes)
        // Kept so onDestroy can unregister the same instance.
        listener = changes
        build()
    }

    private fun build() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(30))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        // Each helper adds its view to root as soon as it is called, so the order of the calls
        // below is the order on screen.
        fun label(value: String, size: Float = 15f): TextView = TextView(this).apply {
            text = value
            textSize = size
            setTextColor(Color.rgb(235, 220, 190))
            setPadding(0, dp(9), 0, dp(9))
        }.also { root.addView(it) }
        fun input(hint: String, minimumLines: Int = 1): EditText = EditText(this).apply {
            this.hint = hint
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            minLines = minimumLines
            // With saving disabled, Android does not restore typed text after the activity is
            // recreated, so each instance starts with empty fields.
            isSaveEnabled = false
        }.also { root.addView(it) }
        fun button(value: String, click: () -> Unit): Button = Button(this).apply {
            text = value
            isAllCaps = false
            setOnClickListener { click() }
        }.also { root.addView(it) }
        fun spinner(values: List<String>): Spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@ProductDraftActivity, android.R.layout.simple_spinner_dropdown_item, values)
            isSaveEnabled = false
        }.also { root.addView(it) }

        label("AI 创建新讲稿", 24f)
        label("先核对资料，再生成和另存。生成可能产生模型费用；离开页面不代表云端停止。未填写事实时要求只生成通用框架；生成后请人工核对，模型仍可能出错。")
        status = label("请读取当前客户资料。")
        load = button("读取当前客户商品及服务状态") { loadProducts() }
        productLabel = label("事实来源：手动填写（可留空）")
        // Switches back to manual facts directly, without a network call; the manual field is
        // re-enabled here rather than through controls().
        button("改用手动填写事实") {
            selected = null
            productLabel.text = "事实来源：手动填写（可留空）"
            manual.isEnabled = true
        }
        products = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(products)
        previous = button("上一页商品") { navigate(true) }
        next = button("下一页商品") { navigate(false) }
        label("平台")
        platform = spinner(listOf("抖音", "视频号", "快手", "小红书", "京东", "美团", "拼多多", "淘宝", "百度", "支付宝", "B站", "TikTok"))
        label("场景")
        scenario = spinner(listOf("电商带货", "本地生活", "知识分享", "获客", "品牌", "跨境"))
        theme = input("主题（必填）")
        extra = input("希望涵盖的内容（可选）", 2)
        points = input("希望突出的卖点（可选；请自行核实）", 2)
        scene = input("展示场景（可选）", 2)
        manual = input("手动事实（可选；选择商品时不使用）", 3)
        style = input("表达风格（可选）")
        forbidden = input("禁用词：每行一条", 2)
        label("候选数量")
        count = spinner(listOf("1 版", "2 版", "3 版"))
        generate = button("审核资料并生成") { prepare() }
        query = button("查询本机原编号") { queryOriginal() }
        cancel = button("请求取消当前任务") { askCancel() }
        archive = button("核对并归档已结束任务") { askArchive() }
        label("选择候选，编辑并审核后另存")
        // Starts with no entries; querySelected installs an adapter with one entry per returned
        // candidate.
        selection = spinner(emptyList())
        title = input("另存标题")
        output = input("候选内容", 6)
        save = button("审核候选并另存") { prepareSave() }
        // Before switching, the current output text is stored at the previously shown index. For
        // example, after editing candidate 1 and picking candidate 2, edits[0] keeps the edited
        // text and output shows edits[1]. Positions outside edits are ignored.
        selection.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (lastSelection in edits.indices) edits[lastSelection] = output.text.toString()
                if (position !in edits.indices) return
                lastSelection = position
                output.setText(edits[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            addView(root)
        })
        // visible is still false before onResume, so this first pass disables every action.
        controls()
    }

    /**
     * Derives every button's enabled state from current(), busy and the loaded state, and is
     * called after each change to them. For example, with pages loaded but no original, cancel,
     * archive and save stay disabled while generate depends on scope.
     */
    private fun controls() {
        // The preference listener is registered before build(), so an invalidate() through that
        // listener can reach here before the views exist.
        if (!::save.isInitialized) return
        val enabled = current() && !busy
        load.isEnabled = enabled
        query.isEnabled = enabled && client != null && account != null && pages != null
        generate.isEnabled = enabled && scope != null && pages != null
        previous.isEnabled = enabled && pages?.hasPrevious == true
        next.isEnabled = enabled && pages?.next != null
        cancel.isEnabled = enabled && canCancel && original != null
        archive.isEnabled = enabled && canArchive && original != null
        save.isEnabled = enabled && candidates.isNotEmpty() && original != null
        manual.isEnabled = enabled && selected == null
    }

    private fun show(value: String) {
        if (::status.isInitialized) status.text = value
    }

    /**
     * Marks the page invalid for good, cancels the client and closes the pages, which releases
     * their proof. It also dismisses any open review dialog and clears every form field, so
     * nothing from the previous identity stays visible or submittable. The isInitialized checks
     * let it run before build() has finished.
     */
    private fun invalidate() {
        invalid = true
        visible = false
        client?.cancel()
        client = null
        pages?.close()
        pages = null
        account = null
        scope = null
        selected = null
        original = null
        candidates = emptyList()
        edits.clear()
        lastSelection = -1
        canCancel = false
        canArchive = false
        dialog?.dismiss()
        dialog = null
        if (::products.isInitialized) products.removeAllViews()
        if (::productLabel.isInitialized) productLabel.text = "事实来源已清除"
        if (::output.isInitialized) output.text.clear()
        if (::title.isInitialized) title.text.clear()
        if (::manual.isInitialized) manual.text.clear()
        if (::theme.isInitialized) theme.text.clear()
        if (::extra.isInitialized) extra.text.clear()
        if (::points.isInitialized) points.text.clear()
        if (::scene.isInitialized) scene.text.clear()
        if (::style.isInitialized) style.text.clear()
        if (::forbidden.isInitialized) forbidden.text.clear()
        show("页面或客户身份已变化，请重新打开并查询原编号。")
        controls()
    }

    /**
     * Posts to the main thread and runs action only if current() holds both before and inside
     * barrier.deliver for the captured ticket; otherwise the action is dropped without notice.
     */
    private fun deliver(action: () -> Unit) {
        main.post { if (current()) barrier.deliver(capture.ticket) { if (current()) action() } }
    }

    /**
     * Starts block on the worker only when the page is live and idle. busy is set here on the main
     * thread and is cleared by the delivery in finally. If that delivery is dropped because the
     * page is no longer current, busy stays true. Blocks that end in a review dialog clear busy
     * themselves first, so the dialog's accept can start the next work().
     */
    private fun work(message: String, block: () -> Unit) {
        if (!current() || busy) return
        busy = true
        show(message)
        controls()
        worker.execute {
            try {
                block()
            } catch (exception: Exception) {
                deliver {
                    val issue = exception as? CreditIssue
                    val api = exception as? ApiException
                    when {
                        // Identity-change codes from either error type tear the page down instead
                        // of showing a message.
                        issue?.code in setOf("product_draft_identity_changed", "credit_identity_changed") -> invalidate()
                        api?.errorCode in setOf("tenant_identity_changed", "tenant_instance_changed") -> invalidate()
                        else -> show(when {
                            api?.code == 404 -> "服务尚未支持此功能，请联系管理员升级。"
                            api?.errorCode == "product_draft_not_enabled" -> "服务未启用商品讲稿生成，请联系管理员配置。"
                            issue?.code == "product_draft_original_exists" -> "当前原编号容量已满或编号已存在；请核对已结束任务并归档，原记录不会删除。"
                            api?.errorCode in setOf("product_draft_capacity", "product_draft_archive_capacity") -> "服务端任务容量已满；请核对并归档已结束任务，或联系管理员。"
                            issue?.code?.startsWith("product_draft_recovery_") == true -> "历史编号不一致、任务仍在进行或结果未知；请保留编号并逐一核对其他设备，暂不新建。"
                            issue?.code?.contains("storage") == true -> "本机原编号记录无法确认，请保留记录并联系支持。"
                            else -> "操作未确认。若已有原编号，请查询原编号，勿重复提交。"
                        })
                    }
                }
            } finally {
                // Posted even after a failure, so the buttons come back whenever the page is still
                // current.
                deliver {
                    busy = false
                    controls()
                }
            }
        }
    }

    private fun loadProducts() {
        if (!current() || busy) return
        // Checked before any state is reset, so a missing configuration leaves the current page
        // untouched.
        if (capture.value.endpoint.isBlank() || capture.value.token.isBlank()) {
            show("尚未配置客户服务地址或访问令牌，请先到“连接与设备”设置。")
            return
        }
        // Old state is cleared on the main thread before the worker starts, so nothing from the
        // previous load can be selected while the new load runs.
        pages?.close()
        pages = null
        account = null
        selected = null
        scope = null
        original = null
        candidates = emptyList()
        edits.clear()
        lastSelection = -1
        canCancel = false
        canArchive = false
        output.text.clear()
        title.text.clear()
        products.removeAllViews()
        work("正在读取客户资料…") {
            // Any client from an earlier load is cancelled before its replacement is stored in
            // client.
            client?.cancel()
            val replacement = ProductDraftClient(
                capture.value.endpoint,
                capture.value.token,
                ::current,
                barrier,
                capture.ticket,
            ).also { client = it }
            val identity = replacement.account()
            // Only the owner and operator roles may continue; any other role fails with
            // product_draft_forbidden.
            creditRequire(identity.role in setOf("owner", "operator"), "product_draft_forbidden")
            val draftScope = replacement.status(identity)
            val page = replacement.products(identity)
            // After the page fetch, revalidate and a second account read confirm that the identity
            // did not change meanwhile. On failure the proof is closed here, because ownership
            // passes to ProductDraftPages only after both checks succeed.
            try {
                replacement.revalidate(identity, page.proof)
                creditRequire(replacement.account() == identity && current(), "product_draft_identity_changed")
            } catch (error: Exception) {
                page.proof.close()
                throw error
            }
            val owned = ProductDraftPages()
            owned.accept(page, null)
            // Posted directly instead of through deliver(), so that owned is closed rather than
            // left open when the page is no longer current or the barrier does not run the block;
            // transferred records whether pages took ownership.
            main.post {
                var transferred = false
                if (current()) barrier.deliver(capture.ticket) {
                    if (!current()) return@deliver
                    pages?.close()
                    pages = owned
                    account = identity
                    scope = draftScope
                    selected = null
                    productLabel.text = "事实来源：手动填写（可留空）"
                    renderProducts()
                    transferred = true
                    controls()
                }
                if (!transferred) owned.close()
            }
        }
    }

    /**
     * Rebuilds one button per product on the current page. Tapping one only sets selected and the
     * label and disables the manual field; it makes no network call.
     */
    private fun renderProducts() {
        val currentPage = pages ?: return
        products.removeAllViews()
        currentPage.products.forEach { item ->
            Button(this).apply {
                text = "使用商品：${HumanReviewFormatting.literal(item.name)}"
                isAllCaps = false
                setOnClickListener {
                    selected = item
                    productLabel.text = "事实来源：商品库 · ${HumanReviewFormatting.literal(item.name)}（版本 ${item.revision}）"
                    manual.isEnabled = false
                }
            }.also { products.addView(it) }
        }
        show("客户：${account?.tenantName} · 第 ${currentPage.pageNumber} 页。选择商品或填写手动事实。")
    }

    /**
     * Going back uses previousCursor(); going forward uses next. The elvis return covers only the
     * forward branch, so it stops when there is no next page.
     */
    private fun navigate(back: Boolean) {
        val currentPage = pages ?: return
        val currentClient = client ?: return
        val identity = account ?: return
        val cursor = if (back) currentPage.previousCursor() else currentPage.next ?: return
        work("正在核对商品分页…") {
            // Revalidated both before and after the fetch, so a page fetched across an identity
            // change is rejected and its proof closed.
            currentClient.revalidate(identity, currentPage.proof)
            val page = currentClient.products(identity, cursor)
            try {
                currentClient.revalidate(identity, currentPage.proof)
                creditRequire(currentClient.account() == identity && current(), "product_draft_identity_changed")
            } catch (error: Exception) {
                page.proof.close()
                throw error
            }
            main.post {
                var transferred = false
                if (current()) barrier.deliver(capture.ticket) {
                    // A result is dropped when another load has replaced pages since this
                    // navigation started. If accept throws, pages is cleared and the user is asked
                    // to reload.
                    if (!current() || pages !== currentPage) return@deliver
                    runCatching {
                        currentPage.accept(page, cursor, back)
                        selected = null
                        productLabel.text = "事实来源：手动填写（可留空）"
                        renderProducts()
                        transferred = true
                    }.onFailure {
                        pages = null
                        show("商品分页已变化，请重新读取。")
                    }
                    controls()
                }
                // Whenever the page was not accepted, its proof is closed here.
                if (!transferred) page.proof.close()
            }
        }
    }

    /**
     * Reads all form values on the main thread before the worker starts; the worker uses only
     * these copies.
     */
    private fun prepare() {
        val currentClient = client ?: return
        val identity = account ?: return
        val visiblePages = pages ?: return
        val expectedScope = scope ?: return
        val selectedProduct = selected
        val themeText = theme.text.toString().trim()
        val extraText = extra.text.toString().trim()
        val pointsText = points.text.toString().trim()
        val sceneText = scene.text.toString().trim()
        // Manual facts are sent as an empty string when a product is selected, and they are not
        // trimmed, unlike the other fields.
        val factsText = if (selectedProduct != null) "" else manual.text.toString()
        val styleText = style.text.toString().trim()
        // Blank optional lines are filtered out; for example, with only the theme and the scene
        // filled, the prompt is the theme line and the scene line joined by one newline.
        val promptText = listOf(
            "主题：$themeText",
            if (extraText.isNotBlank()) "希望涵盖：$extraText" else "",
            if (pointsText.isNotBlank()) "希望突出：$pointsText" else "",
            if (sceneText.isNotBlank()) "展示场景：$sceneText" else "",
        ).filter { it.isNotBlank() }.joinToString("\n")
        // A parse failure shows a message and returns before any work is queued.
        val forbiddenWords = runCatching { LiveCheckPolicy.parseForbiddenWords(forbidden.text.toString()) }
            .getOrElse {
                show("禁用词无效。每行填写一条。")
                return
            }
        // Lengths are counted in UTF-16 chars after trimming, except the manual facts; for
        // example, a 12001-char prompt is refused locally.
        if (
            themeText.isBlank() ||
            promptText.length > 12000 ||
            factsText.length > 12000 ||
            styleText.length > 1500
        ) {
            show("请填写主题；内容、手动事实最多 12000 字，风格最多 1500 字。")
            return
        }
        // A fresh requestId is made on every prepare. variantCount is the spinner position plus
        // one, so the third entry requests 3.
        val request = mapOf(
            "requestId" to UUID.randomUUID().toString(),
            "expectedScope" to expectedScope,
            "productId" to selectedProduct?.id,
            "productRevision" to selectedProduct?.revision,
            "manualFacts" to factsText,
            "prompt" to promptText,
            "platform" to platforms[platform.selectedItemPosition],
            "scenario" to scenarios[scenario.selectedItemPosition],
            "style" to styleText,
            "forbiddenWords" to forbiddenWords,
            "variantCount" to count.selectedItemPosition + 1,
        )
        work("正在核对事实和生成设置…") {
            // The server preview is checked against the same proof afterwards, and the account
            // must still match before the review is shown.
            val prepared = currentClient.prepare(
                identity,
                request,
                visiblePages.proof,
                selectedProduct?.name,
            )
            currentClient.revalidate(identity, visiblePages.proof)
            creditRequire(currentClient.account() == identity && current(), "product_draft_identity_changed")
            val body = "事实与用户填写的提示词分开显示。请核实所有事实与设置，生成可能产生费用。\n\n${HumanReviewFormatting.format(prepared.preview)}"
            deliver {
                // busy is cleared before the dialog opens, so the accept handler's submit can pass
                // the guard in work().
                busy = false
                controls()
                review("核对后生成", body) {
                    submit(currentClient, identity, prepared)
                }
            }
        }
    }

    /**
     * Shows the body in a scrollable dialog. Its confirm button runs accepted only while the page
     * is current, and only after the user has reached the end of the text.
     */
    private fun review(title: String, body: String, accepted: () -> Unit) {
        if (!current()) return
        val message = TextView(this).apply {
            text = body
            textSize = 15f
            setPadding(dp(16), dp(16), dp(16), dp(16))
            setTextIsSelectable(true)
        }
        val scroll = ScrollView(this).apply { addView(message) }
        val shown = AlertDialog.Builder(this).setTitle(title).setView(scroll)
            .setNegativeButton("返回", null)
            .setPositiveButton("已核对", null).create()
        // Stored so invalidate() can dismiss it when the identity changes.
        dialog = shown
        shown.setOnShowListener {
            val accept = shown.getButton(AlertDialog.BUTTON_POSITIVE)
            accept.isEnabled = false
            // Confirmation is only possible once the whole text has been scrolled to the end.
            fun update() {
                // canScrollVertically(1) turns false at the bottom; a text short enough to need no
                // scrolling is enabled by the posted first update.
                accept.isEnabled = current() && !scroll.canScrollVertically(1)
            }
            scroll.setOnScrollChangeListener { _: View, _, _, _, _ -> update() }
            scroll.post { update() }
            // Replacing the button's click handler stops the default dismiss, so a stale page
            // cannot accept by a tap.
            accept.setOnClickListener {
                if (current()) {
                    shown.dismiss()
                    dialog = null
                    accepted()
                }
            }
        }
        shown.show()
    }

    /**
     * Kotlin evaluates arguments before the call, so journalForNewChecked records the original in
     * the local journal before submitOnceChecked sends anything. The proof is read from the live
     * pages field on the worker thread.
     */
    private fun submit(
        currentClient: ProductDraftClient,
        identity: CreditInstanceAccount,
        prepared: ProductDraftPrepared,
    ) {
        work("正在保存原编号并提交…") {
            val proof = pages?.proof ?: throw CreditIssue("product_draft_identity_changed")
            val created = currentClient.submitOnceChecked(
                identity,
                prepared,
                currentClient.journalForNewChecked(
                    identity,
                    prepared.original,
                    journals(currentClient, identity),
                    proof,
                ),
                proof,
            )
            deliver {
                // After a submit the candidates and the cancel and archive flags are reset; the
                // user must query to see progress, because nothing here polls or resends.
                original = prepared.original
                candidates = emptyList()
                output.text.clear()
                canCancel = false
                canArchive = false
                show("原编号 ${prepared.original.requestId} 已提交，状态 ${created.status}。请手动查询；不会自动重发。")
            }
        }
    }

    /**
     * Reads every journal entry for this customer and requires each one to match the client's
     * endpoint hash, tenant id and instance id before any entry is offered.
     */
    private fun queryOriginal() {
        val currentClient = client ?: return
        val identity = account ?: return
        val visiblePages = pages ?: return
        work("正在读取本机原编号…") {
            currentClient.revalidate(identity, visiblePages.proof)
            creditRequire(currentClient.account() == identity, "product_draft_identity_changed")
            val stored = journals(currentClient, identity).all()
            creditRequire(stored.all {
                it.first.endpointHash == currentClient.getEndpointHash() &&
                    it.first.tenantId == identity.tenantId &&
                    it.first.instanceId == identity.tenantInstanceId
            }, "product_draft_identity_changed")
            deliver {
                busy = false
                controls()
                when {
                    stored.isEmpty() -> show("当前客户没有本机原编号。")
                    // A single entry is queried at once through another deliver; with several
                    // entries the user picks one from a list.
                    stored.size == 1 -> deliver { querySelected(currentClient, identity, stored.single().first) }
                    else -> dialog = AlertDialog.Builder(this).setTitle("选择原编号")
                        .setItems(stored.map { it.first.requestId }.toTypedArray()) { _, index ->
                            querySelected(currentClient, identity, stored[index].first)
                        }.setNegativeButton("返回", null).show()
                }
            }
        }
    }

    /**
     * Queries one original on the server. For terminal statuses the server's confirmation hash
     * must equal the one recorded in the local journal, or the query fails.
     */
    private fun querySelected(
        currentClient: ProductDraftClient,
        identity: CreditInstanceAccount,
        item: ProductDraftOriginal,
    ) {
        work("正在查询原编号…") {
            val journal = journals(currentClient, identity).forOriginal(item)
            val summary = currentClient.query(identity, item)
            if (summary.status in setOf("confirmed", "cancelled", "failed", "stale")) {
                creditRequire(
                    journal.confirmationHash(item) == summary.confirmationHash,
                    "product_draft_confirmation_changed",
                )
            }
            // A terminal decision recorded in the local journal blocks cancelling and hides the
            // candidates, whatever the server reports.
            val hasTerminalDecision = journal.hasTerminalDecision(item)
            deliver {
                original = item
                // For example, ready with no local decision enables cancel and shows the
                // candidates; confirmed enables archive only and shows none.
                canCancel = !hasTerminalDecision && summary.status in setOf("running", "ready")
                canArchive = summary.status in setOf("confirmed", "cancelled", "failed", "stale")
                candidates = if (!hasTerminalDecision && summary.status == "ready") {
                    summary.variants
                } else {
                    emptyList()
                }
                // edits is a fresh copy, and lastSelection is reset, so the spinner's first
                // callback cannot write old text into the new list.
                edits = candidates.toMutableList()
                lastSelection = -1
                selection.adapter = ArrayAdapter(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    candidates.indices.map { "候选 ${it + 1}" },
                )
                title.setText("AI 讲稿候选")
                output.setText(candidates.firstOrNull().orEmpty())
                show("原编号 ${item.requestId}：${summary.status}。${if (hasTerminalDecision) "已记录终结操作，仅查询核对。" else "不会自动重发。"}")
            }
        }
    }

    /**
     * Asks before requesting cancellation. canCancel, candidates and output are cleared on the
     * main thread before the worker runs, so this result can no longer be saved.
     */
    private fun askCancel() {
        val currentClient = client ?: return
        val identity = account ?: return
        val visiblePages = pages ?: return
        val item = original ?: return
        if (!canCancel) return
        // Stored so invalidate() can dismiss it.
        dialog = AlertDialog.Builder(this).setTitle("请求取消生成？")
            .setMessage("原编号 ${item.requestId}。请求可能已送达，已发生费用可能仍需支付。取消后不能另存本次结果。")
            .setNegativeButton("返回", null)
            .setPositiveButton("请求取消") { _, _ ->
                canCancel = false
                candidates = emptyList()
                output.text.clear()
                work("正在请求取消…") {
                    val summary = currentClient.cancelOnce(
                        identity,
                        item,
                        journals(currentClient, identity).forOriginal(item),
                        visiblePages.proof,
                    )
                    deliver {
                        show("原编号 ${item.requestId}：${summary.status}。请查询最终状态；不会自动重发。")
                    }
                }
            }.show()
    }

    /**
     * Re-queries the original and requires a terminal status with a matching confirmation hash. It
     * then checks archive support and the current archive state. An already archived original
     * stops there; otherwise a server preview is reviewed before archiveOnce runs.
     */
    private fun askArchive() {
        val currentClient = client ?: return
        val identity = account ?: return
        val visiblePages = pages ?: return
        val item = original ?: return
        if (!canArchive || !current() || busy) return
        work("正在核对服务端归档能力…") {
            currentClient.revalidate(identity, visiblePages.proof)
            val journal = journals(currentClient, identity).forOriginal(item)
            val summary = currentClient.query(identity, item)
            creditRequire(
                summary.status in setOf("confirmed", "cancelled", "failed", "stale") &&
                    journal.confirmationHash(item) == summary.confirmationHash,
                "product_draft_archive_changed",
            )
            currentClient.archiveCapabilities(identity, item)
            val archived = currentClient.archiveState(identity, item, summary)
            currentClient.revalidate(identity, visiblePages.proof)
            // Already archived on the server: only the flag and the message change, with no second
            // review.
            if (archived) {
                deliver {
                    canArchive = false
                    show("原编号 ${item.requestId} 已归档，原记录仍保留。")
                }
                return@work
            }
            val archivePreparation = currentClient.archivePrepare(identity, item, summary, visiblePages.proof)
            currentClient.revalidate(identity, visiblePages.proof)
            creditRequire(currentClient.account() == identity && current(), "product_draft_identity_changed")
            val reviewText =
                "原编号：${item.requestId}\n\n${HumanReviewFormatting.format(archivePreparation.preview)}\n\n" +
                    "归档保留完整记录；下次创建时在线核对已归档编号。"
            deliver {
                busy = false
                controls()
                review("核对归档已结束任务", reviewText) {
                    work("正在提交归档…") {
                        // pages must still be the same object that produced the preview, so a
                        // reload between the review and the submission fails with an identity
                        // change.
                        creditRequire(this.pages === visiblePages && currentClient.account() == identity, "product_draft_identity_changed")
                        creditRequire(
                            currentClient.archiveOnce(identity, item, summary, archivePreparation, visiblePages.proof),
                            "product_draft_archive_changed",
                        )
                        currentClient.revalidate(identity, visiblePages.proof)
                        creditRequire(currentClient.account() == identity && current(), "product_draft_identity_changed")
                        deliver {
                            canArchive = false
                            show("原编号 ${item.requestId} 已归档；本机和服务端记录仍保留。")
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the spinner position as the candidate index and stops when that index has no candidate.
     * The title must be 1 to 200 characters and the body 1 to 12000, both counted after trimming.
     */
    private fun prepareSave() {
        val currentClient = client ?: return
        val identity = account ?: return
        val item = original ?: return
        val index = selection.selectedItemPosition
        val candidate = candidates.getOrNull(index) ?: return
        val saveTitle = title.text.toString().trim()
        val content = output.text.toString().trim()
        if (saveTitle.isBlank() || saveTitle.length > 200 || content.isBlank() || content.length > 12000) {
            show("请填写标题和正文。标题最多 200 字，正文最多 12000 字。")
            return
        }
        work("正在准备另存审核…") {
            // The server confirmation covers the candidate as returned and the edited title and
            // content together, and its preview is what the user reviews.
            val confirmation = currentClient.confirmation(identity, item, index, candidate, saveTitle, content)
            val preview = HumanReviewFormatting.format(confirmation.preview)
            deliver {
                busy = false
                controls()
                review("核对候选与另存内容", preview) {
                    confirm(currentClient, identity, item, index, saveTitle, content, confirmation)
                }
            }
        }
    }

    /**
     * candidates and the cancel and archive flags are cleared before the worker starts, so a
     * second save, a cancel or an archive cannot begin for this original.
     */
    private fun confirm(
        currentClient: ProductDraftClient,
        identity: CreditInstanceAccount,
        item: ProductDraftOriginal,
        index: Int,
        saveTitle: String,
        content: String,
        confirmation: ProductDraftConfirmation,
    ) {
        candidates = emptyList()
        canCancel = false
        canArchive = false
        work("正在保存候选…") {
            val confirmed = currentClient.confirmOnce(
                identity,
                item,
                journals(currentClient, identity).forOriginal(item),
                index,
                saveTitle,
                content,
                confirmation,
            )
            // The saved record counts only if its status is confirmed and its hash equals the hash
            // the user reviewed.
            creditRequire(
                confirmed.status == "confirmed" && confirmed.confirmationHash == confirmation.hash,
                "product_draft_confirmation_changed",
            )
            deliver {
                show("另存已确认。原编号 ${item.requestId}，请查询核对。")
            }
        }
    }

    /**
     * Since onPause always invalidates, a page resumed after any pause stays invalid and every
     * action stays disabled.
     */
    override fun onResume() {
        super.onResume()
        if (!invalid) visible = true
        controls()
    }

    override fun onPause() {
        invalidate()
        super.onPause()
    }

    /**
     * The listener is unregistered and shutdownNow interrupts the worker; any delivery that is
     * still posted fails current() and is dropped.
     */
    override fun onDestroy() {
        invalidate()
        listener?.let(prefs::unregisterOnSharedPreferenceChangeListener)
        worker.shutdownNow()
        super.onDestroy()
    }
}
