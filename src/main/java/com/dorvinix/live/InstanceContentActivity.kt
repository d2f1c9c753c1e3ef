/*
 * Shows a read-only list of scripts or products for the connection captured in onCreate, pages
 * through it and shows one item's content on request. Each request runs on a single background
 * thread through work, and results return to the main thread through deliver, which applies them
 * only while current() holds. Pausing, destroying, or a change to the endpoint or tokenCipher
 * preference calls invalidate, which cancels the api, clears content and bumps serial so that late
 * completions are ignored. Each page carries a proof, and the code closes it whenever that page is
 * replaced, rejected or cleared.
 */
package com.dorvinix.live

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class InstanceContentActivity : Activity() {
  private lateinit var store: LocalStore
  private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
  private lateinit var prefs: SharedPreferences
  private lateinit var status: TextView
  private lateinit var scripts: Button
  private lateinit var products: Button
  private lateinit var more: Button
  private lateinit var list: LinearLayout
  private lateinit var result: TextView
  private val main = Handler(Looper.getMainLooper())
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val barrier = ConnectionIdentityLifecycle.barrier
  private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
  /**
   * Volatile because load assigns it on the worker thread, while next, detail and invalidate read
   * it on the main thread.
   */
  @Volatile private var api: InstanceContentApi? = null
  @Volatile private var visible = false
  /**
   * Never reset once set, so after the first pause the page stays unusable and onResume cannot
   * make it visible again.
   */
  @Volatile private var invalid = false
  private var busy = false
  /**
   * Generation counter, changed only on the main thread, that lets finish tell whether its
   * operation is still the latest.
   */
  private var serial = 0L
  private var collection = "scripts"
  private var account: CreditInstanceAccount? = null
  private var page: InstanceLibraryPageV2? = null
  private val items = mutableListOf<InstanceLibraryItem>()

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    // Keeps customer content out of screenshots and recent-apps previews.
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    store = LocalStore(this)
    capture = store.captureConnection()
    prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
    // The change is posted to the UI thread because invalidate touches views.
    listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
      if (key in setOf("endpoint", "tokenCipher")) runOnUiThread { invalidate() }
    }.also(prefs::registerOnSharedPreferenceChangeListener)
    build()
  }

  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  private fun label(text: String, size: Float) = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(0xfff5f0e6.toInt())
    setPadding(0, dp(8), 0, dp(8))
    isSaveEnabled = false
  }

  private fun button(text: String, action: () -> Unit): Button = Button(this).apply {
    this.text = text
    isAllCaps = false
    minimumHeight = dp(48)
    setOnClickListener { action() }
  }

  private fun build() {
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(20), dp(20), dp(28))
      setBackgroundColor(0xff141518.toInt())
    }
    column.addView(label("客户实例资料", 24f))
    column.addView(label("只读取当前连接的客户资料；离开页面或切换连接后会清除显示。", 14f))
    scripts = button("读取讲稿列表") { load("scripts") }
    products = button("读取商品列表") { load("products") }
    column.addView(scripts)
    column.addView(products)
    status = label("请选择资料类型，先核对当前客户。", 14f)
    column.addView(status)
    list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    column.addView(list)
    more = button("读取下一页") { next() }
    column.addView(more)
    result = label("", 16f).apply { setTextIsSelectable(true) }
    column.addView(result)
    setContentView(ScrollView(this).apply { isFillViewport = true; addView(column) })
    controls()
  }

  private fun controls() {
    if (!::scripts.isInitialized) return
    val usable = current() && !busy
    scripts.isEnabled = usable
    products.isEnabled = usable
    // Next page is only offered when the held page has a continuation cursor.
    more.isEnabled = usable && page?.continuation != null
  }

  private fun clear() {
    // The proof is closed before the page reference is dropped, so a discarded page never leaves
    // it open.
    page?.proof?.close()
    page = null
    items.clear()
    account = null
    if (::list.isInitialized) list.removeAllViews()
    if (::result.isInitialized) result.text = ""
  }

  private fun invalidate() {
    invalid = true
    visible = false
    // Bumping serial makes any pending finish from an older operation do nothing.
    serial += 1
    api?.cancel()
    api = null
    clear()
    busy = false
    if (::status.isInitialized) status.text = "页面或连接已变化，旧内容已清除。请重新打开。"
    controls()
  }

  /**
   * Checks the barrier ticket and also re-reads the stored profile, so a changed endpoint or token
   * counts as not current even before the listener has run.
   */
  private fun current(): Boolean =
    visible && !invalid && ::capture.isInitialized && barrier.current(capture.ticket) &&
      store.profile().let { it.endpoint == capture.value.endpoint && it.token == capture.value.token }

  // Runs action on the main thread only while the captured connection is still current; otherwise runs stale.
  private fun deliver(stale: () -> Unit = {}, action: () -> Unit) {
    main.post {
      var accepted = false
      // current() is checked again inside the barrier because state can change between the two
      // calls; accepted records whether action ran, and stale runs otherwise, for example to close
      // an unused proof.
      if (current()) barrier.deliver(capture.ticket) {
        if (current()) {
          accepted = true
          action()
        }
      }
      if (!accepted) stale()
    }
  }

  private fun work(message: String, operation: () -> Unit) {
    if (!current() || busy) return
    busy = true
    val generation = ++serial
    status.text = message
    controls()
    // Example: work starts with generation 3, then invalidate raises serial to 4; this finish then
    // leaves busy and the view alone.
    val finish = { if (generation == serial) { busy = false; render() } }
    worker.execute {
      try {
        operation()
      } catch (error: Exception) {
        // The error message is applied only if the connection is still current; the finally
        // block's finish is posted after it, so it runs after the message.
        deliver { clear(); status.text = "读取未确认，可能是连接、身份或资料版本已变化；请重新读取列表。" }
      } finally {
        deliver { finish() }
      }
    }
  }

  private fun load(kind: String) {
    if (!current() || busy) return
    clear()
    collection = kind
    work("正在核对客户和资料…") {
      val snapshot = capture.value
      val api = InstanceContentApi(snapshot.endpoint, snapshot.token, ::current)
      // Any earlier api is cancelled before the new one replaces it.
      this@InstanceContentActivity.api?.cancel()
      this@InstanceContentActivity.api = api
      val first = api.account()
      val initial = api.page(first, kind, null)
      try {
        // The account is read again after the page fetch to confirm that the identity did not
        // change during the load.
        creditRequire(api.account() == first && current(), "library_identity_changed")
        deliver(stale = { initial.proof.close() }) {
          account = first
          page = initial
          items += initial.items
          render()
          status.text = "客户：${first.tenantName} · ${first.role}；请选择资料。"
        }
      } catch (error: Exception) {
        // On any failure the unapplied proof is closed before the error reaches work's handler.
        initial.proof.close()
        throw error
      }
    }
  }

  private fun next() {
    // Returns silently unless an account, page and continuation cursor are all held.
    val api = api ?: return
    val first = account ?: return
    val current = page ?: return
    val cursor = current.continuation ?: return
    val selected = collection
    work("正在读取下一页…") {
      creditRequire(api.account() == first, "library_identity_changed")
      val incoming = api.page(first, selected, cursor)
      try {
        // The new page's proof value must equal the held page's, so both pages come from the same
        // content version.
        creditRequire(
          current.proof.withValue { previous -> incoming.proof.withValue { it == previous } } &&
            api.account() == first && current(),
          "library_content_changed",
        )
        deliver(stale = { incoming.proof.close() }) {
          val keys = items.mapTo(mutableSetOf(), InstanceLibraryItem::id)
          // Example: holding 4990 items with 20 incoming gives 5010, over 5000, so the page is
          // rejected and the list is cleared; a repeated id or a changed page or collection is
          // rejected the same way.
          val accepted = collection == selected && page === current &&
            items.size + incoming.items.size <= 5000 &&
            incoming.items.none { it.id in keys }
          if (accepted) {
            // The old page's proof is closed only once the new page has been accepted.
            page?.proof?.close()
            page = incoming
            items += incoming.items
            render()
            status.text = "已读取 ${items.size} 条；请选择资料。"
          } else {
            incoming.proof.close()
            clear()
            status.text = "列表已变化，请重新读取。"
          }
        }
      } catch (error: Exception) {
        incoming.proof.close()
        throw error
      }
    }
  }

  private fun render() {
    list.removeAllViews()
    if (items.isEmpty()) {
      list.addView(TextView(this).apply { text = "当前客户暂无此类资料"; setTextColor(0xffcccccc.toInt()) })
    }
    items.forEach { item ->
      val name = when (item) {
        is InstanceLibraryItem.Script -> item.title
        is InstanceLibraryItem.Product -> item.name
      }
      list.addView(Button(this).apply {
        // Each line of the name is formatted separately and one pair of surrounding quotes
        // removed.
        text = "查看：${name.split('\n').joinToString("\n") { HumanReviewFormatting.literal(it).removeSurrounding("\"") }}"
        isAllCaps = false
        // Item buttons are disabled during an operation; the render called from finish enables
        // them again.
        isEnabled = current() && !busy
        setOnClickListener { detail(item) }
      })
    }
    controls()
  }

  private fun detail(item: InstanceLibraryItem) {
    if (busy) return
    val api = api ?: return
    val first = account ?: return
    val current = page ?: return
    val selected = collection
    // Ignores taps on items that a clear or re-render has already removed.
    if (item !in items) return
    result.text = ""
    work("正在读取所选资料…") {
      creditRequire(api.account() == first, "library_identity_changed")
      // The held page's proof goes with the request so the content is tied to that page's version.
      val loaded = api.content(first, selected, item, current.proof)
      creditRequire(api.account() == first && current(), "library_identity_changed")
      deliver {
        // The content is shown only if the same page, collection and item are still displayed when
        // the result arrives.
        if (page === current && collection == selected && item in items) {
          result.text = loaded.split('\n').joinToString("\n") {
            HumanReviewFormatting.literal(it).removeSurrounding("\"")
          }
          status.text = "已读取当前客户的资料版本 ${item.revision}。"
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    if (!invalid) visible = true
    controls()
  }

  override fun onPause() {
    // Invalidating on pause clears customer content as soon as the page leaves the foreground.
    invalidate()
    super.onPause()
  }

  override fun onDestroy() {
    invalidate()
    listener?.let { if (::prefs.isInitialized) prefs.unregisterOnSharedPreferenceChangeListener(it) }
    // shutdownNow interrupts a running operation; anything it later posts is refused because
    // current() now fails.
    worker.shutdownNow()
    super.onDestroy()
  }

}
