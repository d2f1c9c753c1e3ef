/*
 * Shows a small panel drawn over other apps. It has a title button that calls open and then closes
 * the panel, a status line, a primary button that calls stop, and a close button. show must run on
 * the main thread; it attaches the panel, then watches the overlay permission op and screen-off
 * broadcasts, and either event closes the panel. Every click, touch and status update first
 * rechecks allowed and closes on failure. close is one-way: it undoes each registration that was
 * made and calls dismissed, and because closed stays true, a later show returns false.
 */
package com.dorvinix.live

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

class SceneContinuousOverlay internal constructor(
    private val service: Context,
    private val current: () -> Boolean,
    private val stop: () -> Unit,
    private val open: () -> Unit,
    private val dismissed: (SceneContinuousOverlay) -> Unit,
    private val titleLabel: String = "麒麟 · 返回导演台",
    private val titleDescription: String = "返回导演台；按住可拖动浮窗",
    private val closeLabel: String = "收起浮窗",
    private val windowTitle: String = "麒麟AI直播 · 播报浮窗"
) {
    /**
     * On API 30 and later, a window context for the overlay type on the default display supplies
     * the window manager and resources; it throws if that display is missing. Older versions use
     * service directly.
     */
    private val context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val display = service.getSystemService(DisplayManager::class.java)!!
            .getDisplay(Display.DEFAULT_DISPLAY)
            ?: throw IllegalArgumentException("Required value was null.")
        service.createDisplayContext(display)
            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
    } else {
        service
    }
    /**
     * Window work goes through this context, while app ops, receivers and permission checks use
     * service.
     */
    private val windows = requireNotNull(context.getSystemService(WindowManager::class.java))
    private val ops = requireNotNull(service.getSystemService(AppOpsManager::class.java))
    private val main = Handler(Looper.getMainLooper())

    private val gold = Color.rgb(224, 183, 111)
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(4), dp(8), dp(8))
        background = shape(Color.rgb(23, 25, 29), true)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    private val status = TextView(context).apply {
        setTextColor(Color.rgb(232, 225, 209))
        textSize = 12f
        setPadding(dp(8), dp(2), dp(8), dp(6))
        text = "本机连续播报"
    }
    /**
     * The panel starts 248 dp wide at 12, 100 dp from the top left. FLAG_NOT_FOCUSABLE leaves key
     * input to the window below, and FLAG_SECURE keeps the panel out of screenshots and non-secure
     * displays.
     */
    private val params = WindowManager.LayoutParams(
        dp(248),
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_SECURE,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.LEFT
        x = dp(12)
        y = dp(100)
        setTitle(windowTitle)
    }
    private val primary by lazy {
        button("停止播报") { stop() }
    }

    /**
     * A null package counts as this app; the permission check and close are posted to the main
     * looper, where the view removal in close has to run.
     */
    private val permission = AppOpsManager.OnOpChangedListener { op, packageName ->
        if (op == AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW &&
            (packageName == null || packageName == service.packageName)
        ) {
            main.post {
                if (!Settings.canDrawOverlays(service)) {
                    close()
                }
            }
        }
    }
    private val screen = object : BroadcastReceiver() {
        override fun onReceive(received: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                close()
            }
        }
    }
    /**
     * attached, watching and receiving record what close must undo; closed never returns to false.
     */
    private var attached = false
    private var closed = false
    private var watching = false
    private var receiving = false

    /**
     * Rounds to the nearest pixel; at density 2.75, 248 dp gives 682.5 before truncation, so 682
     * px.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun shape(fill: Int, stroke: Boolean = false) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(12).toFloat()
        if (stroke) setStroke(dp(1), gold)
    }

    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        text = label
        contentDescription = label
        isAllCaps = false
        textSize = 14f
        setTextColor(gold)
        minHeight = dp(48)
        minimumHeight = dp(48)
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(6), dp(4), dp(6), dp(4))
        background = shape(Color.rgb(37, 39, 44))
        isFocusable = true
        // State can change between showing and tapping, so each tap rechecks allowed before
        // acting.
        setOnClickListener {
            if (allowed()) action() else close()
        }
    }

    /**
     * Requires an open panel, the caller's current flag, overlay permission, an interactive screen
     * and an unlocked keyguard; the !! throws if either service lookup returned null.
     */
    private fun allowed(): Boolean {
        val power = service.getSystemService(PowerManager::class.java)
        val keyguard = service.getSystemService(KeyguardManager::class.java)
        return !closed && current() && Settings.canDrawOverlays(service) &&
            power!!.isInteractive && !keyguard!!.isKeyguardLocked
    }

    init {
        // Opening the main screen also closes the panel.
        val compact = button(titleLabel) {
            open()
            close()
        }.apply {
            contentDescription = titleDescription
        }
        panel.addView(compact, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48)
        ))
        panel.addView(status, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        actions.addView(primary, LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ).apply { marginEnd = dp(4) })
        actions.addView(
            button(closeLabel) { close() },
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = dp(4) }
        )
        panel.addView(actions)

        // Drag state lives in locals captured by the touch listener closure and is reset on each
        // ACTION_DOWN.
        var lastX = 0f
        var lastY = 0f
        var startX = 0
        var startY = 0
        var dragged = false
        compact.setOnTouchListener { view, event ->
            if (!allowed()) {
                close()
                return@setOnTouchListener true
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragged = false
                    true
                }
                // Offsets are measured from the down position, not from the previous move, so the
                // position is start plus total offset. Dragging begins once either axis passes 6
                // dp (12 px at density 2) and stays on until the next down.
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - lastX
                    val dy = event.rawY - lastY
                    if (abs(dx) > dp(6) || abs(dy) > dp(6)) dragged = true
                    if (dragged) {
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        // Forced, because fit reports no change when the new position already lies
                        // inside the bounds.
                        reposition(true)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A press with no drag counts as a tap and runs the click listener.
                    if (!dragged) view.performClick()
                    true
                }
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
        // A size change, such as taller status text, re-clamps the panel inside the screen.
        panel.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (attached && !closed) reposition()
        }
    }

    fun show(): Boolean {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!allowed()) {
            close()
            return false
        }
        // A repeated show returns true without registering anything twice.
        if (attached) return true
        return try {
            // Clamps the starting size and position before the first addView.
            fit()
            windows.addView(panel, params)
            attached = true
            // The flag is set before the call, so if startWatchingMode throws, close still tries
            // the stop inside runCatching.
            watching = true
            ops.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, service.packageName, permission)
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                service.registerReceiver(screen, filter)
            }
            receiving = true
            // Rechecks after registering, in case the permission or screen state changed during
            // setup.
            if (!allowed()) {
                close()
                false
            } else {
                true
            }
        } catch (_: Exception) {
            close()
            false
        }
    }

    // Keeps the panel inside the window bounds; returns whether the layout params changed.
    private fun fit(): Boolean {
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windows.currentWindowMetrics.bounds
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windows.defaultDisplay.getMetrics(metrics)
            Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        // Width is the smaller of 248 dp and screen width minus 16 dp, but at least 96 dp. At
        // density 1, a 200 px screen gives 184 px and a 100 px screen gives 96 px.
        val width = minOf(dp(248), maxOf(bounds.width() - dp(16), dp(96)))
        val maxX = maxOf(bounds.width() - width, 0)
        // Before the first layout, panel.height is 0, so at least 136 dp is reserved for the
        // height.
        val maxY = maxOf(bounds.height() - maxOf(panel.height, dp(136)), 0)
        val nextX = params.x.coerceIn(0, maxX)
        val nextY = params.y.coerceIn(0, maxY)
        val changed = params.width != width || params.x != nextX || params.y != nextY
        params.width = width
        params.x = nextX
        params.y = nextY
        return changed
    }

    fun reposition(force: Boolean = false) {
        if (closed || !attached) return
        try {
            // Layout is pushed only when fit changed something or force is set; a failed update
            // closes the panel.
            if (fit() || force) windows.updateViewLayout(panel, params)
        } catch (_: Exception) {
            close()
        }
    }

    fun update(text: String) {
        if (!allowed()) {
            close()
            return
        }
        // The layout listener does not reposition while the panel is detached, so this call keeps
        // a changed size inside the bounds.
        status.text = text
        reposition()
    }

    fun updateAction(label: String) {
        // Unlike update, this does not check allowed and works even after close.
        primary.text = label
        primary.contentDescription = label
    }

    /**
     * Adds on-screen checks to visible: a shown view, a visible window and a non-zero laid-out
     * size.
     */
    fun visibleToUser(): Boolean =
        visible() && panel.isShown && panel.windowVisibility == View.VISIBLE &&
            panel.width > 0 && panel.height > 0

    internal fun visible(): Boolean = !closed && attached && panel.isAttachedToWindow

    fun close() {
        // close runs its teardown at most once, so dismissed is also called at most once per
        // instance.
        if (closed) return
        closed = true
        if (watching) {
            watching = false
            // Each unregistration is wrapped so that one failure does not stop the rest of the
            // teardown.
            runCatching { ops.stopWatchingMode(permission) }
        }
        if (receiving) {
            receiving = false
            runCatching { service.unregisterReceiver(screen) }
        }
        if (attached) {
            attached = false
            runCatching { windows.removeView(panel) }
        }
        // Clears and hides the panel even if removeView failed.
        status.text = ""
        panel.visibility = View.GONE
        dismissed(this)
    }
}
