/*
 * Shows one WebView session on a fixed entry page, but only while a bound CreatorConsoleService
 * keeps granting its lease. Each ALLOW reply refreshes lastGrant, and a watch loop that runs every
 * second closes the activity once no grant has arrived for more than three seconds. The WebView is
 * built only after CreatorConsoleFiles.clear succeeds on a worker thread. Preview mode runs an
 * asset script once and shows the parsed result in a dialog. Capture mode runs the same script
 * repeatedly, checks the room with CreatorRoomProbe, and sends only new comments to the service.
 * Everything ends in close(), and then onDestroy destroys the WebView and kills the process.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID

import kotlin.math.ceil

import org.json.JSONObject
import org.json.JSONTokener

/** Hosts the leased creator console page and its visible-comment capture. */
class CreatorConsoleActivity : Activity() {
    /**
     * Lease id taken from the launching intent. Every outgoing message carries it, and inbox drops
     * any reply whose lease differs.
     */
    private lateinit var token: String
    private lateinit var frame: FrameLayout
    private lateinit var cover: TextView
    /**
     * Null until createWeb succeeds, and null again after onDestroy. Callbacks compare against it
     * with === to detect a replaced or destroyed view.
     */
    private var web: WebView? = null
    private var status: TextView? = null
    private lateinit var topControls: LinearLayout
    private lateinit var loginHint: TextView
    private var previewButton: Button? = null
    private var captureButton: Button? = null
    /**
     * Non-null exactly while capture mode is on. beginCapture sets it, captureNow replaces it with
     * a room-bound copy, and close clears it.
     */
    internal var capture: CreatorCommentCursor? = null
    private var captureLocation: String? = null
    /**
     * One-shot pre-draw listener that starts the first room check. It removes itself when it
     * fires, and close removes it if it never fired.
     */
    private var captureLayout: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * If this value differs between the start and the result of a capture read, readPreview
     * discards the result and retries after 250 ms.
     */
    internal var viewportEpoch = 0L
    private val roomBinding = CreatorRoomBinding()
    private var roomProbe: CreatorRoomProbe? = null
    /**
     * Time of the last successful room check. Capture checks the room again once this is 10
     * seconds old, or whenever new comments arrive.
     */
    private var roomCheckedAt = 0L
    /**
     * Stays false until the service replies CAPTURE_READY. Until then each snapshot only sets the
     * baseline and must yield no comments.
     */
    private var captureReady = false
    /**
     * When true, the next capture read re-baselines the cursor through rebase, sends nothing, and
     * resets the flag.
     */
    internal var captureRebase = false
    private var captureCount = 0
    private val main = Handler(Looper.getMainLooper())
    private var previewDialog: AlertDialog? = null
    /**
     * Serial of the script evaluation in flight, or null when none is running. Only one read runs
     * at a time, and a callback whose serial no longer matches is ignored.
     */
    private var previewPending: Long? = null
    private var previewSerial = 0L
    /**
     * Bumped by invalidatePreview on each page start, main-frame error, SSL error and loss of
     * visibility, so script results from an earlier page state are rejected.
     */
    private var pageGeneration = 0L
    private var started = false
    /**
     * Cached result of the check in updateVisibility. It is true only while the activity is
     * started, the window is visible, the screen is interactive and the keyguard is unlocked.
     */
    private var foreground = false
    private var preparationFailed = false
    private var pageFailed = false
    private var pageReady = false
    private var closing = false
    private var bound = false
    private var screenReceiverRegistered = false
    private var loading = false
    /**
     * elapsedRealtime of the last ALLOW. Zero means no grant yet, which keeps recentGrant false
     * and lets the 10-second timeout in onCreate close the activity.
     */
    private var lastGrant = 0L
    /**
     * Refreshed by each ALLOW. It shows or hides the capture button, and an ALLOW with this false
     * ends an active capture.
     */
    private var commentTarget = false
    @Volatile private var fixture: String? = null
    @Volatile private var fixtureRoomChanged = false
    private var owner: Messenger? = null

