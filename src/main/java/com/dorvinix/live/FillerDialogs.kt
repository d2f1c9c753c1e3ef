/*
 * Runs the dialogs that prepare, configure and skip filler phrase audio for the current session,
 * talking to a JSON HTTP service. Each Panel owns one dialog, two API clients, an ordering token
 * source and its selections. Every network call goes through request(): the call runs on a
 * two-thread pool, and the result is posted back to the main looper, where token, generation and
 * usable() checks drop stale replies. Status and receipt replies update panel fields and then
 * draw() rebuilds the whole view from them; an unfinished receipt re-arms a 2-second poll.
 * pause(), contextChanged() and dispose() stop pending work in every open panel.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * host is called again on every check rather than stored, so a scope change after a panel opens is
 * detected by usable(); applied receives the server's session or pacing JSON after a save or skip
 * succeeds.
 */
internal class FillerDialogs(
    private val activity: Activity,
    private val store: LocalStore,
    private val host: () -> FillerPreparationHost,
    private val applied: (JSONObject) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two threads let a cancel request run on the separate cancellation client while the call it
     * supersedes may still be blocked on the other thread.
     */
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * Open panels in insertion order; a panel adds itself in its init and removes itself in its
     * dismiss listener.
     */
    private val panels = linkedSetOf<Panel>()
    /**
     * Gives each skip its request id through request(key) with a UUID generator, and is told what
     * the server later reported through observe and confirmed.
     */
    private val failureIds = FillerFailureRequestIds()
    /**
     * Set false by pause() and true by resume(); usable() refuses all work while it is false.
     */
    private var foreground = true
    private var disposed = false
    private val gold = Color.rgb(213, 183, 120)
    private val ivory = Color.rgb(243, 239, 229)

    /**
     * One dialog and its state; preparing is false only for skip panels, which never read filler
     * settings and never call draw().
     */
    private inner class Panel(
        val scope: FillerPreparationHost,
        val settings: JSONObject,
        title: String,
        val preparing: Boolean = true
    ) {
        val profile = store.profile()
        val api = FillerApi(profile.endpoint, profile.token, false)
        // A second client from the same profile, so that api.cancel() before a cancel request
        // cannot abort the cancel request itself.
        val cancellation = FillerApi(profile.endpoint, profile.token, false)
        // Hands out a token per request; a reply is applied only while accepts(token) holds, and
        // invalidate() is called wherever in-flight replies must be discarded.
        val order = FillerPreparationOrder()
        val notice = AsyncFeedbackView(activity)
        val content = column()
        val selectedVoices = linkedSetOf<String>()
        val selectedPhrases = linkedSetOf<String>()
        var status: FillerPreparationStatus? = null
        var receipt: FillerPreparationReceipt? = null
        // Identity of the preparation being followed; while set, refresh reads its receipt instead
        // of the general status.
        var operation: FillerPreparationIdentity? = null
        var refresh: (() -> Unit)? = null
        // True from the start of a request until its reply is accepted, or until pause() clears
        // it.
        var busy = false
        var cancelling = false
        // Set once by invalidate() and never cleared, so a stale panel must be closed and
        // reopened.
        var stale = false
        var closed = false
        // Set after a failed reply; it stops the ticker until the retry action on the notice
        // clears it.
        var pollFailed = false
        // Cadence and interval stay as typed text and are only validated in save() through
        // FillerPreparationPolicy.options.
        var every = "5"
        var interval = "45"
        var enabled = false
        // Point at the current input fields so draw() can copy typed text back into every and
        // interval before discarding the views.
        var cadenceInput: EditText? = null
        var intervalInput: EditText? = null
        val dialog: AlertDialog

        // Polls the current receipt while no request is running and the last poll did not fail.
        val ticker = Runnable {
            if (usable(this) && !busy && !pollFailed) refresh?.invoke()
        }

        init {
            dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(column().apply {
                    addView(notice)
                    addView(ScrollView(activity).apply { addView(content) })
                })
                .setNegativeButton("关闭", null)
                .create()
            // Only preparation panels seed their state from settings.pacing.fillers.
            if (preparing) {
                val fillers = FillerPreparationModels.options(
                    settings.optJSONObject("pacing")?.optJSONObject("fillers")
                )
                enabled = fillers.enabled
                every = fillers.everyBoundaries.toString()
                interval = fillers.minIntervalSeconds.toString()
                selectedPhrases += fillers.phraseIds
                // Falls back to the next_detail phrase id when the settings list no phrase.
                if (selectedPhrases.isEmpty()) selectedPhrases += "next_detail"
            }
            // Closing stops the order, the main client and the poll, so any later reply is
            // dropped; usable() also fails once closed is set.
            dialog.setOnDismissListener {
                closed = true
                order.invalidate()
                api.cancel()
                handler.removeCallbacks(ticker)
                panels.remove(this)
            }
            // The panel registers before show() so pause() and contextChanged() reach it at once.
            panels += this
            dialog.show()
            dialog.window?.decorView?.setBackgroundColor(Color.rgb(29, 31, 34))
        }
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, 16 dp gives 44 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    private fun column() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(8))
    }

    private fun label(value: String) = TextView(activity).apply {
        text = value
        textSize = 14f
        setTextColor(ivory)
        setPadding(0, dp(6), 0, dp(6))
        setLineSpacing(dp(4).toFloat(), 1f)
    }

    private fun button(
        parent: LinearLayout,
        title: String,
        enabled: Boolean = true,
        action: () -> Unit
    ) = Button(activity).apply {
        text = title
        isAllCaps = false
        minimumHeight = dp(48)
        setTextColor(gold)
        isEnabled = enabled
        background = NativeControlBackground.create(activity, 0)
        setOnClickListener { action() }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each button fills the column width.
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    /**
     * Non-HTTP errors go straight to FeedbackPolicy; HTTP errors get a message chosen by the
     * service's error code and are re-wrapped with the same status and error code. mutation marks
     * whether the failed request could have changed server state.
     */
    private fun failureState(error: Throwable, mutation: Boolean): FeedbackState {
        if (error !is FillerHttpException) return FeedbackPolicy.failure(error, mutation)
        val message = when (error.errorCode()) {
            "speech_profile_changed" -> "正式音色配置已变化，请重新核对并准备音频。"
            "client_upgrade_required" -> "客户端与服务版本不匹配，请先升级后重试。"
            "prepare_receipt_expired" -> "准备窗口或记录已过期。重新读取状态后，可由你明确发起下一次准备。"
            "prepare_window_expired" -> "准备窗口或记录已过期。重新读取状态后，可由你明确发起下一次准备。"
            "prepare_window_full" -> "当前准备窗口记录已满，请稍后重新读取状态。"
            "prepare_id_conflict" -> "原准备请求已对应其他内容，请核对原记录。"
            "prepare_busy" -> "上次准备或传输尚未结束，请先核对原记录。"
            "revision_conflict" -> "本场内容或设置已变化，请关闭后重新打开。"
            else -> "服务未能完成本次短语请求，请先重新读取状态。"
        }
        return FeedbackPolicy.failure(ApiException(error.code, message, error.errorCode()), mutation)
    }

    /**
     * Because pause() clears busy, this reads false after a pause even if a worker thread is still
     * running.
     */
    val hasActiveRequests get() = panels.any { it.busy }

    /**
     * foreground is set first so usable() lets the refreshes through; stale panels are skipped
     * because they must be reopened.
     */
    fun resume() {
        foreground = true
        panels.toList().filterNot { it.stale }.forEach { it.refresh?.invoke() }
    }

    /**
     * Replies from the cancelled calls are dropped because each order is invalidated; the poll
     * only restarts when a later refresh schedules it again.
     */
    fun pause() {
        foreground = false
        panels.forEach {
            it.order.invalidate()
            it.api.cancel()
            it.busy = false
            it.cancelling = false
            handler.removeCallbacks(it.ticker)
        }
    }

    /**
     * Marks every open panel stale; remote preparations already accepted are not cancelled.
     */
    fun contextChanged() = panels.toList().forEach(::invalidate)

    /**
     * pause() runs first so no reply is applied during teardown; the list copy is needed because
     * each dismiss listener removes its panel from the set; shutdownNow then stops the workers and
     * drops queued tasks.
     */
    fun dispose() {
        disposed = true
        pause()
        panels.toList().forEach { it.dialog.dismiss() }
        worker.shutdownNow()
    }

    /**
     * Does nothing for closed or already stale panels, so repeated context changes leave one error
     * notice.
     */
    private fun invalidate(panel: Panel) {
        if (panel.closed || panel.stale) return
        panel.stale = true
        panel.order.invalidate()
        panel.api.cancel()
        handler.removeCallbacks(panel.ticker)
        panel.content.removeAllViews()
        panel.notice.bind(FeedbackState(
            FeedbackPhase.ERROR,
            "本场设置已变化",
            "此窗口已停止本机待发请求。已受理的准备仍以服务回执为准，请关闭后重新核对。"
        ))
    }

    /**
     * Checks run from global to panel state; a scope mismatch invalidates the panel as a side
     * effect, so the first use after a host change turns it stale.
     */
    private fun usable(panel: Panel): Boolean {
        if (!LegacySceneAccessPolicy.enabled()) return false
        if (disposed || !foreground || panel.closed || panel.stale || activity.isDestroyed) return false
        if (host() != panel.scope) {
            invalidate(panel)
            return false
        }
        return true
    }

    /**
     * The single path for panel network calls. Only one non-cancel request runs per panel; a
     * cancel may start while busy, but only once at a time.
     */
    private fun <T> request(
        panel: Panel,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        cancel: Boolean = false,
        decode: (JSONObject) -> T,
        success: (T) -> Unit
    ) {
        // Reads as !usable(panel) || (panel.busy && !cancel).
        if (!usable(panel) || panel.busy && !cancel) return
        // A cancellation supersedes the running request and goes through its own client.
        if (cancel) {
            if (panel.cancelling) return
            panel.cancelling = true
            panel.api.cancel()
            panel.order.invalidate()
        }
        val client = if (cancel) panel.cancellation else panel.api
        // The result is used only if client.isCurrent(generation) holds before the call, after it
        // and again on the main thread, so a cancel() in between discards it.
        val generation = client.capture()
        val token = panel.order.next()
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
        panel.busy = true
        panel.pollFailed = false
        handler.removeCallbacks(panel.ticker)
        // Redrawing after busy is set disables the edit controls and buttons while the request
        // runs.
        if (panel.preparing) draw(panel)
        panel.notice.bind(FeedbackState(
            FeedbackPhase.LOADING,
            if (cancel) "正在取消原准备请求" else if (method == "GET") "正在核对短语状态" else "正在提交本场操作",
            "已有内容保持不变；不自动重试生成请求。"
        ))
        worker.execute {
            // runCatching also captures JSON parse and decode errors, so they surface as ordinary
            // failures.
            val result = runCatching {
                if (!client.isCurrent(generation)) throw IllegalStateException("此窗口的请求已取消。")
                val response = client.json(path, method, payload, generation)
                if (!client.isCurrent(generation)) throw IllegalStateException("此窗口的请求已取消。")
                decode(JSONObject(String(response.bytes, Charsets.UTF_8)))
            }
            handler.post {
                // A rejected reply changes nothing, leaving busy and cancelling to whichever
                // request superseded it.
                if (!panel.order.accepts(token) || !client.isCurrent(generation) || !usable(panel)) return@post
                panel.busy = false
                panel.cancelling = false
                result.onSuccess {
                    // The success notice is bound before success(it), so the callback may replace
                    // it, as loadStatus does for its empty cases.
                    panel.notice.bind(FeedbackState(
                        FeedbackPhase.SUCCESS,
                        "服务已确认",
                        "准备完成后仍需单独保存启用设置。"
                    ))
                    success(it)
                }
                .onFailure { error ->
                    val ended = error as? FillerHttpException
                    // These errors mean the remembered preparation can no longer be followed.
                    if (ended?.errorCode() in setOf(
                            "prepare_receipt_expired",
                            "prepare_window_expired",
                            "prepare_window_full"
                        )
                    ) {
                        panel.operation = null
                        panel.receipt = null
                        panel.status = null
                    }
                    // Stops polling after any failure; the retry action passed to the notice
                    // clears the flag and refreshes.
                    panel.pollFailed = true
                    if (panel.preparing) draw(panel)
                    panel.notice.bind(failureState(error, method != "GET")) {
                        panel.pollFailed = false
                        panel.refresh?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Opens only when access is enabled, the scope allows preparation, and the snapshot's id and
     * revisions match the scope; missing revisions default to 1, so a scope at revision 2 rejects
     * a snapshot without them.
     */
    fun open(snapshot: JSONObject) {
        if (!LegacySceneAccessPolicy.enabled()) {
            toast("旧导演台、场次音频与控制尚未接入客户实例核对，现已暂停使用。旧记录原样保留，不读取、不展示、不重放。普通音色试听、云克隆缓存试听和背景音乐也暂不可用。请使用场次原编号页面审核、查询或取消。")
            return
        }
        val scope = host()
        if (!FillerPreparationPolicy.canPrepare(scope)) {
            toast("请先暂停本场，再准备或调整过渡短语。")
            return
        }
        try {
            if (snapshot.optString("id") != scope.sessionId || snapshot.optLong("contentRevision", 1L) != scope.contentRevision || snapshot.optLong("pacingRevision", 1L) != scope.pacingRevision) throw IllegalArgumentException("场次快照已变化，请重新打开设置。")
            // The settings are copied so that later edits cannot reach the caller's snapshot.
            val panel = Panel(scope, snapshot.optJSONObject("settings")?.copyJson() ?: JSONObject(), "本场过渡短语")
            // Refresh follows a remembered preparation when there is one, and otherwise reloads
            // the general status.
            panel.refresh = { if (panel.operation != null) readReceipt(panel) else loadStatus(panel) }
            draw(panel)
            loadStatus(panel)
        } catch (error: Exception) {
            toast(error.message ?: "短语设置无法打开。")
        }
    }

    /**
     * On success the voice selection is pruned to the voices still offered; if nothing is left,
     * the first offered voice is selected.
     */
    private fun loadStatus(panel: Panel) = request(
        panel,
        "/v1/sessions/${panel.scope.sessionId}/fillers/status",
        decode = { FillerPreparationModels.status(it, panel.scope.sessionId) }
    ) { status ->
        panel.status = status
        panel.selectedVoices.retainAll(status.voiceIds.toSet())
        if (panel.selectedVoices.isEmpty()) status.voiceIds.firstOrNull()?.let { panel.selectedVoices += it }
        // An active preparation on the server is adopted as the one to follow, so refresh switches
        // to reading its receipt.
        status.active?.let {
            panel.receipt = it
            panel.operation = it.identity
        }
        draw(panel)
        // Overrides the success notice only when no provider is configured or no cache is
        // prepared.
        when {
            !status.configured -> panel.notice.bind(FeedbackState(
                FeedbackPhase.EMPTY,
                "尚未配置正式语音服务",
                "可查看选项；准备音频需要服务端配置正式供应商。"
            ))
            status.prepared.isEmpty() -> panel.notice.bind(FeedbackState(
                FeedbackPhase.EMPTY,
                "本场尚无可用短语缓存",
                "选择音色和固定短语，明确点击准备；准备完成不会自动启用。"
            ))
        }
        scheduleReceipt(panel)
    }

    /**
     * Without a remembered operation this falls back to loadStatus().
     */
    private fun readReceipt(panel: Panel) {
        val identity = panel.operation ?: return loadStatus(panel)
        request(
            panel,
            "${FillerPreparationPolicy.path(identity)}?windowId=${identity.windowId}",
            decode = { FillerPreparationModels.receipt(it.getJSONObject("preparation"), identity) }
        ) { receipt ->
            panel.receipt = receipt
            draw(panel)
            // A finished receipt with no transport pending reloads status to show the new cache;
            // anything else keeps polling.
            if (receipt.status in FillerPreparationPolicy.terminal && !receipt.transportPending) loadStatus(panel)
            else scheduleReceipt(panel)
        }
    }

    /**
     * Polls only while the receipt is unfinished or its transport is pending: a terminal receipt
     * with transportPending true still polls. Removing the callback first keeps at most one tick
     * queued.
     */
    private fun scheduleReceipt(panel: Panel) {
        val receipt = panel.receipt
        if (receipt == null || receipt.status in FillerPreparationPolicy.terminal && !receipt.transportPending) return
        handler.removeCallbacks(panel.ticker)
        handler.postDelayed(panel.ticker, 2_000)
    }

    private fun captureInputs(panel: Panel) {
        panel.cadenceInput?.let { panel.every = it.text.toString() }
        panel.intervalInput?.let { panel.interval = it.text.toString() }
    }

    /**
     * Rebuilds the whole panel from its fields; typed numbers are captured first so they survive
     * the rebuild.
     */
    private fun draw(panel: Panel) {
        if (panel.closed || panel.stale) return
        captureInputs(panel)
        panel.content.removeAllViews()
        panel.cadenceInput = null
        panel.intervalInput = null
        val status = panel.status
        panel.content.addView(label("使用本场正式音色预先准备固定短语。准备可能产生供应商费用；不会自动重试、自动启用或转用系统朗读。"))
        panel.content.addView(label("关闭窗口只停止本机请求与轮询，不代表已受理的远端生成停止计费。"))
        button(panel.content, "重新读取原请求与缓存", !panel.busy) { panel.refresh?.invoke() }

        val receipt = panel.receipt
        // Example: right after submitting, operation is set and receipt is null, so transport
        // counts as active; it ends only with a terminal receipt whose transportPending is false.
        val activeTransport = panel.operation != null && (receipt == null ||
                receipt.status !in FillerPreparationPolicy.terminal || receipt.transportPending)
        val editable = !panel.busy && !activeTransport
        panel.content.addView(label("选择本场正文音色"))
        status?.voiceIds?.forEach { voice ->
            panel.content.addView(CheckBox(activity).apply {
                text = voice
                setTextColor(ivory)
                minimumHeight = dp(48)
                isChecked = voice in panel.selectedVoices
                isEnabled = editable
                setOnCheckedChangeListener { _, checked ->
                    if (checked) panel.selectedVoices += voice else panel.selectedVoices -= voice
                }
            })
        }
        // Also shown while status is still null.
        if (status?.voiceIds.orEmpty().isEmpty()) panel.content.addView(label("尚无本场可选音色。"))

        panel.content.addView(label("审核固定过渡短语"))
        FillerPolicy.phrases.forEach { (id, phrase) ->
            panel.content.addView(CheckBox(activity).apply {
                text = phrase
                setTextColor(ivory)
                minimumHeight = dp(48)
                isChecked = id in panel.selectedPhrases
                isEnabled = editable
                setOnCheckedChangeListener { _, checked ->
                    if (checked) panel.selectedPhrases += id else panel.selectedPhrases -= id
                }
            })
        }
        if (status != null) panel.content.addView(label("当前正式配置可用缓存：${status.prepared.size}项${if (status.needsPreparation) " · 仍需准备" else ""}"))

        button(panel.content, "准备所选短语音频（可能计费）", editable && status?.configured == true) { prepare(panel) }
        if (panel.operation != null) {
            // Shown whenever a preparation is remembered, but enabled only while its transport is
            // active and no cancel is running.
            button(panel.content, "取消原准备请求", activeTransport && !panel.cancelling) { cancel(panel) }
        }
        if (receipt != null) {
            panel.content.addView(label("${FillerPreparationPolicy.statusLabel(receipt.status)} · 已处理 ${receipt.completed}/${receipt.total}"))
            if (receipt.transportPending) panel.content.addView(label("供应商传输尚未确认结束；当前不能开始另一批准备。"))
            receipt.error?.let { panel.content.addView(label(it)) }
            receipt.items.forEach {
                panel.content.addView(label(
                    "${FillerPolicy.phrases[it.phraseId]} · ${it.voiceId}\n${FillerPreparationPolicy.itemLabel(it.status)}${it.error?.let { message -> " · $message" } ?: ""}"
                ))
            }
            // Replaces both selections with the voices and phrases of the failed items; the user
            // must still press prepare.
            if (receipt.status in FillerPreparationPolicy.terminal && receipt.items.any { it.status == "failed" }) {
                button(panel.content, "选中失败项（仍需点击准备）", editable) {
                    panel.selectedPhrases.clear()
                    panel.selectedVoices.clear()
                    receipt.items.filter { it.status == "failed" }.forEach {
                        panel.selectedPhrases += it.phraseId
                        panel.selectedVoices += it.voiceId
                    }
                    draw(panel)
                }
            }
        }

        panel.content.addView(Switch(activity).apply {
            text = "启用本场过渡短语"
            setTextColor(ivory)
            minimumHeight = dp(48)
            isChecked = panel.enabled
            isEnabled = editable
            setOnCheckedChangeListener { _, checked -> panel.enabled = checked }
        })
        // The fields are created from the captured text, so an edit in progress reappears after a
        // redraw.
        panel.cadenceInput = numberInput(panel, editable, "每隔多少个正文段落（3–12）", panel.every)
        panel.intervalInput = numberInput(panel, editable, "最短时间间隔（30–300秒）", panel.interval)
        button(panel.content, "保存本场短语设置", editable && status != null) { save(panel) }
        panel.content.addView(label("短语只在真实正文音频完成后择机插入；文字演练不生成短语。缓存失效会略过，不临时计费合成。"))
    }

    private fun numberInput(panel: Panel, enabled: Boolean, caption: String, value: String): EditText {
        val field = EditText(activity).apply {
            setText(value)
            inputType = InputType.TYPE_CLASS_NUMBER
            setTextColor(ivory)
            minimumHeight = dp(48)
            isEnabled = enabled
        }
        val title = label(caption)
        NativeFieldSupport.bind(title, field)
        panel.content.addView(title)
        panel.content.addView(field)
        return field
    }

    /**
     * Selection checks throw on bad input and land in the catch as a toast, and no request is
     * sent.
     */
    private fun prepare(panel: Panel) {
        if (!usable(panel) || panel.busy) return
        val status = panel.status ?: return
        try {
            if (!status.configured) throw IllegalArgumentException("请先配置正式语音服务。")
            val voices = panel.selectedVoices.toList()
            val phrases = panel.selectedPhrases.toList()
            // Called only for its checks; its return value is not used.
            FillerPreparationPolicy.selection(voices, phrases, status.voiceIds)
            // A fresh request id each time; operation is set before the POST so refresh follows
            // this preparation even if the reply is lost.
            val identity = FillerPreparationIdentity(panel.scope.sessionId, status.windowId, UUID.randomUUID().toString())
            panel.operation = identity
            panel.receipt = null
            val body = JSONObject()
                .put("requestId", identity.requestId)
                .put("windowId", identity.windowId)
                .put("expectedContentRevision", panel.scope.contentRevision)
                .put("expectedPacingRevision", panel.scope.pacingRevision)
                .put("voiceIds", JSONArray(voices))
                .put("phraseIds", JSONArray(phrases))
            request(panel, "/v1/sessions/${identity.sessionId}/fillers/preparations", "POST", body,
                decode = { FillerPreparationModels.receipt(it.getJSONObject("preparation"), identity) }
            ) { started ->
                panel.receipt = started
                draw(panel)
                if (started.status in FillerPreparationPolicy.terminal && !started.transportPending) loadStatus(panel)
                else scheduleReceipt(panel)
            }
        } catch (error: Exception) {
            toast(error.message ?: "准备选项无效。")
        }
    }

    /**
     * Goes through request() with cancel set, so it runs even while another request on this panel
     * is busy.
     */
    private fun cancel(panel: Panel) {
        val identity = panel.operation ?: return
        request(
            panel,
            "${FillerPreparationPolicy.path(identity)}/cancel",
            "POST",
            JSONObject().put("windowId", identity.windowId),
            cancel = true,
            decode = { FillerPreparationModels.receipt(it.getJSONObject("preparation"), identity) }
        ) { receipt ->
            panel.receipt = receipt
            draw(panel)
            scheduleReceipt(panel)
        }
    }

    /**
     * Validates the typed values, refuses to enable fillers unless at least one selected phrase
     * already has a prepared cache, then sends only the pacing part of an updated settings copy.
     */
    private fun save(panel: Panel) {
        if (!usable(panel) || panel.busy) return
        try {
            captureInputs(panel)
            val options = FillerPreparationPolicy.options(
                panel.enabled,
                panel.selectedPhrases.toList(),
                panel.every,
                panel.interval
            )
            // A panel whose status never loaded returns here silently, after the options were
            // validated.
            val status = panel.status ?: return
            // Example: with phrases a and b selected and only c prepared, enabling is refused;
            // with b prepared it passes.
            if (options.enabled && (!status.configured || status.prepared.none { it.phraseId in options.phraseIds })) {
                throw IllegalArgumentException("启用前请先准备至少一项所选短语音频。")
            }
            val settingsCopy = panel.settings.copyJson()
            FillerPreparationModels.put(settingsCopy, options)
            val body = JSONObject()
                .put("expectedContentRevision", panel.scope.contentRevision)
                .put("expectedPacingRevision", panel.scope.pacingRevision)
                .put("pacing", settingsCopy.getJSONObject("pacing"))
            // On success the dialog closes before applied() gets the server's reply.
            request(panel, "/v1/sessions/${panel.scope.sessionId}/pacing", "PUT", body, decode = { it }) { updated ->
                panel.dialog.dismiss()
                applied(updated)
            }
        } catch (error: Exception) {
            toast(error.message ?: "短语设置无效。")
        }
    }

    /**
     * Reports that the current cue's filler is being skipped, with a request id kept per failure
     * key; the panel never calls draw() and has no preparation state.
     */
    fun skip(snapshot: JSONObject, reason: String) {
        if (!LegacySceneAccessPolicy.enabled()) {
            toast("旧导演台、场次音频与控制尚未接入客户实例核对，现已暂停使用。旧记录原样保留，不读取、不展示、不重放。普通音色试听、云克隆缓存试听和背景音乐也暂不可用。请使用场次原编号页面审核、查询或取消。")
            return
        }
        try {
            val scope = host()
            // Skipping is only allowed while the session status is running.
            if (scope.status != "running") throw IllegalArgumentException("请先核对运行中的场次。")
            val currentState = snapshot.getJSONObject("currentCue")
            val current = FillerModels.cue(
                currentState,
                scope.sessionId,
                scope.contentRevision,
                scope.pacingRevision
            )
            // The key combines connection epoch, namespace, session, cue, attempt, asset, speech
            // profile and reason, so a change in any of them gives a different key.
            val failureKey = FillerFailureKey(
                scope.connectionEpoch,
                scope.namespace,
                scope.sessionId,
                current.id,
                current.attemptId,
                current.assetId,
                current.speechProfileId,
                reason
            )
            val failureRequestId = failureIds.request(failureKey) { UUID.randomUUID().toString() }
            // A non-preparing panel with empty settings, used only for its dialog, notice and
            // request plumbing.
            val panel = Panel(scope, JSONObject(), "略过过渡短语", preparing = false)
            val body = JSONObject(FillerModels.failure(current, failureRequestId, reason))
            panel.content.addView(label("本机保持静音；此操作不计为播放完成。网络不确定时只重新核对当前段落。"))
            // Retrying re-reads the session instead of posting the failure again, then reports the
            // observed cue id and filler attempt id to failureIds.
            panel.refresh = {
                request(panel, "/v1/sessions/${scope.sessionId}", decode = { it }) { settled ->
                    val observedCue = settled.optJSONObject("currentCue")
                    val observedAttempt = observedCue
                        ?.optJSONObject("filler")
                        ?.optString("attemptId")
                    failureIds.observe(
                        failureKey,
                        observedCue?.optString("id"),
                        observedAttempt
                    )
                    panel.dialog.dismiss()
                    applied(settled)
                }
            }
            button(panel.content, "重新核对当前段落") { panel.refresh?.invoke() }
            request(
                panel,
                "/v1/sessions/${scope.sessionId}/fillers/${current.id}/failure",
                "POST",
                body,
                decode = { it.getJSONObject("session") }
            ) {
                // Marks the key as confirmed before the dialog closes and the returned session is
                // applied.
                failureIds.confirmed(failureKey)
                panel.dialog.dismiss()
                applied(it)
            }
        } catch (error: Exception) {
            toast(error.message ?: "短语略过未执行，请重新核对本场。")
        }
    }
}
