package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** The start: the connection page, the script and product library, and the way to every screen. */
class MainActivity : Activity() {
    private lateinit var store: LocalStore
    private lateinit var endpointField: EditText
    private lateinit var tokenField: EditText
    private lateinit var feedback: AsyncFeedbackView
    private lateinit var library: LinearLayout
    private lateinit var libraryFeedback: AsyncFeedbackView
    private lateinit var brand: TextView
    private lateinit var contract: TextView
    private lateinit var ledger: LinearLayout
    private lateinit var ledgerFeedback: AsyncFeedbackView
    private val brandingGate = TenantBrandingGate()
    private val distributionGate = DistributionGate()
    private var connectionEpoch = 0L
    private var sessionEpoch = 0L
    private var session = JSONObject()
    private var capabilities = JSONObject()
    private val instance = UUID.randomUUID().toString()
    private val templates by lazy { TemplateEditor(this, store, ::identity) { refreshLibrary() } }
    private val productEditor by lazy { ProductEditor(this, store, ::saveProduct, ::refreshLibrary) }
    private val fillers by lazy { FillerDialogs(this, store, ::fillerHost) { session = it } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        brand = label("", 21f).also(root::addView)
        root.addView(label("导演台 / 连接页", 23f))
        root.addView(label("服务地址与访问令牌只保存在本机；令牌由系统密钥库加密。"))
        val profile = store.profile()
        endpointField = field(profile.endpoint, "服务根地址（https://…）").also(root::addView)
        tokenField = field("", if (profile.token.isBlank()) "访问令牌" else "访问令牌（已保存，留空则沿用）").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            root.addView(this)
        }
        button(root, "保存连接并读取服务") { saveConnection() }
        feedback = AsyncFeedbackView(this).also(root::addView)
        contract = label("").apply { visibility = View.GONE }.also(root::addView)
        button(root, "平台接入核对") { chooseReadiness() }
        button(root, "收益流水（只读）") { loadLedger(null) }
        ledgerFeedback = AsyncFeedbackView(this).also(root::addView)
        ledger = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; root.addView(this) }

        root.addView(label("讲稿与商品资料", 19f))
        button(root, "刷新资料") { refreshLibrary() }
        libraryFeedback = AsyncFeedbackView(this).also(root::addView)
        library = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; root.addView(this) }
        button(root, "新建商品资料") { productEditor.open(store.draft("products", store.profile()).takeIf { it.length() > 0 }) }

        root.addView(label("下一场与本场", 19f))
        button(root, "下一场设置") { settingsDialog() }
        button(root, "主播与副播音色草稿") { VoiceAssignmentDialogs(this, store).open() }
        button(root, "本场过渡短语") { fillers.open(session) }

        root.addView(label("功能页面", 19f))
        screens().forEach { (title, intent) -> button(root, title) { startActivity(intent()) } }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
        refreshBranding()
    }

    override fun onResume() {
        super.onResume()
        fillers.resume()
    }

    override fun onPause() {
        fillers.pause()
        super.onPause()
    }

    override fun onDestroy() {
        templates.dispose()
        fillers.dispose()
        super.onDestroy()
    }

    private fun screens(): List<Pair<String, () -> Intent>> = listOf(
        "实时分享预览" to { Intent(this, LiveSharePreviewActivity::class.java) },
        "抖店店铺授权" to { Intent(this, PlatformAccountActivity::class.java) },
        "服务工具 · 文本" to { Intent(this, ServiceToolsActivity::class.java).putExtra("page", "text") },
        "服务工具 · 额度" to { Intent(this, ServiceToolsActivity::class.java).putExtra("page", "credits") },
        "服务工具 · 更新" to { Intent(this, ServiceToolsActivity::class.java).putExtra("page", "updates") },
        "服务工具 · 弹窗" to { Intent(this, ServiceToolsActivity::class.java).putExtra("page", "popup") },
        "导演台" to { Intent(this, SceneProtocolActivity::class.java) },
        "自动回复 · 本机演练试听" to { Intent(this, ReplyPreviewActivity::class.java) },
        "商品轮播 · 客户实例" to { Intent(this, PopupAutomaticActivity::class.java) },
        "AI 创建新讲稿" to { Intent(this, ProductDraftActivity::class.java) },
        "本机播报输出诊断" to { Intent(this, PlaybackDiagnosticsActivity::class.java) },
        "AI 讲稿泛化" to { Intent(this, GeneralizationCustomerActivity::class.java) },
        "讲稿泛化演示" to { Intent(this, GeneralizationDemoActivity::class.java) },
        "浏览客户讲稿与商品" to { Intent(this, InstanceContentActivity::class.java) },
        "新建或编辑讲稿" to { Intent(this, LibraryCreateActivity::class.java).putExtra("productMode", false) },
        "新建或编辑商品" to { Intent(this, LibraryCreateActivity::class.java).putExtra("productMode", true) },
        "演练回复 · 试听" to { Intent(this, RehearsalPreviewActivity::class.java) },
        "直播链接解析" to { Intent(this, LiveLinkResolutionActivity::class.java) },
        "开播联调" to { Intent(this, LiveCheckActivity::class.java) },
        "云端音色" to { Intent(this, VoiceCloneActivity::class.java) },
        "多音色准备" to { Intent(this, AudioBundleActivity::class.java).putExtra("sessionId", store.sessionId) },
        "声音样本库" to { Intent(this, VoiceSampleActivity::class.java) },
    )

    private fun saveConnection() {
        val previous = store.profile()
        val saved = try {
            val endpoint = Catalog.validateEndpoint(endpointField.text.toString(), BuildConfig.DEBUG)
            val token = Catalog.tokenForEndpoint(previous.endpoint, endpoint, previous.token, tokenField.text.toString())
            store.saveConnection(endpoint, token)
            store.profile()
        } catch (error: Exception) {
            feedback.bind(FeedbackPolicy.failure(error as? IllegalArgumentException ?: IllegalArgumentException(error.message, error)))
            return
        }
        connectionEpoch += 1
        readService(saved)
    }

    /** Reads the saved connection back from the service; a result for an older connection is dropped. */
    private fun readService(profile: ConnectionProfile) {
        val ticket = Ref.ObjectRef<ConnectionIdentityBarrier.Ticket>().apply { element = store.captureConnection().ticket }
        val saved = Ref.ObjectRef<ConnectionProfile>().apply { element = profile }
        val retry = Ref.ObjectRef<() -> Unit>().apply { element = { readService(profile) } }
        feedback.bind(FeedbackState(FeedbackPhase.LOADING, "正在读取服务", profile.endpoint))
        thread {
            val api = ApiClient(profile)
            val result = runCatching { api.request("/v1/capabilities") to api.request("/v1/account") }
            runOnUiThread {
                result.onSuccess { (serviceCapabilities, account) ->
                    MainActivityResultHandler(endpointField, this, feedback, serviceCapabilities, tokenField, ticket, saved, retry).invoke(account)
                }.onFailure { error ->
                    if (ConnectionIdentityLifecycle.barrier.current(ticket.element)) feedback.bind(FeedbackPolicy.failure(error)) { readService(profile) }
                }
            }
        }
    }

    fun refreshLibrary() {
        val capture = store.captureConnection()
        libraryFeedback.bind(FeedbackState(FeedbackPhase.LOADING, "正在读取资料"))
        thread {
            val api = ApiClient(capture.value)
            val result = runCatching { api.collection("scripts") to api.collection("products") }
            runOnUiThread {
                if (!ConnectionIdentityLifecycle.barrier.current(capture.ticket)) return@runOnUiThread
                result.onSuccess { (scripts, products) ->
                    library.removeAllViews()
                    val scriptItems = objects(scripts.optJSONArray("items"))
                    val productItems = objects(products.optJSONArray("items"))
                    scriptItems.forEach { script -> button(library, "讲稿 · ${script.optString("title", script.optString("id"))}") { openTemplate(script) } }
                    productItems.forEach { product -> button(library, "商品 · ${product.optString("name", product.optString("id"))}") { productEditor.open(product) } }
                    libraryFeedback.bind(
                        if (scriptItems.isEmpty() && productItems.isEmpty()) FeedbackState(FeedbackPhase.EMPTY, "资料库为空", "本服务还没有讲稿或商品。")
                        else FeedbackState()
                    )
                }.onFailure { libraryFeedback.bind(FeedbackPolicy.failure(it)) { refreshLibrary() } }
            }
        }
    }

    /** Reads the tenant's branding for the saved connection and shows it atop the start page. */
    private fun refreshBranding() {
        val capture = store.captureConnection()
        val ticket = brandingGate.begin()
        brand.visibility = View.GONE
        thread {
            val result = runCatching { TenantBrandingClient(LiveCheckTransport(capture.value.endpoint, capture.value.token, BuildConfig.DEBUG)).load() }
            runOnUiThread {
                val branding = result.getOrNull() ?: return@runOnUiThread
                if (!ConnectionIdentityLifecycle.barrier.current(capture.ticket) || !brandingGate.publish(ticket, branding)) return@runOnUiThread
                brand.text = if (branding.tagline.isEmpty()) branding.displayName else "${branding.displayName}\n${branding.tagline}"
                brand.setTextColor(Color.parseColor(branding.accentColor))
                brand.visibility = View.VISIBLE
            }
        }
    }

    /** The connection a template editor's results belong to; a saved connection changes it. */
    private fun identity() = "${store.profile().namespace}:$connectionEpoch"

    private fun openTemplate(script: JSONObject) {
        try {
            templates.open(script)
        } catch (error: IllegalArgumentException) {
            libraryFeedback.bind(FeedbackPolicy.failure(error))
        }
    }

    /** The product editor's save: a new product goes to the collection, an existing one to its own path. */
    private fun saveProduct(profile: ConnectionProfile, product: JSONObject, done: (JSONObject) -> Unit, failed: (Throwable) -> Unit) {
        val id = product.optString("id")
        thread {
            val api = ApiClient(profile)
            val result = runCatching {
                if (id.isEmpty()) api.request("/v1/products", "POST", product) else api.request("/v1/products/$id", "PUT", product)
            }
            runOnUiThread { result.onSuccess(done).onFailure(failed) }
        }
    }

    /** Reads the service's capabilities for a dialog; a result for an older connection counts as a failure. */
    private fun readCapabilities(done: (JSONObject) -> Unit, failed: (Throwable) -> Unit) {
        val capture = store.captureConnection()
        thread {
            val result = runCatching { ApiClient(capture.value).request("/v1/capabilities") }
            runOnUiThread {
                if (!ConnectionIdentityLifecycle.barrier.current(capture.ticket)) return@runOnUiThread failed(IllegalStateException("连接已改变，请重新打开设置。"))
                result.onSuccess { capabilities = it; done(it) }.onFailure(failed)
            }
        }
    }

    /** Below the minimum session contract the connection page says that new sessions need an upgraded service. */
    private fun showContract(capabilities: JSONObject) {
        contract.text = runCatching { ServiceContractPolicy.requireSessionCreation(capabilities.opt("contractVersion") as? Int) }
            .exceptionOrNull()?.message.orEmpty()
        contract.visibility = if (contract.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Offers the live platforms, then shows the chosen one's readiness checklist. */
    private fun chooseReadiness() {
        val platforms = PlatformReadiness.Platform.entries
        AlertDialog.Builder(this).setTitle("平台接入核对").setItems(platforms.map { it.label }.toTypedArray()) { _, which ->
            val page = PlatformReadiness.page(platforms[which])
            AlertDialog.Builder(this).setTitle("${page.platform.label} · 接入核对")
                .setMessage(page.rows.joinToString("\n\n") { "${it.title}：${it.state}\n${it.detail}" } + "\n\n" + page.note)
                .setPositiveButton("返回", null).show()
        }.show()
    }

    /** Reads one page of the read-only earnings ledger; [before] is the cursor the previous page gave. */
    private fun loadLedger(before: String?) {
        val capture = store.captureConnection()
        val ticket = distributionGate.begin()
        ledgerFeedback.bind(FeedbackState(FeedbackPhase.LOADING, "正在读取收益流水"))
        thread {
            val result = runCatching { DistributionClient(LiveCheckTransport(capture.value.endpoint, capture.value.token, BuildConfig.DEBUG)).load(before) }
            runOnUiThread {
                if (!ConnectionIdentityLifecycle.barrier.current(capture.ticket) || !distributionGate.accepts(ticket)) return@runOnUiThread
                result.onSuccess { page ->
                    val money = DistributionWire::money
                    val kinds = mapOf("sale" to "销售", "refund" to "退款冲回", "settlement" to "结算")
                    ledger.removeAllViews()
                    ledger.addView(label("${page.customer} · 佣金 ${money(page.commissionMinor)}\n累计 ${money(page.earnedMinor)} · 冲回 ${money(page.reversedMinor)} · 已结算 ${money(page.settledMinor)} · 待结算 ${money(page.outstandingMinor)}"))
                    page.items.forEach { ledger.addView(label("${kinds[it.kind]} ${money(it.amountMinor)} · ${DateFormat.getDateTimeInstance().format(Date(it.createdAt))}")) }
                    page.next?.let { next -> button(ledger, "下一页") { loadLedger(next) } }
                    ledgerFeedback.bind(if (page.items.isEmpty()) FeedbackState(FeedbackPhase.EMPTY, "暂无收益流水") else FeedbackState())
                }.onFailure { error ->
                    when ((error as? DistributionFailure)?.code) {
                        "distributor_not_linked" -> ledgerFeedback.bind(FeedbackState(FeedbackPhase.EMPTY, "本客户尚未关联分销身份"))
                        "distribution_forbidden" -> ledgerFeedback.bind(FeedbackState(FeedbackPhase.ERROR, "收益流水仅限账户管理员查看"))
                        else -> ledgerFeedback.bind(FeedbackPolicy.failure(error)) { loadLedger(before) }
                    }
                }
            }
        }
    }

    /** The next-session settings: each section edits [value]; saving keeps it in this connection's settings. */
    private fun settingsDialog() {
        val ui = NativeForm(this)
        val value = store.settings
        val capture = store.captureConnection()
        val isCurrent = { !isDestroyed && ConnectionIdentityLifecycle.barrier.current(capture.ticket) }
        val owner = PurchaseGuideOwner(capture.value.namespace, instance, connectionEpoch)
        val layout = ui.column(20)
        val feedback = AsyncFeedbackView(this).also(layout::addView)
        layout.addView(ui.text("只用于下一场；已创建的场次保留原配置。", 14f, ui.ivory))
        val summary = ui.text("", 14f, ui.ivory).also(layout::addView)
        ui.button(layout, "报时与免打扰") { scheduleDialog(value) { settingsDialogUpdateSummary(summary, value, this) } }
        ui.button(layout, "段间停顿") { pacingDialog(value) { settingsDialogUpdateSummary(summary, value, this) } }
        ui.button(layout, "合并、粉丝团与参与") { InteractionDialogs(this).settings(value) { settingsDialogUpdateSummary(summary, value, this) } }
        ui.button(layout, "问答与观众互动") { audienceDialog(value) { settingsDialogUpdateSummary(summary, value, this) } }
        ui.button(layout, "点赞后主动提问") { LikeQuestionDialogs(this).settings(value, isCurrent) { settingsDialogUpdateSummary(summary, value, this) } }
        ui.button(layout, "购买位置引导") {
            PurchaseGuideDialogs(this).settings(value, isCurrent, owner, ::purchaseGuideSelection, ::readCapabilities) { settingsDialogUpdateSummary(summary, value, this) }
        }
        ui.button(layout, "保存下一场设置", true) {
            if (!isCurrent()) return@button feedback.bind(FeedbackState(FeedbackPhase.ERROR, "连接已改变", "设置未保存，请重新打开设置。"))
            store.settings = value
            settingsDialogUpdateSummary(summary, value, this)
            feedback.bind(FeedbackState(FeedbackPhase.SUCCESS, "已保存下一场设置"))
        }
        settingsDialogUpdateSummary(summary, value, this)
        ui.dialog("下一场设置", layout)
    }

    private fun scheduleDialog(value: JSONObject, changed: () -> Unit) {
        val ui = NativeForm(this)
        val current = ScheduleSettings.defaults(value.copyJson())
        val quietHours = current.getJSONObject("quietHours")
        val layout = ui.column(20)
        val feedback = AsyncFeedbackView(this).also(layout::addView)
        val modes = SchedulePolicy.reportModes.keys.toList()
        var mode = current.optString("reportMode")
        ui.label(layout, "报时方式", ui.picker(SchedulePolicy.reportModes.values.toList(), modes.indexOf(mode).coerceAtLeast(0)) { mode = modes[it] })
        val interval = ui.field(current.optString("reportIntervalSeconds"), "0 或 300–86400 秒").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val zone = ui.field(current.optString("reportTimeZone"), SchedulePolicy.defaultTimeZone)
        val template = ui.field(current.optString("reportTemplate"), SchedulePolicy.defaultTemplate)
        ui.label(layout, "报时间隔（秒，0 关闭）", interval)
        ui.label(layout, "报时时区", zone)
        ui.label(layout, "报时模板（{hour}、{minute}）", template)
        val quiet = ui.toggle(layout, "定时互动免打扰", quietHours.optBoolean("enabled"))
        val start = ui.field(quietHours.optString("start"), "22:00")
        val end = ui.field(quietHours.optString("end"), "08:00")
        val quietZone = ui.field(quietHours.optString("timeZone"), SchedulePolicy.defaultTimeZone)
        ui.label(layout, "免打扰开始", start)
        ui.label(layout, "免打扰结束", end)
        ui.label(layout, "免打扰时区", quietZone)
        val dialog = ui.dialog("下一场 · 报时与免打扰", layout)
        ui.button(layout, "保留这些修改", true) {
            try {
                val report = SchedulePolicy.report(mode, interval.text.toString(), zone.text.toString(), template.text.toString())
                val quietSchedule = SchedulePolicy.quiet(quiet.isChecked, start.text.toString(), end.text.toString(), quietZone.text.toString())
                ScheduleSettings.putReport(value, report)
                ScheduleSettings.putQuiet(value, quietSchedule)
                changed(); dialog.dismiss()
            } catch (error: IllegalArgumentException) {
                feedback.bind(FeedbackPolicy.failure(error)); ui.feedbackTop(layout)
            }
        }
    }

    private fun pacingDialog(value: JSONObject, changed: () -> Unit) {
        val ui = NativeForm(this)
        val current = runCatching { PacingSettings.read(value) }.getOrDefault(PacingOptions())
        val layout = ui.column(20)
        val feedback = AsyncFeedbackView(this).also(layout::addView)
        val enabled = ui.toggle(layout, "启用段间停顿", current.enabled)
        val base = ui.field(current.basePauseMs.toString(), "0–1800 毫秒").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val variation = ui.field(current.variationMs.toString(), "0–200 毫秒").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        ui.label(layout, "基础停顿（毫秒）", base)
        ui.label(layout, "随机幅度（毫秒）", variation)
        val dialog = ui.dialog("下一场 · 段间停顿", layout)
        ui.button(layout, "保留这些修改", true) {
            try {
                PacingSettings.put(value, PacingPolicy.validate(enabled.isChecked, base.text.toString(), variation.text.toString()))
                changed(); dialog.dismiss()
            } catch (error: IllegalArgumentException) {
                feedback.bind(FeedbackPolicy.failure(error)); ui.feedbackTop(layout)
            }
        }
    }

    private fun audienceDialog(value: JSONObject, changed: () -> Unit) {
        val ui = NativeForm(this)
        val layout = ui.column(20)
        val like = ui.toggle(layout, "点赞", value.opt("like") == true)
        val dialog = ui.dialog("下一场 · 问答与观众互动", layout)
        ui.button(layout, "保留这些修改", true) { value.put("like", like.isChecked); changed(); dialog.dismiss() }
    }

    fun fillerHost(): FillerPreparationHost = FillerPreparationHost(
        connectionEpoch,
        store.profile().namespace,
        sessionEpoch,
        store.sessionId,
        session.optLong("contentRevision", 1L),
        session.optLong("pacingRevision", 1L),
        session.optString("status"),
    )

    fun purchaseGuideSelection(): PurchaseGuideSelection {
        val script = store.selectedScript
        return PurchaseGuideSelection(store.platform, store.scenario, script, null, null, null)
    }

    /** Keeps the chosen prepared audio of a job; other screens clear this record. */
    fun selectPreparedAudio(job: JSONObject) {
        store.write(
            "selected_audio",
            JSONObject()
                .put("jobId", job.optString("id"))
                .put("audioPath", JobPolicy.preparedAudioPath(job.optString("audioPath")))
                .put("scriptId", job.optString("scriptId"))
                .put("voiceId", job.optString("voiceId")),
            store.profile(),
        )
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun field(value: String, hint: String) = EditText(this).apply {
        setText(value)
        this.hint = hint
        setTextColor(Color.WHITE)
        setHintTextColor(Color.rgb(150, 156, 168))
    }

    private fun button(parent: LinearLayout, text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener(View.OnClickListener { action() })
        parent.addView(this)
    }

    companion object {
        /** Shows every section's summary of the next-session settings, and whether they are saved yet. */
        fun settingsDialogUpdateSummary(summary: TextView, value: JSONObject, activity: MainActivity) {
            val saved = value.toString() == activity.store.settings.toString()
            summary.text = listOf(
                ScheduleSettings.summary(value),
                PacingSettings.summary(value),
                InteractionSettings.summary(value),
                if (value.opt("like") == true) "点赞互动已开启" else "点赞互动未开启",
                LikeQuestionSettings.summary(value),
                PurchaseGuideSettings.summary(value),
                if (saved) "已保存" else "尚未保存",
            ).joinToString("\n")
        }

        /** Shows what the service answered for the saved connection, unless the connection changed since. */
        fun onAsyncFeedbackResult(
            endpointField: EditText,
            activity: MainActivity,
            feedback: AsyncFeedbackView,
            capabilities: JSONObject,
            tokenField: EditText,
            ticket: Ref.ObjectRef<*>,
            saved: Ref.ObjectRef<*>,
            retry: Ref.ObjectRef<*>,
            account: JSONObject,
        ) {
            if (!ConnectionIdentityLifecycle.barrier.current(ticket.element as ConnectionIdentityBarrier.Ticket)) return
            val profile = saved.element as ConnectionProfile
            activity.capabilities = capabilities
            activity.showContract(capabilities)
            endpointField.setText(profile.endpoint)
            tokenField.setText("")
            @Suppress("UNCHECKED_CAST")
            feedback.bind(
                FeedbackState(FeedbackPhase.SUCCESS, "已连接服务", "${account.optString("tenantName")} · ${account.optString("role")}", "重新读取"),
                retry.element as? () -> Unit,
            )
            activity.refreshLibrary()
            activity.refreshBranding()
        }
    }
}
