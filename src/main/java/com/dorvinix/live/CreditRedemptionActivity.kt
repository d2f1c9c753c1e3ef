/*
 * Runs a card-code redemption screen: it checks the current customer identity, prepares a saved
 * request for one card, submits it once after an explicit confirmation, and lets the user check,
 * terminate or remove locally journaled requests. Every network or journal operation goes through
 * task, which captures a gate ticket, marks the screen busy and hides shown data. It then runs the
 * work on one background thread, where ensure re-checks the ticket and profile namespace between
 * steps, and posts the result back only if the ticket is still current. Card text is copied out of
 * the field, the field is cleared, and the copy is held in secret and pendingReview until
 * clearSecret closes them. Pausing, destroying, or changing the endpoint, token or session
 * preferences calls invalidate, so each resume starts with an unverified identity.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorvinix.live.update.StrictReleaseJson
import java.io.File
import java.io.Closeable
import java.util.concurrent.Executors
import org.json.JSONObject

class CreditRedemptionActivity : Activity() {
    private val gate = CreditRedemptionGate()
    /**
     * One thread runs queued work in order; the busy flag and ready() also stop a second task from
     * starting while one is in flight.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val gold = Color.rgb(213, 183, 120)
    private val ivory = Color.rgb(243, 239, 229)
    private lateinit var store: LocalStore
    private lateinit var profile: ConnectionProfile
    private lateinit var root: File
    private lateinit var crypto: CreditJournalCrypto
    private var api: CreditRedemptionApi? = null
    private var endpointHash = ""
    /**
     * Last verified identity and journal snapshot. clearProjection drops it at the start of every
     * task, on failure and on each lifecycle change, so stale customer data is never left on
     * screen.
     */
    private var access: CreditV3Access? = null
    /**
     * Card code taken for the current review or termination; only clearSecret or the submitting
     * task closes it.
     */
    private var secret: CreditCode? = null
    private var pendingReview: CreditV3Review? = null
    /**
     * True from task start until its result is handled on the main thread.
     */
    private var busy = false
    /**
     * Set in onResume and cleared in invalidate; ready() and updateButtons both require it.
     */
    private var visible = false
    /**
     * Each button paired with its enable predicate. render drops the pairs whose button lived in
     * the record list before rebuilding it, so header buttons persist and list buttons do not pile
     * up.
     */
    private val buttons = mutableListOf<Pair<Button, () -> Boolean>>()
    private lateinit var body: LinearLayout
    private lateinit var accountLabel: TextView
    private lateinit var feedback: AsyncFeedbackView
    private lateinit var code: EditText
    private lateinit var list: LinearLayout
    private lateinit var prefs: SharedPreferences
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while codes and
        // receipts are visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore(this)
        profile = store.profile()
        root = File(filesDir, "credit-redemption")
        crypto = AndroidCreditKeys(root).crypto()
        // api is only built when endpoint and token are both present. Construction errors are
        // swallowed and leave api null, which ready() treats as not ready and render reports with
        // the HTTPS message.
        if (!ServiceConnectionEntry.missing(profile.endpoint, profile.token)) {
            runCatching {
                api = CreditRedemptionApi(profile.endpoint, profile.token)
                endpointHash = CreditRedemptionModels.endpointHash(profile.endpoint)
            }
        }
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // Changes to the connection keys end this screen instead of letting it continue under
        // another endpoint or session.
        val watcher = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher", "session")) {
                invalidate()
                finish()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(watcher)
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // weakly, and onDestroy needs the same instance to unregister.
        listener = watcher
        build()
    }

    /**
     * Converts dp to pixels and truncates; for example, 48 at density 2.75 gives 132.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(ivory)
        setPadding(0, dp(7), 0, dp(7))
        setTextIsSelectable(false)
    }

    private fun button(
        parent: LinearLayout,
        text: String,
        enabled: () -> Boolean = { ready() },
        action: () -> Unit
    ) = Button(this).apply {
        this.text = text
        isAllCaps = false
        minimumHeight = dp(48)
        setTextColor(gold)
        background = NativeControlBackground.create(this@CreditRedemptionActivity, 0)
        // The predicate is checked again on click, because isEnabled only refreshes on the 500 ms
        // tick or on show, so a stale enabled state cannot fire the action.
        setOnClickListener { if (enabled()) action() }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
        buttons += this to enabled
    }

    private fun build() {
        val scroll = ScrollView(this)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(28))
            setBackgroundColor(Color.rgb(29, 31, 34))
        }
        scroll.addView(body)
        setContentView(scroll)
        // Pads the scroll view by the system-bar insets, which is needed on R and later because
        // the decor no longer fits system windows; older versions use the legacy inset getters.
        scroll.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom
            )
            insets
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }
        // Always enabled, so the user can leave even while busy or unverified.
        button(body, "返回额度查询", { true }) { finish() }
        body.addView(label("本客户卡密兑换", 24f))
        body.addView(label("先核对本客户并准备原请求，再明确兑换一次。离开页面后不恢复旧确认；结果不明时用原卡核对并终止原请求。"))
        body.addView(label("卡面标明可兑换的额度。开播联调启用语音字符卡后，按新合成回复的字符数扣量，预置讲解可离线播放。"))
        accountLabel = label("身份尚未核对")
        body.addView(accountLabel)
        feedback = AsyncFeedbackView(this)
        body.addView(feedback)
        button(body, "只读刷新身份与兑换状态") { refresh() }
        val cardLabel = label("卡码（仅本页短暂使用，离开即清除）")
        body.addView(cardLabel)
        code = EditText(this).apply {
            id = View.generateViewId()
            // Password variation, no suggestions, no personalized IME learning, autofill exclusion
            // and disabled state saving keep the code out of keyboards, autofill and saved
            // instance state; input is capped at 47 characters.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            filters = arrayOf(InputFilter.LengthFilter(47))
            isSingleLine = true
            minimumHeight = dp(48)
            setTextColor(ivory)
            setHintTextColor(gold)
            hint = "输入原始卡码，不自动去空格或改写"
        }
        cardLabel.labelFor = code.id
        body.addView(code)
        // Needs a verified access that mayRedeem accepts; a null access makes the comparison
        // false.
        button(
            body,
            "核对本客户并确认兑换",
            { ready() && access?.let(::mayRedeem) == true },
        ) { review() }
        body.addView(label(
            "最多保留32条原请求；同卡已有记录请使用下方恢复。终止待处理请求不会撤销已入账额度；未知记录不会自动清除。",
            12f
        ))
        // Enabled only while something is in flight. It stops waiting locally and cancels the API,
        // but keeps the journaled request ids for a later read-only check.
        button(body, "停止等待，保留原编号", {
            busy || CreditRedemptionApi.busy()
        }) {
            gate.cancelWork()
            api?.cancel()
            clearSecret()
            clearProjection()
            show(
                FeedbackPhase.EMPTY,
                "等待已取消，结果可能未知",
                "未开始的请求已阻止；已受理请求可能仍在服务执行。保留原编号只读核对，不会自动重兑。"
            )
        }
        button(body, "重试关闭原连接资源", {
            // Only offered when the API reports pending cleanup and this screen is not busy.
            CreditRedemptionApi.cleanupPending() && !busy
        }) {
            CreditRedemptionApi.retryCleanup()
            show(FeedbackPhase.LOADING, "正在关闭原资源", "不会重发兑换；连接实际结束后再读取原编号。")
        }
        button(body, "恢复本机加密记录写入", { ready() }) {
            confirm(
                "仅恢复本机记录",
                "仅重试原句柄关闭、完成已加密记录的保存，不发送兑换请求。"
            ) {
                // The restored snapshot replaces access, so the list redraws from it.
                task("恢复本机记录", { ticket -> v3(ticket).restoreLocal() }) {
                    this.access = it
                    render()
                    show(FeedbackPhase.SUCCESS, "本机记录已读取", "兑换结果仍按每条原编号核对。")
                }
            }
        }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        render()
    }

    /**
     * The namespace comparison catches a profile switched elsewhere since onCreate, even when the
     * preference listener did not fire for it.
     */
    private fun ready() = visible && !busy && !CreditRedemptionApi.busy() &&
        api != null &&
        !isFinishing &&
        store.profile().namespace == profile.namespace

    /**
     * Redemption is allowed only when the service says so and the legacy, foreign-instance and
     * finalize flags permit it; the decision itself belongs to CreditAvailabilityPresentation.
     */
    private fun mayRedeem(item: CreditV3Access) = CreditAvailabilityPresentation.allows(
        item.status.canRedeem,
        item.snapshot.gate.legacyPresent,
        item.snapshot.gate.foreignInstancePresent,
        item.snapshot.needsFinalize
    )

    private fun redeemDetail(item: CreditV3Access) = CreditAvailabilityPresentation.detail(
        item.status.configured,
        item.status.enabled,
        item.status.canRedeem,
        item.snapshot.gate.legacyPresent,
        item.snapshot.gate.foreignInstancePresent,
        item.snapshot.needsFinalize
    )

    private fun updateButtons() {
        // A predicate that throws counts as disabled, and nothing is enabled while the screen is
        // not visible.
        buttons.forEach { (button, enabled) -> button.isEnabled = visible && runCatching(enabled).getOrDefault(false) }
        // The code field is editable only for a verified owner role.
        code.isEnabled = ready() && access?.account?.role == "owner"
    }

    private fun show(phase: FeedbackPhase, title: String, message: String = "") {
        feedback.bind(FeedbackState(phase, title, message))
        updateButtons()
    }

    /**
     * Fails with credit_cancelled once the ticket is stale or the namespace has changed; the flows
     * call it between steps so cancelled work stops early.
     */
    private fun ensure(ticket: CreditRedemptionGate.Ticket) = creditRequire(
        gate.current(ticket) && store.profile().namespace == profile.namespace,
        "credit_cancelled"
    )

    /**
     * Journals are partitioned by endpoint hash, tenant id and tenant instance id.
     */
    private fun journal(account: CreditInstanceAccount) = CreditInstanceJournal(
        root,
        endpointHash,
        account.tenantId,
        account.tenantInstanceId,
        crypto
    )

    /**
     * The transport re-checks the ticket before capture, after capture and after the response. The
     * response bytes are zeroed in finally even when parsing fails.
     */
    private fun legacyFlow(ticket: CreditRedemptionGate.Ticket) = CreditInstanceFlow(
        endpointHash,
        profile.namespace,
        ticket.connectionEpoch,
        ticket.epoch,
        ::journal,
        { ensure(ticket) },
        { path, method, body, account ->
            ensure(ticket)
            val active = api ?: throw CreditIssue("credit_https_required")
            val capture = active.capture()
            ensure(ticket)
            val bytes = active.instanceJson(path, method, body, capture, account)
            try {
                ensure(ticket)
                BundleJson.map(JSONObject(BundleJson.utf8(bytes)))
            } finally {
                bytes.fill(0)
            }
        }
    )

    /**
     * Same guarded transport as legacyFlow, but it parses with StrictReleaseJson using the fixed
     * size limits passed here and passes the identity and header through to v3Json.
     */
    private fun v3(ticket: CreditRedemptionGate.Ticket) = CreditV3Flow(
        endpointHash,
        profile.namespace,
        ticket.connectionEpoch,
        ticket.epoch,
        ::journal,
        { ensure(ticket) },
        { path, method, body, identity, header ->
            ensure(ticket)
            val active = api ?: throw CreditIssue("credit_https_required")
            val capture = active.capture()
            ensure(ticket)
            val bytes = active.v3Json(path, method, body, capture, identity, header)
            try {
                ensure(ticket)
                ServiceToolsModels.map(StrictReleaseJson.parse(bytes, 16384, 2048))
            } finally {
                bytes.fill(0)
            }
        }
    )

    private fun clearProjection() {
        access = null
        // feedback may not exist yet, because the preference listener is registered before build
        // and invalidate reaches this method.
        if (::feedback.isInitialized) {
            feedback.bind(FeedbackState(
                FeedbackPhase.EMPTY,
                "身份待重新核对",
                "旧客户内容已隐藏，请明确读取当前客户实例。"
            ))
        }
        render()
    }

    /**
     * The ticket is captured before busy is set, so later invalidation or cancelWork makes the
     * result stale. A stale result is closed when it is Closeable and is then dropped without
     * showing anything. Exceptions from success also go to failure.
     */
    private fun <T : Any> task(title: String, work: (CreditRedemptionGate.Ticket) -> T, success: (T) -> Unit) {
        if (!ready()) return
        val ticket = gate.capture()
        busy = true
        clearProjection()
        show(FeedbackPhase.LOADING, title, "正在核对当前身份与原操作。")
        worker.execute {
            val result = runCatching {
                ensure(ticket)
                work(ticket)
            }
            main.post {
                busy = false
                // busy is cleared before the staleness check so buttons recover either way.
                if (!gate.current(ticket) || store.profile().namespace != profile.namespace) {
                    (result.getOrNull() as? Closeable)?.close()
                    updateButtons()
                    return@post
                }
                result.fold({
                    runCatching {
                        ensure(ticket)
                        success(it)
                    }.onFailure { error -> failure(error) }
                }, { error -> failure(error) })
                updateButtons()
            }
        }
    }

    /**
     * Wipes the secret and projection, then picks a message; the branches are checked in order, so
     * a matching code listed before the status checks wins over a 404, 401 or 403. The local code
     * shadows the EditText field inside this method.
     */
    private fun failure(error: Throwable) {
        clearSecret()
        clearProjection()
        val issue = error as? CreditIssue
        val code = issue?.code
        val status = (error as? CreditHttpIssue)?.status
        show(FeedbackPhase.ERROR, "未能确认结果", when {
            code == "credit_original_record_exists" -> "同卡已有原请求，请刷新后在下方核对。不要换编号重复兑换。"
            code == "credit_original_code_required" -> "输入的卡与此原请求不匹配，请输入对应的原卡。"
            code == "credit_identity_changed" -> "客户身份或服务授权已变化，已停止本次操作。刷新后核对原记录，不沿用旧确认。"
            code == "credit_v3_contract_required" -> "服务尚不支持持久兑换协议3，未允许新兑换。"
            code == "credit_legacy_records_blocked" -> "检测到旧版加密记录，无法证明其客户实例。已阻止新兑换；不会读取、显示或迁移旧记录。"
            code == "credit_other_instance_records_blocked" -> "同一服务存在其他客户实例的本机记录。已阻止新兑换，不会显示其内容；须回到原实例逐项核对成功后明确移除。"
            code == "credit_instance_contract_required" -> "服务尚不支持客户实例身份合同。已停止卡密操作，不会降回旧版客户标识。"
            status == 404 -> "未查到原回执，不能据此认定未兑换。保留原编号；只允许明确查询原编号，不会重新提交。"
            status == 401 || status == 403 -> "当前身份无权继续。可能已有提交，请以本客户新的有效身份核对原编号。"
            code == "credit_code_invalid" -> "卡码格式无效，已清除输入。请输入未经改写的原始卡码。"
            code == "credit_already_confirmed" -> "同卡的成功回执已在本机核对，不会再次提交。请重新读取记录。"
            code == "credit_journal_full" -> "32 条本机记录已满。可明确移除已核对成功的记录；未知记录仍保留。"
            code?.startsWith("credit_journal") == true -> "加密记录暂不可用，未允许新的兑换。请保留应用数据；可尝试恢复本机写入。密钥丢失时不能重建空记录。"
            else -> "结果尚无法确认，已保存的原编号仍保留。没有自动重发；请重新读取并核对原编号。"
        })
    }

    private fun refresh() {
        // Checks configuration before task, because ready() would reject silently without telling
        // the user why.
        if (ServiceConnectionEntry.missing(profile.endpoint, profile.token)) {
            show(FeedbackPhase.EMPTY, "尚未配置服务连接", "请先在连接与设备保存服务地址和访问令牌")
            return
        }
        task("只读核对", { ticket -> v3(ticket).access() }) {
            access = it
            render()
            show(FeedbackPhase.SUCCESS, "身份与状态已核对", redeemDetail(it))
        }
    }

    /**
     * Copies the characters into a fresh array, then clears the field and any earlier secret
     * before wrapping. If CreditCode.take throws, the field is already empty and secret stays
     * null.
     */
    private fun takeCode(): CreditCode {
        val text = code.text
        val chars = CharArray(text.length)
        text.getChars(0, text.length, chars, 0)
        text.clear()
        clearSecret()
        return CreditCode.take(chars).also { secret = it }
    }

    /**
     * Runs in two stages: a task that saves the request through review, then a dialog whose
     * confirmation submits it. Cancelling in between keeps the saved request but closes the code.
     */
    private fun review() {
        val card = try {
            takeCode()
        } catch (error: Exception) {
            failure(error)
            return
        }
        task("保存原编号并准备兑换", { ticket -> v3(ticket).review(card) }) { review ->
            pendingReview = review
            show(
                FeedbackPhase.SUCCESS,
                "原请求已准备",
                "请明确确认兑换。取消本确认后，可刷新并用原卡终止待处理请求。"
            )
            confirm(
                "明确兑换本卡",
                "客户：${review.identity.account.tenantName}\n实例：${review.record.tenantInstanceId}\n" +
                    "原编号：${review.record.requestId}\n原请求已安全保存，接下来只提交一次兑换。不涉及支付。取消本确认后，可用原卡终止下方待处理请求。",
                {
                    clearSecret()
                    show(
                        FeedbackPhase.EMPTY,
                        "确认已取消，原请求已保留",
                        "请先刷新记录，再输入原卡核对并终止待处理请求。没有发送兑换。"
                    )
                }
            ) {
                // The code may already be closed, for example by a pause, so the submit is
                // skipped.
                val value = secret ?: return@confirm
                task("提交原编号", { ticket ->
                    try {
                        v3(ticket).submit(review, value)
                    } finally {
                        // The code is closed whether the submit succeeds or fails.
                        value.close()
                    }
                }, {
                    clearSecret()
                    showTerminal(it)
                })
            }
        }
    }

    /**
     * The code is taken before the dialog opens; cancelling closes it through clearSecret because
     * takeCode also stored it in secret.
     */
    private fun terminate(record: CreditInstanceRecord) {
        val typed = try {
            takeCode()
        } catch (error: Exception) {
            failure(error)
            return
        }
        confirm(
            "核对并终止原请求",
            "请确认已在卡码框输入此原请求对应的卡。\n${record.requestId}\n会重新核对同一意图；已兑换则恢复原回执，尚未兑换则终止原请求。不会重发兑换，也不会退款。",
            { clearSecret() }
        ) {
            task("核对原卡并终止待处理请求", { ticket ->
                try {
                    v3(ticket).terminate(record, typed)
                } finally {
                    typed.close()
                }
            }, {
                clearSecret()
                showTerminal(it)
            })
        }
    }

    private fun showTerminal(record: CreditInstanceRecord) {
        // A receipt means the request was actually redeemed, so the receipt is shown instead of
        // the terminated message.
        record.receipt?.let {
            showReceipt(it)
            return
        }
        clearProjection()
        show(
            FeedbackPhase.SUCCESS,
            "原请求已终止",
            "${record.requestId}\n迟到的同编号兑换已被服务阻止。未撤销任何已入账额度；刷新可查看记录。"
        )
    }

    private fun showReceipt(receipt: CreditInstanceReceipt) {
        clearProjection()
        val value = receipt.value
        show(
            FeedbackPhase.SUCCESS,
            "原回执已核对",
            "客户：${value.tenantId}\n额度：${value.amount} ${unitLabel(value.unit)}\n原编号：${value.requestId}\n只代表本服务额度入账，请只读刷新记录。"
        )
    }

    /**
     * Reads the label at the same index in unitLabels as the unit's position in units.
     */
    private fun unitLabel(unit: String) =
        ServiceToolsModels.unitLabels[ServiceToolsModels.units.indexOf(unit)]

    /**
     * Rebuilds the account label and record list from access. Records are shown in reverse
     * snapshot order. Records whose redemptionVersion is not 3 get only a legacy check and, once
     * they have a receipt, owner-only removal. Version 3 records get a check and removal when
     * finished, or a terminate button while pending.
     */
    private fun render() {
        if (!::list.isInitialized) return
        buttons.removeAll { it.first.parent == list }
        list.removeAllViews()
        val current = access
        accountLabel.text = current?.let {
            "客户：${it.account.tenantId} · ${it.account.role}\n实例：${it.account.tenantInstanceId}\n${redeemDetail(it)}"
        } ?: "身份待重新核对"
        if (ServiceConnectionEntry.missing(profile.endpoint, profile.token)) {
            show(FeedbackPhase.EMPTY, "尚未配置服务连接", "请先在连接与设备保存服务地址和访问令牌")
        } else if (api == null) {
            show(FeedbackPhase.ERROR, "需要受信 HTTPS 服务", "卡码不会通过明文 HTTP 发送。请返回连接页配置 HTTPS 服务与有效凭据。")
        }
        list.addView(label("本客户原编号记录", 20f))
        if (current == null) list.addView(label("先只读读取当前客户。"))
        else if (current.snapshot.records.isEmpty()) list.addView(label("没有本机兑换记录。"))
        if (current?.snapshot?.gate?.legacyPresent == true) {
            list.addView(label("检测到旧版记录：阻止新兑换；不读取、显示或迁移旧内容。"))
        }
        if (current?.snapshot?.gate?.foreignInstancePresent == true) {
            list.addView(label("检测到其他客户实例记录：阻止新兑换；只可在原实例核对并明确移除已成功记录。"))
        }
        current?.snapshot?.records?.asReversed()?.forEach { record ->
            val pending = record.receipt == null && !record.cancelled
            list.addView(label(when {
                record.cancelled -> "已终止原请求"
                record.receipt != null -> "已核对成功回执"
                else -> "待核对原请求"
            } + "\n${record.requestId}"))
            record.receipt?.value?.let {
                list.addView(label("${it.amount} ${unitLabel(it.unit)}（非货币）"))
            }
            if (record.redemptionVersion != 3) {
                button(list, "只读核对旧记录 ${record.requestId.take(8)}") {
                    task("查询原编号", { ticket -> legacyFlow(ticket).recover(record) }) {
                        showReceipt(it)
                    }
                }
                if (record.receipt != null) {
                    button(list, "移除已成功的旧跟踪", { ready() && access?.account?.role == "owner" }) {
                        confirm(
                            "移除已确认的旧记录",
                            "不撤销额度；只移除已核对成功的本机跟踪。",
                        ) {
                            // Verifies the legacy receipt, then re-reads identity and requires an
                            // owner of the record's instance before removing. The removal callback
                            // re-checks the ticket, and access is read once more for display.
                            task("核对后移除", { ticket ->
                                legacyFlow(ticket).recover(record)
                                val next = v3(ticket).access()
                                creditRequire(
                                    next.account.role == "owner" &&
                                        next.account.tenantInstanceId == record.tenantInstanceId,
                                    "credit_identity_changed"
                                )
                                next.journal.removeCompleted(record) {
                                    ensure(ticket)
                                    true
                                }
                                v3(ticket).access()
                            }) {
                                access = it
                                render()
                                show(FeedbackPhase.SUCCESS, "本机跟踪已移除")
                            }
                        }
                    }
                }
                // Skips the version 3 buttons for legacy records.
                return@forEach
            }
            if (!pending) {
                button(list, "只读核对 ${record.requestId.take(8)}") {
                    // The check's result is not used; the confirmation shows the record as it was
                    // listed.
                    task("查询原编号", { ticket -> v3(ticket).inspect(record) }) { showTerminal(record) }
                }
                button(list, "移除这条已完成的本机跟踪", { ready() && access?.account?.role == "owner" }) {
                    confirm(
                        "移除已完成记录",
                        "会先核对原服务回执。不删除服务记录、不撤回额度，不提交新兑换。"
                    ) {
                        task("核对后移除", { ticket -> v3(ticket).removeCompleted(record) }) {
                            access = it
                            render()
                            show(FeedbackPhase.SUCCESS, "本机跟踪已移除")
                        }
                    }
                }
            } else {
                button(list, "核对原卡并终止 ${record.requestId.take(8)}", { ready() && access?.account?.role == "owner" }) {
                    terminate(record)
                }
            }
        }
        updateButtons()
    }

    /**
     * The ticket is taken when the dialog opens, and the positive button acts only if it is still
     * current and ready() holds. Otherwise it behaves like a cancel and wipes the code. Any
     * earlier dialog is dismissed first, so only one is pending.
     */
    private fun confirm(title: String, message: String, onCancel: () -> Unit = {}, action: () -> Unit) {
        if (!ready()) return
        val ticket = gate.capture()
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消") { _, _ -> onCancel() }
            .setPositiveButton("明确确认") { _, _ ->
                if (gate.current(ticket) && ready()) action() else {
                    onCancel()
                    clearSecret()
                }
            }
            .setOnCancelListener { onCancel() }
            .create().also { it.show() }
    }

    /**
     * Closes the pending review and the code, then empties the field once it exists.
     */
    private fun clearSecret() {
        pendingReview?.close()
        pendingReview = null
        secret?.close()
        secret = null
        if (::code.isInitialized) code.text?.clear()
    }

    /**
     * Clears visible first so ready() fails at once, then invalidates the gate, cancels the API,
     * wipes secrets and dialogs, and stops the availability tick.
     */
    private fun invalidate() {
        visible = false
        gate.invalidate()
        api?.cancel()
        clearSecret()
        dialog?.dismiss()
        dialog = null
        clearProjection()
        main.removeCallbacks(availability)
    }

    /**
     * Refreshes enablement every 500 ms while visible, which picks up API busy and cleanup changes
     * that raise no callback. It stops once visible is false or invalidate removes it.
     */
    private val availability = object : Runnable {
        override fun run() {
            if (visible) {
                updateButtons()
                main.postDelayed(this, 500)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        visible = true
        gate.foreground()
        main.post(availability)
        // Old data is not restored on return; the user must refresh explicitly.
        clearProjection()
        show(FeedbackPhase.EMPTY, "请明确刷新当前身份", "页面返回后不恢复旧客户内容；请先只读核对当前客户实例。")
    }

    override fun onPause() {
        // Invalidation runs before super so nothing sensitive stays usable while the screen is in
        // the background.
        invalidate()
        super.onPause()
    }

    override fun onDestroy() {
        invalidate()
        listener?.let { prefs.unregisterOnSharedPreferenceChangeListener(it) }
        // shutdown stops new work but does not interrupt a task that is already running.
        worker.shutdown()
        super.onDestroy()
    }
}
