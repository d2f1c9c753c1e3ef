/*
 * Screen for checking, starting, confirming, cancelling, verifying and removing a shop
 * authorization held by a remote service, showing the current authorization and any pending
 * attempt. Buttons call perform, which builds a fresh transport, runs one operation on a single
 * background thread and posts an Outcome back to the main thread. There apply feeds it to
 * PlatformAuthPolicy, and render redraws every label and button from the policy's state. A ticket
 * from policy.begin ties each result to its request, and allowed() drops results once the page is
 * hidden or finishing, or the stored endpoint or token has changed.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PlatformAccountActivity : Activity() {
  /**
   * Result of one background operation; every field is optional. newAttempt marks a freshly
   * created attempt, clearAttempt makes the accepted state also drop the tracked attempt,
   * missingAttempt means the tracked attempt returned 404, and failure decides which feedback
   * apply shows.
   */
  private data class Outcome(val state: ShopAuthorization? = null, val attempt: ShopAuthAttempt? = null,
    val newAttempt: Boolean = false, val clearAttempt: Boolean = false, val missingAttempt: Boolean = false,
    val failure: Throwable? = null)

  private lateinit var store: LocalStore
  private lateinit var profile: ConnectionProfile
  /**
   * Connection snapshot taken at creation; its ticket is checked against the barrier so work
   * started under one connection cannot act after it is replaced.
   */
  private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
  private val barrier = ConnectionIdentityLifecycle.barrier
  private lateinit var policy: PlatformAuthPolicy
  /**
   * Result of api.bind from the last delivered request, handed to the next bind call; cleared on
   * identity change and on destroy.
   */
  private var binding: ShopAuthBinding? = null
  private var transport: LiveCheckTransport? = null
  /**
   * True from the start of a request until its result is delivered or cancelLocal runs; while set,
   * perform, openOfficial and disconnect refuse to start.
   */
  private var busy = false
  /**
   * Set by a 403 failure or by a bound account whose role may not operate; blocks mutations while
   * reads stay allowed.
   */
  private var readOnly = false
  /**
   * Written on the main thread but read through allowed(), which emit may call off the main
   * thread.
   */
  @Volatile private var visible = false
  private var dialog: AlertDialog? = null
  /**
   * The single pending redraw for the nearest expiry; every render removes it and may schedule a
   * new one.
   */
  private var expiryCallback: Runnable? = null
  private lateinit var prefs: SharedPreferences
  private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
  private lateinit var body: LinearLayout
  private lateinit var account: TextView
  private lateinit var attemptText: TextView
  private lateinit var candidate: TextView
  private lateinit var readiness: TextView
  private lateinit var feedback: AsyncFeedbackView
  private lateinit var readButton: Button
  private lateinit var beginButton: Button
  private lateinit var openButton: Button
  private lateinit var confirmButton: Button
  private lateinit var cancelButton: Button
  private lateinit var verifyButton: Button
  private lateinit var disconnectButton: Button
  private lateinit var stopButton: Button
  private val main = Handler(Looper.getMainLooper())
  /**
   * One thread, so operations run one at a time in submission order.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val bg = Color.rgb(29, 31, 34)
  private val ivory = Color.rgb(243, 239, 229)
  private val gold = Color.rgb(213, 183, 120)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    store = LocalStore(this)
    // Profile comes from the capture so the policy, transports and allowed() all use the same
    // snapshot.
    capture = store.captureConnection(); profile = capture.value
    policy = PlatformAuthPolicy(identity(profile))
    prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
    // A change to endpoint or tokenCipher resets the policy to the new identity, drops the
    // binding, stops local work, blanks the labels if they exist and closes the page; other keys
    // are ignored.
    listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
      if (key == "endpoint" || key == "tokenCipher") runOnUiThread {
        policy.changeIdentity(identity(store.profile())); binding = null; cancelLocal()
        if (::account.isInitialized) { account.text = "连接已改变"; readiness.text = ""; attemptText.text = ""; candidate.text = "" }
        Toast.makeText(this, "服务身份已改变，请重新打开店铺授权。", Toast.LENGTH_LONG).show(); finish()
      }
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    buildUI()
  }

  /**
   * Scope derived from endpoint and token; allowed() compares the stored profile's scope with the
   * captured one.
   */
  private fun identity(value: ConnectionProfile) = VoiceSamplePolicy.scope(value.endpoint, value.token)
  /**
   * Truncates to whole pixels, e.g. 8 at density 2.75 gives 22.
   */
  private fun dp(n: Int): Int = (n * resources.displayMetrics.density).toInt()
  private fun label(value: String, size: Float = 14f): TextView = TextView(this).apply {
    text = value; textSize = size; setTextColor(ivory); setPadding(0, dp(8), 0, dp(8)); setLineSpacing(dp(3).toFloat(), 1f) }
  /**
   * Appends the button to body immediately, so call order in buildUI sets on-screen order and body
   * must already exist.
   */
  private fun button(title: String, action: () -> Unit): Button = Button(this).apply {
    text = title; isAllCaps = false; textSize = 14f; setTextColor(gold); minHeight = dp(48)
    background = NativeControlBackground.create(this@PlatformAccountActivity, 0)
    setOnClickListener { action() }; body.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) }) }
  private fun status(phase: FeedbackPhase, title: String, message: String = "") = feedback.bind(FeedbackState(phase, title, message))

  private fun buildUI() {
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg) }
    val scroll = ScrollView(this).apply { isFillViewport = true }
    body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(12), dp(20), dp(24)) }
    scroll.addView(body); root.addView(scroll); setContentView(root)
    // Pads the root by the system bar insets; on API 30+ the window stops fitting system windows,
    // so this padding keeps content clear of the bars.
    root.setOnApplyWindowInsetsListener { v, insets ->
      if (Build.VERSION.SDK_INT >= 30) {
        val bars = insets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      } else @Suppress("DEPRECATION") v.setPadding(
        insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
        insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
      insets
    }
    if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
    button("返回") { finish() }
    body.addView(label("麒麟AI直播 · 抖音店铺授权", 23f))
    body.addView(label("连接抖店店铺基础授权。达人账号、直播间和弹幕是后续独立接入。", 14f))
    account = label("尚未核对店铺授权", 18f).apply { setTextIsSelectable(true) }; body.addView(account)
    body.addView(label("直播间、弹幕、文字回复与商品弹窗：未接入\n观众收声：未验证", 13f))
    readiness = label("正在读取服务配置", 13f); body.addView(readiness)
    feedback = AsyncFeedbackView(this); body.addView(feedback)
    readButton = button("重新读取授权状态") { readStatus() }
    body.addView(label("官方流程以电脑浏览器为准，手机网页适配尚未验证。需要已审核的服务、有效商家订购和服务端配置。", 13f))
    body.addView(label("发起、确认、核验及解除连接仅限本产品账户管理员。无需在手机填写平台密钥、令牌或Cookie。", 12f))
    // mayStart is rechecked at click time because the enabled state can lag behind the clock.
    beginButton = button("创建店铺授权申请") {
      if (policy.mayStart(System.currentTimeMillis())) perform("正在创建授权申请", mutation = true) { Outcome(attempt = it.begin(), newAttempt = true) }
    }
    attemptText = label("当前没有本页发起的授权申请").apply { setTextIsSelectable(true) }; body.addView(attemptText)
    openButton = button("打开官方授权页面") { openOfficial() }
    candidate = label("", 16f).apply { setTextIsSelectable(true) }; body.addView(candidate)
    confirmButton = button("确认连接此店铺") {
      // Needs both a current candidate and a tracked attempt id, otherwise the click does nothing;
      // clearAttempt drops the attempt once confirmed.
      val selected = policy.candidate(System.currentTimeMillis()) ?: return@button
      val id = policy.attemptId ?: return@button
      perform("正在确认此店铺", mutation = true) { Outcome(state = it.confirm(id, selected.id), clearAttempt = true) }
    }
    cancelButton = button("取消本次授权申请") {
      val id = policy.attemptId ?: return@button
      perform("正在取消授权申请", mutation = true) { Outcome(attempt = it.cancel(id)) }
    }
    verifyButton = button("主动核验店铺授权") { perform("正在核验店铺授权", mutation = true) { Outcome(state = it.refresh()) } }
    body.addView(label("解除连接只清除本产品保存的店铺令牌，并取消未完成申请；不代表已在抖店平台撤销授权。", 12f))
    disconnectButton = button("解除本产品的店铺连接") { disconnect() }
    // Abandons only the local wait; the request may already have reached the service, so nothing
    // is resent.
    stopButton = button("停止等待，稍后核对") {
      cancelLocal(); status(FeedbackPhase.EMPTY, "已停止本机等待", "请求可能已到达服务；请主动重新读取。不会自动重复提交。"); render()
    }
    body.addView(label("打开网页或返回本页不会自动确认店铺。关闭页面会停止本机等待；未完成申请最长10分钟失效。", 12f)); render()
  }

  /**
   * Gate for every request and delivery: page visible, not finishing or destroyed, capture ticket
   * still current, and stored connection identity unchanged.
   */
  private fun allowed(): Boolean = visible && !isFinishing && !isDestroyed
      && barrier.current(capture.ticket) && identity(store.profile()) == identity(profile)

  private fun time(value: Long?): String = value?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "尚无记录"

  /**
   * Rebuilds all texts, visibilities and enabled states from the policy and the current time;
   * returns early until buildUI has run.
   */
  private fun render() {
    if (!::account.isInitialized) return
    val now = System.currentTimeMillis()
    val shown = policy.authorization
    // Authorization details show only while the policy is fresh; stale data is replaced by a
    // prompt to re-read.
    account.text = if (policy.fresh && shown != null) buildString {
      append(PlatformAuthPolicy.authorizationLabel(shown, now))
      shown.subject?.let { append("\n店铺：").append(it.name).append("\n店铺ID：").append(it.id) }
      if (shown.subject != null) {
        append("\n授权到期：").append(time(shown.expiresAt))
        append("\n最近平台核验：").append(time(shown.verifiedAt))
      }
    } else "店铺状态尚未核对，请重新读取"
    readiness.text = when {
      !policy.fresh -> "服务配置待核对"
      shown?.configured == true -> "服务配置已就绪，授权结果仍以平台核验为准。"
      else -> "尚未具备授权条件，请联系管理员完成官方应用与服务端配置。"
    }
    val attempt = policy.attempt
    // Without a fresh attempt, the message prefers another operator's pending attempt, then this
    // page's tracked id, then the empty case.
    attemptText.text = if (attempt == null || !policy.fresh) buildString {
      append(if (shown?.otherAttemptPending == true) "本客户有其他操作人正在处理的授权申请，请等待对方完成或取消。"
        else if (policy.attemptId != null) "本页申请仍待核对；返回后只读取状态，不会重新创建。" else "当前没有本页发起的授权申请")
    } else buildString {
      // Expiry is judged locally: an open attempt with expiresAt 1000 at now 1000 already shows as
      // expired before the server reports it.
      val expired = attempt.expiresAt <= now && attempt.status in listOf("pending", "exchanging", "awaiting_confirmation")
      val state = if (expired) "本次申请已到期，请重新读取"
        else when (attempt.status) {
          "pending" -> "等待你在官方页面授权"
          "exchanging" -> "平台结果处理中，请稍后主动读取"
          "awaiting_confirmation" -> "已收到候选店铺，请核对后确认"
          "confirmed" -> "本次店铺已确认，请核对上方状态"
          "cancelled" -> "本次申请已取消"
          "expired" -> "本次申请已过期"
          else -> "本次授权未完成"
        }
      append(state).append("\n申请到期：").append(time(attempt.expiresAt))
      attempt.error?.let { append("\n").append(it) }
    }
    val selected = policy.candidate(now)
    candidate.visibility = if (selected == null) View.GONE else View.VISIBLE
    candidate.text = selected?.let { "请确认要连接的店铺\n名称：${it.name}\n店铺ID：${it.id}\n确认后才会替换本产品原有店铺连接。" } ?: ""
    val ready = allowed() && !busy
    val mutable = ready && !readOnly
    readButton.isEnabled = ready
    beginButton.isEnabled = mutable && policy.mayStart(now)
    openButton.visibility = if (attempt?.status == "pending") View.VISIBLE else View.GONE
    // Enabled only if building the browser URL for now does not throw.
    openButton.isEnabled = ready && runCatching { policy.browserURL(now); true }.getOrDefault(false)
    confirmButton.visibility = if (selected == null) View.GONE else View.VISIBLE
    confirmButton.isEnabled = mutable && selected != null
    cancelButton.visibility = if (policy.attemptId == null) View.GONE else View.VISIBLE
    // Also enabled when the attempt body is unknown but an id is tracked, so a stale attempt can
    // still be cancelled.
    cancelButton.isEnabled = mutable && policy.fresh && (attempt == null ||
      attempt.status in listOf("pending", "exchanging", "awaiting_confirmation"))
    verifyButton.isEnabled = mutable && policy.mayRefresh(now)
    // Blocked while another operator's attempt is pending; when not authorized it stays usable
    // only if an attempt id is tracked.
    disconnectButton.isEnabled = mutable && policy.fresh && shown?.otherAttemptPending != true &&
      (shown?.status != "not_authorized" || policy.attemptId != null)
    stopButton.visibility = if (busy) View.VISIBLE else View.GONE
    expiryCallback?.let(main::removeCallbacks)
    // Earliest future expiry of attempt or authorization. Redraw 50 ms after it, capped at 24 h:
    // now+600000 waits 600050, while three days waits 86400000 and the next render reschedules.
    val deadline = listOfNotNull(attempt?.expiresAt, shown?.expiresAt).filter { it > now }.minOrNull()
    // Scheduled only while visible; cancelLocal removes it on pause.
    if (visible && deadline != null) {
      expiryCallback = Runnable { if (allowed()) render() }
      main.postDelayed(expiryCallback!!, (deadline - now + 50).coerceAtMost(24 * 3_600_000L))
    }
  }

  /**
   * 403 is tested before the error code, so a 403 carrying service_upgrade_required shows the
   * administrator message; unmatched errors go to FeedbackPolicy.
   */
  private fun readableError(error: Throwable): String = when {
    error is ApiException && error.code == 403 -> "此操作仅限本产品账户管理员；当前身份可读取状态。"
    error is ApiException && error.errorCode == "service_upgrade_required" -> "请升级到支持店铺授权的麒麟服务。"
    error is ApiException && error.code == 401 -> "服务访问凭据无效，请在连接与设备中核对。"
    error is ApiException && error.code == 404 -> "本次申请不存在或已失效，请重新读取店铺状态。"
    else -> FeedbackPolicy.failure(error).message
  }

  /**
   * Order matters. A failure first invalidates the attempt snapshot, then state is accepted
   * (possibly clearing the attempt), then a missing attempt is forgotten, then a new attempt is
   * accepted, each with the ticket. Feedback priority is failure, then missing attempt, then
   * unconfigured, then success.
   */
  private fun apply(ticket: PlatformAuthPolicy.Ticket, result: Outcome) {
    if (result.failure != null) policy.invalidateAttemptSnapshot()
    result.state?.let { policy.acceptAuthorization(ticket, it, result.clearAttempt) }
    if (result.missingAttempt) policy.forgetMissingAttempt(ticket)
    result.attempt?.let { policy.acceptAttempt(ticket, it, result.newAttempt) }
    when {
      result.failure != null -> {
        if (result.failure is ApiException && result.failure.code == 403) readOnly = true
        // A failed mutation whose follow-up status read also failed leaves no trustworthy result.
        if (result.state == null) policy.invalidateResult()
        status(FeedbackPhase.ERROR, "操作未确认，请核对当前状态", readableError(result.failure))
      }
      result.missingAttempt -> status(FeedbackPhase.EMPTY, "原申请已不存在", "已重新读取店铺状态，没有创建新的授权。")
      result.state?.configured == false -> status(FeedbackPhase.EMPTY, "授权尚未就绪", "请联系管理员完成官方与服务端配置。")
      else -> status(FeedbackPhase.SUCCESS, "服务状态已读取", "店铺基础授权与直播能力分别核对；不会自动打开或确认授权。")
    }
    render()
  }

  /**
   * Returns silently when not allowed, already busy, or a mutation while readOnly.
   */
  private fun perform(title: String, mutation: Boolean = false, operation: (PlatformAuthApi) -> Outcome) {
    if (!allowed() || busy || (mutation && readOnly)) return
    // Taking the ticket first means any earlier request's result is no longer accepted; its
    // transport is cancelled too.
    val ticket = policy.begin(); transport?.cancel()
    val created = runCatching { LiveCheckTransport(
      profile.endpoint, profile.token, debug = false,
      emit = { action -> barrier.emit(capture.ticket) {
        if (!allowed()) throw IllegalStateException("连接已改变，请重新打开。 "); action() } }) }
    // Creation failure marks the result invalid and returns before busy is set.
    val fresh = created.getOrElse { failure ->
      policy.invalidateResult(); status(FeedbackPhase.ERROR, "连接不可用", readableError(failure)); render(); return
    }
    transport = fresh; busy = true
    status(FeedbackPhase.LOADING, title, "可停止本机等待，不会自动重复提交。"); render()
    // Read on the main thread before the handoff so the worker never touches the field.
    val currentBinding = binding
    worker.execute {
      val api = PlatformAuthApi(fresh)
      val outcome = runCatching {
        val active = api.bind(currentBinding)
        // Read failures propagate and fail the whole outcome; mutation failures are paired with a
        // fresh status read (null if that also fails) so the page shows server state beside the
        // error.
        val next = try {
          operation(api)
        } catch (e: Exception) {
          if (!mutation) throw e
          Outcome(state = runCatching { api.status() }.getOrNull(), failure = e)
        }
        active to next
      }
      // Checked on posting and again inside publish; the result is dropped if the page is hidden,
      // the connection changed or a newer ticket exists.
      main.post { if (allowed() && policy.accepts(ticket)) LiveCheckPageDelivery.publish(barrier, capture.ticket, {
        allowed() && policy.accepts(ticket) }) {
        busy = false; transport = null
        outcome.onSuccess { (active, next) ->
          binding = active
          // Recomputed on each delivery from the bound role, so it can also clear a readOnly set
          // by an earlier 403.
          readOnly = !PlatformAuthPolicy.mayOperate(active.account.role)
          // If the policy rejects the returned data, the result is invalidated and shown as an
          // error.
          runCatching { apply(ticket, next) }.onFailure { failure ->
            policy.invalidateResult()
            status(FeedbackPhase.ERROR, "返回状态无法确认", readableError(failure)); render()
          }
        }.onFailure { failure ->
          policy.invalidateResult(); status(FeedbackPhase.ERROR, "未能读取授权状态", readableError(failure)); render()
        }
      } }
    }
  }

  /**
   * fallbackAttempt is captured on the main thread before the worker runs. The server's pending id
   * wins; the local id is used only when no other operator's attempt is pending; with neither,
   * only state is returned. A 404 on the attempt becomes missingAttempt, and other errors fail the
   * read.
   */
  private fun readStatus() {
    val fallbackAttempt = policy.attemptId
    perform("正在读取店铺授权状态", mutation = false) { api ->
      val status = api.status()
      val id = status.pendingAttemptId ?: fallbackAttempt.takeIf { !status.otherAttemptPending }
        ?: return@perform Outcome(state = status)
      try {
        Outcome(state = status, attempt = api.attempt(id))
      } catch (e: ApiException) {
        if (e.code == 404) Outcome(state = status, missingAttempt = true) else throw e
      }
    }
  }

  /**
   * browserURL can throw; the general Exception branch reports that.
   */
  private fun openOfficial() {
    if (!allowed() || busy) return
    try {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policy.browserURL(System.currentTimeMillis())))
        .addCategory(Intent.CATEGORY_BROWSABLE))
    } catch (e: ActivityNotFoundException) {
      status(FeedbackPhase.ERROR, "没有可用的浏览器", "请安装或启用浏览器。官方流程以电脑浏览器为准，手机版适配尚未验证。")
    } catch (error: Exception) {
      status(FeedbackPhase.ERROR, "无法打开授权页面", readableError(error))
    }
  }

  /**
   * Requires fresh state. The ticket taken here makes the dialog's confirm do nothing if another
   * request started meanwhile; both dismissing paths re-read status.
   */
  private fun disconnect() {
    if (!allowed() || busy || readOnly) return
    if (!policy.fresh) return
    val ticket = policy.begin(); render()
    dialog = AlertDialog.Builder(this).setTitle("解除本产品的店铺连接？")
      .setMessage("将清除本产品保存的店铺令牌，并取消未完成申请。不会替你在抖店平台撤销授权，也不会确认直播间已关闭。")
      .setNegativeButton("返回") { _, _ -> readStatus() }
      .setPositiveButton("解除连接") { _, _ -> if (allowed() && policy.accepts(ticket)) perform("正在解除本产品连接", mutation = true) { Outcome(state = it.disconnect(), clearAttempt = true) } }
      .setOnCancelListener { if (allowed()) readStatus() }.create()
    dialog?.show()
  }

  /**
   * Pauses the policy, drops the transport, clears busy, closes the dialog and removes the expiry
   * redraw; policy may be unset when this runs early.
   */
  private fun cancelLocal() {
    if (::policy.isInitialized) policy.pause()
    transport?.cancel(); transport = null; busy = false
    dialog?.dismiss(); dialog = null
    expiryCallback?.let(main::removeCallbacks); expiryCallback = null
  }

  /**
   * Re-reads status every time the page becomes visible, once the UI exists.
   */
  override fun onResume() { super.onResume(); visible = true; if (::body.isInitialized && !isFinishing) readStatus() }
  /**
   * visible goes false first so in-flight deliveries fail allowed() and are dropped.
   */
  override fun onPause() { visible = false; cancelLocal(); if (::body.isInitialized) render(); super.onPause() }

  /**
   * shutdownNow interrupts the worker, and removing all handler messages discards deliveries
   * already posted.
   */
  override fun onDestroy() {
    cancelLocal(); binding = null; listener?.let(prefs::unregisterOnSharedPreferenceChangeListener)
    worker.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy()
  }
}
