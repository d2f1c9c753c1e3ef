/*
 * Shows a one-shot review page for a HumanReviewSession, taken by the id in the reviewSession
 * intent extra, and reports approval to the callback handed over with it. onCreate attaches a
 * screen to the session and lays out the identity, request, before and after text. approve
 * confirms that screen only while the activity is resumed, focused and not yet finished. Pausing,
 * losing focus after first gaining it, resuming with an invalid screen, and being destroyed all
 * invalidate the session, so leaving the page ends the review.
 */
package com.dorvinix.live

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class HumanReviewActivity : Activity() {
    /**
     * Set only in onCreate, when HumanReviewPages.take returns a pair; while it is null, approve
     * does nothing.
     */
    private var session: HumanReviewSession? = null
    private var screen: HumanReviewSession.Screen? = null
    private var onApproved: ((HumanReviewSession.Approval) -> Unit)? = null
    /**
     * Becomes true on the first focus gain and is never reset.
     */
    private var focusedOnce = false
    /**
     * True between onResume and onPause; approve checks it.
     */
    private var active = false
    private var finished = false
    private var approveButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is passed as an empty string; a null from take shows the closed message
        // and leaves session null.
        val taken = HumanReviewPages.take(intent?.getStringExtra("reviewSession") ?: "")
        if (taken == null) {
            showClosed()
            return
        }
        session = taken.first
        onApproved = taken.second
        // If attach throws, the session is invalidated before the closed message is shown, so it
        // cannot be used again.
        screen = try {
            taken.first.attach()
        } catch (e: Exception) {
            taken.first.invalidate()
            showClosed()
            return
        }

        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        val gold = Color.rgb(221, 177, 103)
        val ivory = Color.rgb(245, 240, 230)
        val muted = Color.rgb(188, 182, 172)
        page.addView(label("确认本次资料变更", 25f, ivory))
        page.addView(label("请核对客户身份和完整变更内容。离开页面后需重新审核。", 14f, muted))
        page.addView(label(taken.first.view.identityDisplay, 14f, gold))
        page.addView(label(taken.first.view.requestDisplay, 12f, muted))
        page.addView(label("换行显示为 \\n，特殊控制符显示为 \\uXXXX。", 13f, muted))
        page.addView(label("修改前", 18f, gold))
        page.addView(label(taken.first.view.beforeDisplay, 14f, ivory))
        page.addView(label("修改后", 18f, gold))
        page.addView(label(taken.first.view.previewDisplay, 14f, ivory))
        page.addView(
            label("此页面当前为本机审核演示，不会发送资料。", 13f, muted),
        )

        approveButton = Button(this).apply {
            text = "我已核对并确认"
            isAllCaps = false
            setTextColor(Color.BLACK)
            setBackgroundColor(gold)
            setOnClickListener { approve() }
        }
        page.addView(
            approveButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(54),
            ).apply { topMargin = dp(16) },
        )
        val scrollView = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = true
            addView(page)
            // Pads the scroll view by the system bar and display cutout insets on API 30 and
            // later, or by the deprecated system window insets before that; the insets are
            // returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val systemInsets = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                    )
                    view.setPadding(
                        systemInsets.left,
                        systemInsets.top,
                        systemInsets.right,
                        systemInsets.bottom,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom,
                    )
                }
                insets
            }
        }
        setContentView(scrollView)
        // Requests a new inset pass after the content view is set, so that the listener pads the
        // view.
        scrollView.requestApplyInsets()
    }

    private fun label(value: String, size: Float, color: Int) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        setPadding(0, dp(8), 0, dp(8))
        setTextIsSelectable(true)
    }

    /**
     * Truncates toward zero: 22 dp at density 2.75 is 60.5, giving 60 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun showClosed() {
        setContentView(TextView(this).apply {
            text = "审核已失效，请返回后重新打开。"
            gravity = Gravity.CENTER
            textSize = 18f
        })
    }

    private fun approve() {
        val target = session ?: return
        val entry = screen ?: return
        // All three checks are needed: active blocks taps while paused, hasWindowFocus blocks taps
        // under another window such as a dialog, and finished stops a second confirm after a
        // success.
        if (!active || !hasWindowFocus() || finished) return
        try {
            val approval = target.confirm(entry)
            // finished is set before the callback runs, so any later tap returns at the check
            // above.
            finished = true
            approveButton?.apply {
                isEnabled = false
                text = "已确认 · 本地演示"
            }
            onApproved?.invoke(approval)
            return
        } catch (e: Exception) {
            // Any error ends the session, so this page cannot be approved again.
            target.invalidate()
            approveButton?.apply {
                isEnabled = false
                text = "审核已失效，请重新打开"
            }
        }
    }

    private fun invalidateScreen() {
        session?.invalidate()
        approveButton?.apply {
            isEnabled = false
            text = "审核已失效，请重新打开"
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        val target = session
        val entry = screen
        // If the session no longer accepts the screen on resume, the button is disabled; nothing
        // here re-attaches, so the page must be reopened.
        if (target != null && (entry == null || !target.screenValid(entry))) {
            invalidateScreen()
        }
    }

    override fun onPause() {
        active = false
        // Pausing always invalidates the session, which is why the page shows a disabled button
        // when the user comes back to it.
        invalidateScreen()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            focusedOnce = true
            return
        }
        // Losing focus invalidates the review only once the window has been focused.
        if (focusedOnce) invalidateScreen()
    }

    override fun onDestroy() {
        // Drops the callback reference as well, so the destroyed activity no longer holds it.
        session?.invalidate()
        session = null
        onApproved = null
        super.onDestroy()
    }
}
