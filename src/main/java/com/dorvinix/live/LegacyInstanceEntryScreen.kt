/*
 * Builds a placeholder screen in code and installs it as the activity's content view. Views go
 * into a vertical LinearLayout wrapped in a ScrollView. The tools flag switches the title and adds
 * buttons that launch two separate activities. Window insets become padding on the ScrollView so
 * the content clears system bars and cutouts.
 */
package com.dorvinix.live

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// 旧实例入口的占位页：说明暂不开放，服务工具模式下另提供独立页面入口。
object LegacyInstanceEntryScreen {
    fun show(activity: Activity, tools: Boolean) {
        // Converts dp to pixels using the screen density, truncating the result; for example, 20
        // at density 2.75 gives 55.
        fun px(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(16), px(20), px(28))
            setBackgroundColor(Color.rgb(29, 31, 34))
        }
        // Both helpers add their view to root as they create it, so the order of calls sets the
        // on-screen order.
        fun button(text: String, click: () -> Unit) =
            Button(activity).apply {
                this.text = text
                isAllCaps = false
                minHeight = px(48)
                setOnClickListener { click() }
            }.also(root::addView)
        fun label(text: String, size: Float) =
            TextView(activity).apply {
                this.text = text
                textSize = size
                setTextColor(Color.rgb(243, 239, 229))
                setPadding(0, px(8), 0, px(8))
                setLineSpacing(px(5).toFloat(), 1f)
                root.addView(this)
            }

        // Back finishes the hosting activity rather than navigating within it.
        button("返回") { activity.finish() }
        label(
            if (tools) {
                "服务工具"
            } else {
                "任务规划位暂未开放"
            },
            24f
        )
        label(LegacyInstanceEntryPolicy.notice, 16f)
        if (tools) {
            button("本客户卡密兑换与原编号核对") {
                activity.startActivity(Intent(activity, CreditRedemptionActivity::class.java))
            }
            button("签名更新信息 · 只读") {
                activity.startActivity(Intent(activity, NativeUpdateActivity::class.java))
            }
            label("以上页面独立核对连接和权限，不继承旧工具页的客户资料。没有充值、下载或安装的自动操作。", 14f)
        }

        ScrollView(activity).apply {
            addView(root)
            isFillViewport = true
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val cutout = WindowInsets.Type.displayCutout()
                    val system = WindowInsets.Type.systemBars()
                    val bars = insets.getInsets(system or cutout)
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    // Older releases read the deprecated systemWindowInset values instead.
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                }
                // The insets are returned unconsumed, so they still reach child views.
                insets
            }
            activity.setContentView(this)
            // This stops the decor from fitting system windows on API 30 and above, so the app
            // draws edge to edge and the listener's padding alone keeps the content clear of the
            // bars.
            if (Build.VERSION.SDK_INT >= 30) activity.window.setDecorFitsSystemWindows(false)
        }
    }
}