    /**
     * Screen off ends an active capture outright. Any other screen event, or screen off without a
     * capture, only re-evaluates visibility.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                if (capture != null) close() else updateVisibility()
            } else updateVisibility()
        }
    }

    /**
     * The reply handler runs on the main looper, so it shares a thread with the UI and with every
     * other state change in this activity.
     */
    private val inbox = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(value: Message) {
            // Ignore messages that carry another lease.
            if (value.data.getString("lease") != token) return
            when (value.what) {
                CreatorConsoleService.ALLOW -> {
                    lastGrant = SystemClock.elapsedRealtime()
                    commentTarget = value.data.getBoolean("commentTarget")
                    // The first grant starts preparation unless it is already loading, already
                    // built, or has failed. Later grants only resume and uncover the page, and
                    // only while it is visible.
                    if (!loading && web == null && !preparationFailed) prepare()
                    else if (foreground && !closing && web != null) {
                        web?.onResume(); cover.visibility = View.GONE
                    }
                    if (capture != null && !commentTarget) close()
                    updatePreviewButton()
                }
                CreatorConsoleService.CLOSE -> close()
                // Honored once per capture, and only while visible with a fresh grant. It starts
                // the one-second captureTick loop.
                CreatorConsoleService.CAPTURE_READY ->
                    if (capture != null && !captureReady && !closing && foreground && recentGrant()) {
                        captureReady = true
                        status?.text = "已忽略初始快照，正在观察后续可见评论…"
                        main.postDelayed(captureTick, 1_000)
                    }
            }
        }
    })

    private val connection = object : ServiceConnection {
        // A successful binding stores the service Messenger and announces the lease with HELLO.
        // Losing the binding in any way closes the activity.
        override fun onServiceConnected(name: ComponentName, binding: IBinder) {
            owner = Messenger(binding)
            send(CreatorConsoleService.HELLO)
        }

        override fun onServiceDisconnected(name: ComponentName) { close() }
        override fun onBindingDied(name: ComponentName) { close() }
        override fun onNullBinding(name: ComponentName) { close() }
    }

    /**
     * Sends the lease, plus an optional payload under "title". Nothing is sent while owner is
     * still null, and a RemoteException closes the activity.
     */
    private fun send(operation: Int, payload: String? = null) {
        try {
            owner?.send(Message.obtain(null, operation).apply {
                replyTo = inbox
                data = Bundle().apply {
                    putString("lease", token)
                    payload?.let { putString("title", it) }
                }
            })
        } catch (_: RemoteException) {
            close()
        }
    }

    /**
     * Drives the periodic capture read. finishCaptureSnapshot posts the next tick only after a
     * read completes, so reads never overlap.
     */
    private val captureTick = Runnable {
        if (captureReady && capture != null && !closing) readPreview(true)
    }

    private val watch = object : Runnable {
        override fun run() {
            if (closing) return
            updateVisibility()
            // updateVisibility can itself close the activity, for example when visibility drops
            // during capture, so closing is checked again before going on.
            if (closing) return
            // A grant older than 3,000 ms ends the session. Otherwise the loop sends CHECK and
            // reschedules itself one second later.
            if (lastGrant != 0L && SystemClock.elapsedRealtime() - lastGrant > 3_000) {
                close()
                return
            }
            send(CreatorConsoleService.CHECK)
            main.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Blocks screenshots and the recents thumbnail of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        token = intent.getStringExtra("lease").orEmpty()
        // Only the first accepted instance in a process continues, since initialized is never
        // cleared. The lease must be 36 characters of lowercase hex digits and dashes, which is
        // the length and alphabet of a UUID string.
        if (initialized || !Regex("[a-f0-9-]{36}").matches(token)) {
            finish()
            return
        }
        initialized = true

        val layout = object : LinearLayout(this) {}.apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        topControls = LinearLayout(this).also { controls ->
            val close = Button(this).apply { text = "关闭并清理"; setOnClickListener { close() } }
            controls.addView(close, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val reload = Button(this).apply {
                text = "重新载入"
                setOnClickListener {
                    // Reload works only while visible with a fresh grant, and it always returns to
                    // the entry page rather than the current URL.
                    if (this@CreatorConsoleActivity.foreground && recentGrant()) web?.loadUrl(CreatorConsolePolicy.entry)
                }
            }
            controls.addView(reload, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        layout.addView(topControls)
        status = TextView(this).apply {
            text = "达人工作台 · 正在准备独立网页会话"
            minLines = 2
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.rgb(221, 177, 103))
            setPadding(12, 8, 12, 8)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        // The height is fixed to about 3.6 text sizes plus padding, so status changes never resize
        // the page area. For example, a 42 px text size gives ceil(151.2)=152, and 8+8 padding
        // makes 168 px.
        layout.addView(status, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (ceil(status!!.textSize * 3.6).toInt() + status!!.compoundPaddingTop + status!!.compoundPaddingBottom)
        ))
        loginHint = TextView(this).apply {
            text = "请本人登录。网页载入不代表账号、直播间或弹幕已接通；关闭后不保留本次登录。"
            setTextColor(Color.LTGRAY)
            setPadding(12, 4, 12, 8)
        }
        layout.addView(loginHint)
        previewButton = Button(this).apply {
            text = "预览页面评论"
            isEnabled = false
            minHeight = (48 * resources.displayMetrics.density).toInt()
            setOnClickListener { readPreview(false) }
        }
        layout.addView(previewButton)
        captureButton = Button(this).apply {
            text = "开始采集并自动回复"
            visibility = View.GONE
            minHeight = (48 * resources.displayMetrics.density).toInt()
            setOnClickListener {
                // While capturing, the same button stops capture by closing the whole activity.
                if (capture != null) close() else beginCapture()
            }
        }
        layout.addView(captureButton)
        // Focus changes on the page container re-run the visibility check.
        frame = object : FrameLayout(this) {
            override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocused: Rect?) {
                super.onFocusChanged(gainFocus, direction, previouslyFocused)
                updateVisibility()
            }
        }
        // Full-size overlay kept above the WebView, which is added at index 0. It is shown
        // whenever the page must not be seen.
        cover = TextView(this).apply {
            text = "正在核对当前客户…"
            setBackgroundColor(Color.rgb(20, 21, 24))
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        frame.addView(cover, FrameLayout.LayoutParams(-1, -1))
        layout.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(layout)
        // Insets are applied as padding because on R and later the window no longer fits system
        // windows by itself.
        layout.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            insets
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(screenReceiver, filter)
        }
        screenReceiverRegistered = true
        // If binding fails, close runs at once and no timers are posted.
        bound = bindService(Intent(this, CreatorConsoleService::class.java), connection, BIND_AUTO_CREATE)
        if (!bound) {
            close()
            return
        }
        // Closes the activity if no ALLOW arrives within 10 seconds of creation.
        main.postDelayed({ if (lastGrant == 0L) close() }, 10_000)
        main.postDelayed(watch, 1_000)
    }

    /**
     * For example, a grant at 5,000 ms stays recent until 8,000 ms. The result is always false
     * once closing.
     */
    private fun recentGrant(): Boolean =
        !closing && lastGrant != 0L && SystemClock.elapsedRealtime() - lastGrant <= 3_000

    /**
     * Clears stored web data on a worker thread, then returns to the main thread. The WebView is
     * built only if clearing succeeded, the activity is not closing, and the grant is still fresh.
     * loading stays true until then, so repeated ALLOWs do not start a second preparation.
     */
    private fun prepare() {
        loading = true
        Thread({
            val cleaned = runCatching {
                CreatorConsoleFiles.clear(File(applicationInfo.dataDir), cacheDir, Build.VERSION.SDK_INT)
            }.isSuccess
            main.post {
                if (closing) return@post
                if (!cleaned) {
                    status?.text = "旧网页数据清理失败，未打开工作台。请关闭后重试。"
                    loading = false
                    // Once set, later ALLOWs never retry preparation.
                    preparationFailed = true
                    return@post
                }
                if (!recentGrant()) {
                    close()
                    return@post
                }
                createWeb()
            }
        }, "creator-profile-prepare").start()
    }

    private fun createWeb() {
        try {
            // setDataDirectorySuffix has to run before the process creates its first WebView. If
            // it throws, the catch below marks preparation as failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) WebView.setDataDirectorySuffix("kirin_creator")
            WebView.setWebContentsDebuggingEnabled(false)
            val view = WebView(this).also { web = it }
            view.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = true
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                @Suppress("DEPRECATION") saveFormData = false
            }
            view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
            view.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(source: WebView, request: WebResourceRequest): Boolean {
                    // Main-frame navigations must pass CreatorConsolePolicy.permits, while
                    // subframes only need https. Nothing is allowed once the grant is stale.
                    // Returning true cancels the navigation.
                    val allowed = if (!recentGrant()) false
                    else if (request.isForMainFrame) CreatorConsolePolicy.permits(request.url.toString())
                    else request.url.scheme == "https"
                    if (!allowed) status?.text = "此跳转未开放，请在当前官方工作台完成操作。"
                    return !allowed
                }

                override fun onPageStarted(source: WebView, value: String?, icon: Bitmap?) {
                    pageReady = false
                    pageFailed = false
                    // Each page start invalidates preview state. That bumps pageGeneration, or
                    // ends an active capture. The activity closes if the starting URL is not
                    // permitted.
                    invalidatePreview()
                    if (!recentGrant() || value == null || !CreatorConsolePolicy.permits(value)) close()
                    else status?.text = "正在加载官方达人工作台…"
                }

                override fun onPageFinished(source: WebView, value: String?) {
                    if (!recentGrant()) {
                        close()
                        return
                    }
                    // pageReady needs no error during this load and a permitted final URL. Both
                    // preview and capture wait for it.
                    pageReady = !pageFailed && value != null && CreatorConsolePolicy.permits(value)
                    if (pageReady) status?.text = "百应网页已载入 · 平台账号与弹幕未核验"
                    updatePreviewButton()
                }

                override fun shouldInterceptRequest(source: WebView, request: WebResourceRequest): WebResourceResponse? {
                    // Non-https subresources get an empty body instead of being fetched.
                    return if (request.url.scheme != "https")
                        WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0))) else null
                }

                override fun onReceivedSslError(source: WebView, handler: SslErrorHandler, error: SslError) {
                    // The request is always cancelled, never allowed to proceed.
                    handler.cancel()
                    pageFailed = true
                    pageReady = false
                    invalidatePreview()
                    status?.text = "网页证书无法验证，已停止加载。"
                }

                override fun onReceivedError(source: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only main-frame errors fail the page. Subresource errors are ignored.
                    if (request.isForMainFrame) {
                        pageFailed = true
                        pageReady = false
                        invalidatePreview()
                        status?.text = "网页加载失败，可重新载入或关闭。"
                    }
                }

                override fun onRenderProcessGone(source: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // Returning true tells WebView the loss was handled. The activity closes
                    // instead of reusing the dead view.
                    close()
                    return true
                }
            }
            view.webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(source: WebView, value: String?) = Unit

                // Camera, microphone and other page permission requests are always denied.
                // Geolocation and file chooser requests below are refused too, and passing null
                // cancels the chooser.
                override fun onPermissionRequest(request: PermissionRequest) {
                    request.deny()
                }

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String, callback: GeolocationPermissions.Callback
                ) {
                    callback.invoke(origin, false, false)
                }

                override fun onShowFileChooser(
                    source: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
                ): Boolean {
                    callback.onReceiveValue(null)
                    return true
                }
            }
            view.setDownloadListener { _, _, _, _, _ -> status?.text = "此工作台不下载文件。" }
            frame.addView(view, 0, FrameLayout.LayoutParams(-1, -1))
            // The cover is lifted only if the activity is visible now. Otherwise updateVisibility
            // lifts it later, if the grant is still recent.
            if (foreground) cover.visibility = View.GONE
            loading = false
            view.loadUrl(CreatorConsolePolicy.entry)
        } catch (_: Exception) {
            status?.text = "当前系统网页组件不可用，请关闭后检查 Android System WebView。"
            loading = false
            preparationFailed = true
        }
    }

    /**
     * Recomputes every control from the current flags, and is called after nearly every state
     * change. During capture the top controls, hint and preview button are hidden. The capture
     * button stays enabled so capture can always be stopped.
     */
    private fun updatePreviewButton() {
        val capturing = capture != null
        val controlVisibility = if (capturing) View.GONE else View.VISIBLE
        topControls.visibility = controlVisibility
        loginHint.visibility = controlVisibility
        previewButton?.visibility = controlVisibility
        previewButton?.isEnabled = foreground && recentGrant() && pageReady && previewPending == null && !capturing
        captureButton?.apply {
            visibility = if (commentTarget) View.VISIBLE else View.GONE
            isEnabled = capturing || (this@CreatorConsoleActivity.foreground && recentGrant() && pageReady && previewPending == null)
            text = if (capturing) "停止采集与播报" else "开始采集并自动回复"
        }
    }

    /**
     * With a capture running, any invalidation ends it through close. Otherwise it bumps
     * pageGeneration so pending reads are rejected, and dismisses the preview dialog.
     */
    private fun invalidatePreview() {
        if (capture != null && !closing) {
            close()
            return
        }
        pageGeneration++
        previewDialog?.dismiss()
        previewDialog = null
        updatePreviewButton()
    }

    private fun beginCapture() {
        updateVisibility()
        val view = web ?: return
        val location = view.url ?: return
        if (!commentTarget || !foreground || !recentGrant() || !pageReady ||
            previewPending != null || !CreatorConsolePolicy.permits(location)) return
        // Only the page's host forms the capture origin.
        val origin = "https://${Uri.parse(location).host!!.lowercase()}"
        // This first cursor has no room. captureNow replaces it once the room check succeeds.
        capture = CreatorCommentCursor(UUID.randomUUID().toString(), origin)
        captureLocation = location
        captureReady = false
        captureCount = 0
        captureRebase = false
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        previewDialog?.dismiss()
        previewDialog = null
        updatePreviewButton()
        val cursor = capture!!
        // Fires on the next draw after requestLayout, so the room check and baseline read see the
        // page area after the controls are hidden. The identity check skips a capture that has
        // already stopped.
        captureLayout = ViewTreeObserver.OnPreDrawListener {
            frame.viewTreeObserver.removeOnPreDrawListener(captureLayout)
            captureLayout = null
            if (capture === cursor && !closing) checkRoom { captureNow(cursor) }
            true
        }
        frame.viewTreeObserver.addOnPreDrawListener(captureLayout)
        frame.requestLayout()
        // If the service never confirms readiness within 180 seconds, capture and the activity
        // end.
        main.postDelayed({ if (capture != null && !captureReady) close() }, 180_000)
    }

    private fun captureNow(cursor: CreatorCommentCursor) {
        // Keeps the captureId and origin but adds the room id from the room check that just
        // succeeded, then takes the baseline read.
        capture = CreatorCommentCursor(cursor.captureId, cursor.origin, roomBinding.roomId!!)
        readPreview(true)
    }

    /**
     * Does nothing without a cursor. A null service Messenger closes the activity, the same as a
     * failed send.
     */
    private fun sendCapture(operation: Int, comments: List<ScenePageComment> = emptyList()) {
        val cursor = capture ?: return
        try {
            owner?.send(Message.obtain(null, operation).apply {
                replyTo = inbox
                data = Bundle().apply {
                    putString("lease", token)
                    putString("capture", cursor.captureId)
                    putString("origin", cursor.origin)
                    putString("room", cursor.roomId)
                    if (comments.isNotEmpty()) putString("comments", CreatorCommentBatch.encode(comments))
                }
            }) ?: close()
        } catch (_: Exception) {
            close()
        }
    }

    /**
     * Only one probe may run at a time, and check throws otherwise. The probe gets a condition
     * that holds only while the same view, cursor, page generation and capture URL are still
     * current. A failed or rejected result shows a toast and closes.
     */
    private fun checkRoom(ready: () -> Unit) {
        val view = web ?: return
        val cursor = capture ?: return
        val generation = pageGeneration
        check(roomProbe == null)
        status?.text = "正在核对当前直播间…"
        roomProbe = CreatorRoomProbe(
            view,
            {
                !closing && foreground && recentGrant() && web === view &&
                    capture === cursor && pageGeneration == generation &&
                    view.url == captureLocation
            },
        ) { result ->
            roomProbe = null
            if (closing || capture !== cursor) return@CreatorRoomProbe
            try {
                roomBinding.accept(result.getOrThrow())
                roomCheckedAt = SystemClock.elapsedRealtime()
                ready()
            } catch (_: Exception) {
                Toast.makeText(this, "直播间已变化、未开播或无法核对，采集与播报已停止。", Toast.LENGTH_LONG).show()
                close()
            }
        }.also { it.start() }
    }

    /**
     * Before CAPTURE_READY the snapshot is only the baseline. It must be empty, and CAPTURE_BEGIN
     * tells the service capture has begun. After readiness, new comments are sent and counted, and
     * the next tick is posted one second later.
     */
    private fun finishCaptureSnapshot(comments: List<ScenePageComment>) {
        if (closing || capture == null) return
        if (!captureReady) {
            check(comments.isEmpty())
            sendCapture(CreatorConsoleService.CAPTURE_BEGIN)
            status?.text = "等待当前段落结束后绑定直播间…"
        } else {
            if (comments.isNotEmpty()) {
                sendCapture(CreatorConsoleService.COMMENTS, comments)
                captureCount += comments.size
            }
            val progress = "已采集 $captureCount 条可见评论 · 保持窗口可见"
            if (status?.text?.toString() != progress) status?.text = progress
            main.postDelayed(captureTick, 1_000)
        }
        updatePreviewButton()
    }

    /**
     * One routine serves both modes. It records the page generation, viewport epoch and a new
     * serial before evaluating, then checks them again in the callback so a result from a changed
     * page is never used.
     */
    private fun readPreview(capturing: Boolean = false) {
        updateVisibility()
        val view = web ?: return
        val location = view.url ?: return
        if (!foreground || !recentGrant() || !pageReady || previewPending != null ||
            !CreatorConsolePolicy.permits(location)) {
            // In capture mode a failed precondition ends capture. In preview mode it only returns.
            if (capturing && capture != null) close()
            return
        }
        if (capturing && captureLocation != location) {
            close()
            return
        }
        // Reads as (capturing && capture == null) || (!capturing && capture != null): a capture
        // read needs a cursor, and a preview is refused during capture.
        if (capturing && capture == null || !capturing && capture != null) return
        val cursor = capture
        val observedAt = System.currentTimeMillis()
        val generation = pageGeneration
        val epoch = viewportEpoch
        val serial = ++previewSerial
        previewPending = serial
        updatePreviewButton()
        if (!capturing) status?.text = "正在读取当前可见评论…"
        // Watchdog: if the callback for this serial has not arrived within 8 seconds, the activity
        // closes.
        main.postDelayed({ if (previewPending == serial) close() }, 8_000)
        val script = runCatching {
            assets.open("creator-comment-preview.js").bufferedReader().use { it.readText() }
        }.getOrNull()
        if (script == null) {
            previewPending = null
            if (capturing) close()
            else status?.text = "未能读取页面评论。"
            updatePreviewButton()
            return
        }
        try {
            view.evaluateJavascript(script) { value ->
                if (previewPending != serial) return@evaluateJavascript
                previewPending = null
                updateVisibility()
                if (closing || !foreground || !recentGrant() || generation != pageGeneration ||
                    view !== web || view.url != location) {
                    if (capturing && !closing) close()
                    updatePreviewButton()
                    return@evaluateJavascript
                }
                // When the viewport changed mid-read, the result is dropped and the same capture
                // reads again after 250 ms.
                if (capturing && epoch != viewportEpoch) {
                    main.postDelayed({ if (capture === cursor && !closing) readPreview(true) }, 250)
                    updatePreviewButton()
                    return@evaluateJavascript
                }
                try {
                    // evaluateJavascript returns a JSON-encoded value. The script's string result
                    // arrives quoted, is capped at 64 KiB, and JSONTokener unwraps it into the
                    // inner JSON text that is parsed next.
                    require(value != null && value.length <= 64 * 1024)
                    val json = (JSONTokener(value).nextValue() as? String)
                    check(json != null) { "Invalid page preview" }
                    val preview = CreatorCommentPreview.parse(BundleJson.map(JSONObject(json)))
                    if (capturing) {
                        check(capture === cursor && cursor != null)
                        val fresh = if (captureRebase) {
                            cursor.rebase(preview, observedAt)
                            captureRebase = false
                            emptyList<ScenePageComment>()
                        } else {
                            cursor.accept(preview, observedAt)
                        }
                        // New comments, or a room check at least 10 s old, force a room check
                        // before sending. For example, a check at 20,000 ms followed by a read at
                        // 30,500 ms rechecks even when there are no new comments.
                        if (fresh.isNotEmpty() || SystemClock.elapsedRealtime() - roomCheckedAt >= 10_000) {
                            checkRoom { finishCaptureSnapshot(fresh) }
                        } else finishCaptureSnapshot(fresh)
                        return@evaluateJavascript
                    } else {
                        val dialog = AlertDialog.Builder(this)
                            .setTitle("页面评论预览")
                            .setMessage(preview.display())
                            .setPositiveButton("关闭", null)
                            .create()
                        // Blanks the comment text when the dialog closes. The reference is dropped
                        // only if this dialog is still the current one.
                        dialog.setOnDismissListener {
                            dialog.setMessage("")
                            if (previewDialog === dialog) previewDialog = null
                        }
                        previewDialog = dialog
                        dialog.show()
                        status?.text = "页面预览已读取 · 账号与直播间仍未绑定"
                    }
                } catch (_: Exception) {
                    if (capturing) close() else status?.text = "未能读取评论结构，请确认中控台已加载后重试。"
                }
                updatePreviewButton()
            }
        } catch (_: Exception) {
            previewPending = null
            if (capturing) close()
            else status?.text = "未能读取页面评论。"
            updatePreviewButton()
        }
    }

    /**
     * Acts only when the computed visibility changes. Becoming visible resumes and uncovers the
     * page if the grant is fresh, and sends CHECK. Becoming hidden invalidates state, which ends
     * capture, then covers and pauses the page.
     */
    internal fun updateVisibility() {
        // Lifecycle and focus callbacks can arrive before onCreate has built these views, or after
        // it finished early.
        if (!::frame.isInitialized || !::cover.isInitialized) return
        val visible = !closing && started && window.decorView.windowVisibility == View.VISIBLE &&
            getSystemService(PowerManager::class.java)?.isInteractive == true &&
            getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != true
        if (foreground == visible) return
        foreground = visible
        if (visible) {
            if (recentGrant()) {
                web?.onResume()
                cover.visibility = View.GONE
            }
            if (owner != null) send(CreatorConsoleService.CHECK)
        } else {
            invalidatePreview()
            cover.visibility = View.VISIBLE
            web?.onPause()
        }
        updatePreviewButton()
    }

    /**
     * Repeated calls return at once because of the closing flag. The order matters: the probe,
     * binding, screen-on flag and listener are released first, then the service is told to stop,
     * then the cursor is cleared.
     */
    private fun close() {
        if (closing) return
        closing = true
        roomProbe?.close()
        roomProbe = null
        roomBinding.close()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        captureLayout?.let {
            if (::frame.isInitialized && frame.viewTreeObserver.isAlive) frame.viewTreeObserver.removeOnPreDrawListener(it)
        }
        captureLayout = null
        // Must run before capture is cleared, since sendCapture does nothing without a cursor.
        sendCapture(CreatorConsoleService.CAPTURE_STOP)
        capture?.close()
        capture = null
        captureLocation = null
        captureReady = false
        main.removeCallbacks(captureTick)
        // capture is already null and closing is set, so this only bumps the generation and
        // dismisses the dialog, without calling close again.
        invalidatePreview()
        if (::cover.isInitialized) cover.visibility = View.VISIBLE
        web?.stopLoading()
        finish()
    }

    override fun onStart() {
        super.onStart()
        started = true
        updateVisibility()
    }

    override fun onResume() {
        super.onResume()
        updateVisibility()
        if (owner != null) send(CreatorConsoleService.CHECK)
    }

    override fun onPause() {
        super.onPause()
        updateVisibility()
    }

    override fun onStop() {
        // started is cleared before the check, so a stopped activity is always treated as hidden
        // and its page paused and covered.
        started = false
        updateVisibility()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateVisibility()
    }

    /**
     * Sets closing even when close never ran, removes every posted timer including watch, and
     * detaches the WebView before destroying it.
     */
    override fun onDestroy() {
        closing = true
        roomProbe?.close()
        roomProbe = null
        roomBinding.close()
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver)
            screenReceiverRegistered = false
        }
        main.removeCallbacksAndMessages(null)
        web?.let {
            frame.removeView(it)
            it.stopLoading()
            it.destroy()
        }
        web = null
        super.onDestroy()
        // Runs only when onCreate got past the lease check. A rejected duplicate launch therefore
        // does not kill the process of the accepted instance. Ending the process also resets
        // initialized.
        if (::topControls.isInitialized) Process.killProcess(Process.myPid())
    }

    companion object {
        /**
         * Process-wide flag. It is set by the first accepted onCreate and never cleared in this
         * code.
         */
        private var initialized = false
    }
}
