/*
 * Shows a foreground-only screen that reads playback output diagnostics on this device and hides
 * them once the connection or session changes. onCreate fixes the connection capture, namespace
 * and session id, then builds the panel. onResume starts a self-reposting poll that calls sample
 * every second while visible. onPause stops the poll and overwrites the status text. The
 * preference listener and sample's own checks both set the `changed` flag. The flag is never
 * cleared here, so after a change only the context-changed message appears until the screen is
 * reopened.
 */
package com.dorvinix.live

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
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
import java.util.concurrent.atomic.AtomicBoolean

internal class PlaybackDiagnosticsActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var store: LocalStore
    /**
     * Its ticket is rechecked against the lifecycle barrier on every sample, and its value feeds
     * every diagnostics lookup.
     */
    private lateinit var connection: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    /**
     * Namespace and scene are frozen at creation, and sample compares them with the store's
     * current values.
     */
    private var namespace = ""
    private var scene = ""
    /**
     * Non-null only if a continuous run id existed in onCreate; it also picks which description
     * text is shown.
     */
    private var continuous: SceneOutputDiagnosticBinding? = null
    private var visible = false
    /**
     * Sticky: it is set by the listener and by sample but never reset, so the hidden state lasts
     * for the life of this instance.
     */
    private val changed = AtomicBoolean(false)
    private lateinit var status: TextView
    private lateinit var preferences: SharedPreferences
    private val contextListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf("endpoint", "tokenCipher", "session", "sessionAudioEnabled", "script")) {
            changed.set(true)
            runOnUiThread {
                // The listener is registered before `status` is assigned in onCreate, so a change
                // arriving in between must not touch the view.
                if (::status.isInitialized) {
                    show("连接或场次已改变。旧诊断已隐藏，请返回后重新打开。")
                }
            }
        }
    }
    /**
     * Reposts itself every 1000 ms only while `visible` holds, so clearing `visible` ends the
     * chain at its next run.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (visible) {
                sample()
                main.postDelayed(this, 1_000L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        connection = store.captureConnection()
        namespace = connection.value.namespace
        scene = store.sessionId
        continuous = SceneContinuousService.diagnosticRunId(connection.value)?.let {
            SceneOutputDiagnosticBinding(it)
        }
        // Registered here and unregistered in onDestroy, the pair that keeps the listener from
        // outliving the activity.
        preferences = getSharedPreferences("kirin_private", MODE_PRIVATE).also {
            it.registerOnSharedPreferenceChangeListener(contextListener)
        }
        // Converts dp to pixels with truncation; for example, 20 at density 2.0 gives 40 px and 5
        // at 1.5 gives 7 px.
        val dp: (Int) -> Int = { value -> (value * resources.displayMetrics.density).toInt() }
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(24))
            setBackgroundColor(Color.rgb(29, 31, 34))
            addView(Button(this@PlaybackDiagnosticsActivity).apply {
                text = "返回"
                isAllCaps = false
                minHeight = dp(48)
                setOnClickListener { finish() }
            })
            addView(label(dp, "本机播报输出诊断", 24f))
            addView(
                label(
                    dp,
                    if (continuous != null) {
                        "正在读取本场连续播报播放器。段落之间没有正在播放的音频时显示未知；前台每秒采样，切到后台立即隐藏。"
                    } else {
                        "读取本次打开时的普通播报播放器，不包含独立背景音乐播放器。启动连续播报后请重新打开本页。前台每秒采样，切到后台立即隐藏。"
                    },
                    14f
                )
            )
            status = label(dp, "尚未采样", 16f).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                // Once-a-second updates are not announced automatically by accessibility services.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_NONE
                // Keeps the status text out of saved instance state, so a recreated screen starts
                // from the initial text rather than an old diagnostic.
                isSaveEnabled = false
            }
            addView(status)
            addView(Button(this@PlaybackDiagnosticsActivity).apply {
                text = "立即读取本机状态"
                isAllCaps = false
                minHeight = dp(48)
                setOnClickListener { sample() }
            })
            addView(
                label(
                    dp,
                    "这是本机输出设备和焦点记录，不是观众收声验证。没有启动直播、注入其他平台音轨或验证声音质量。仍须使用另一台观众设备核对直播间声音。",
                    14f
                )
            )
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(panel)
        }
        setContentView(scroll)
        // The system-bar and cutout insets become padding on the scroll view, and the insets are
        // returned unconsumed.
        scroll.setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
                insets
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Edge-to-edge on R and later, which is why the insets listener above supplies the
            // padding.
            window.setDecorFitsSystemWindows(false)
        }
    }

    private fun label(dp: (Int) -> Int, value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(243, 239, 229))
        setLineSpacing(dp(5).toFloat(), 1f)
        setPadding(0, dp(8), 0, dp(8))
    }

    override fun onResume() {
        super.onResume()
        visible = true
        // Dropping any pending poll first keeps a repeated resume from starting a second chain.
        main.removeCallbacks(poll)
        poll.run()
    }

    override fun onPause() {
        visible = false
        main.removeCallbacks(poll)
        // The last diagnostic is replaced before the screen leaves the foreground.
        show("页面已离开前台，旧诊断已隐藏。")
        super.onPause()
    }

    override fun onDestroy() {
        visible = false
        // A null token removes every pending post on this handler, including the poll.
        main.removeCallbacksAndMessages(null)
        preferences.unregisterOnSharedPreferenceChangeListener(contextListener)
        super.onDestroy()
    }

    private fun sample() {
        // Also blocks the manual button, so nothing is read while the screen is in the background.
        if (!visible) return
        // Any one check failing hides the data: the sticky flag, a stale connection ticket, a
        // different profile namespace, or a different session id.
        if (
            changed.get() ||
            !ConnectionIdentityLifecycle.barrier.current(connection.ticket) ||
            store.profile().namespace != namespace || store.sessionId != scene
        ) {
            changed.set(true)
            show("连接或场次已改变。旧诊断已隐藏，请返回后重新打开。")
            return
        }
        // With a binding, its sample gets the current run id and barrier validity and fetches
        // diagnostics for the binding's own runId. If there is no binding, or that call yields
        // null, a run id that exists now counts as a context change. Otherwise the ordinary player
        // is read. Any exception becomes UNKNOWN.
        val snapshot = runCatching {
            continuous?.sample(
                SceneContinuousService.diagnosticRunId(connection.value),
                ConnectionIdentityLifecycle.barrier.current(connection.ticket)
            ) {
                SceneContinuousService.outputDiagnostics(connection.value, continuous!!.runId)
            } ?: if (SceneContinuousService.diagnosticRunId(connection.value) != null) {
                PlaybackOutputSnapshot(PlaybackRouteState.CONTEXT_CHANGED)
            } else {
                PlaybackService.outputDiagnostics(namespace, scene)
            }
        }.getOrElse { PlaybackOutputSnapshot(PlaybackRouteState.UNKNOWN) }
        // A context change reported by the snapshot makes the flag sticky, just like the checks
        // above.
        if (snapshot.routeState == PlaybackRouteState.CONTEXT_CHANGED) {
            changed.set(true)
        }
        if (changed.get()) {
            show("连接或场次已改变。旧诊断已隐藏，请返回后重新打开。")
            return
        }
        show(PlaybackOutputDiagnostics.describe(snapshot))
    }

    private fun show(value: String) {
        // Skips identical assignments so the once-a-second poll does not reset unchanged text.
        if (status.text.toString() != value) status.text = value
    }
}
