/*
 * Builds a console layout inside the given root: a title row, a header column, a three-tab bar,
 * and three pages (configuration, review, playback), of which only the selected page is shown.
 * Tabs and pages share index order, so select(index) shows one page and restyles its tab together.
 * When the page actually changes, select also hides the keyboard and scrolls to the top. section()
 * adds collapsible blocks and records each body with its toggle, and reveal() later uses those
 * records to switch page and expand every block that encloses a view.
 */
package com.dorvinix.live

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class SceneProtocolScreen(
    private val context: Context,
    private val root: LinearLayout,
    private val scroll: ScrollView
) {
    /**
     * ink is the selected tab's text color, gold its fill, and cream the default text color.
     */
    private val ink = Color.rgb(23, 25, 29)
    private val gold = Color.rgb(222, 181, 108)
    private val cream = Color.rgb(242, 234, 218)

    val header = column()
    val configuration = column()
    val review = column()
    val playback = column()
    val controls = column()

    /**
     * Order must match the tab labels, since select uses one index for both lists.
     */
    private val pages = listOf(configuration, review, playback)
    /**
     * Filled during init in label order, so a tab's position equals its page's index.
     */
    private val tabs = mutableListOf<Button>()
    private val disclosures = mutableListOf<Pair<LinearLayout, Button>>()

    val playbackTitle = text("本场尚未开始", 24f)
    val playbackCue = text("完成配置并审核资料后，在这里启动演练与播报。", 16f)

    /**
     * Starts at 0 and only select changes it.
     */
    var selectedPage = 0
        private set

    init {
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.kirin_head)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(36), dp(36)).apply {
                marginEnd = dp(10)
            })
            addView(column().apply {
                addView(text("麒麟 AI 直播 · 演练", 12f).apply {
                    setTextColor(gold)
                    setPadding(0, 0, 0, dp(2))
                })
                addView(text("导演台", 23f).apply {
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, 0, 0, 0)
                    heading(this)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        root.addView(header)
        root.addView(LinearLayout(context).apply {
            listOf("配置", "审核", "播报").forEachIndexed { index, label ->
                addView(Button(context).apply {
                    text = label
                    textSize = 15f
                    isAllCaps = false
                    minWidth = 0
                    minimumWidth = 0
                    minHeight = dp(48)
                    // index is zero-based, so the spoken step number adds 1.
                    contentDescription = "$label，本场操作第 ${index + 1} 步"
                    setPadding(dp(4), dp(8), dp(4), dp(8))
                    setOnClickListener { select(index) }
                    tabs += this
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // Only tabs after the first get a start margin, so gaps appear between tabs
                    // only.
                    if (index > 0) marginStart = dp(6)
                })
            }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(6)
            bottomMargin = dp(8)
        })
        // Pages are added below the tab bar and are all visible until select(0) hides the other
        // two.
        pages.forEach(root::addView)
        playback.addView(playbackTitle)
        playback.addView(playbackCue)
        playback.addView(controls)
        // selectedPage is already 0 here, so changed is false and construction neither hides the
        // keyboard nor scrolls.
        select(0)
    }

    fun select(index: Int) {
        // An out-of-range index throws IllegalArgumentException before any view is touched.
        require(index in pages.indices)
        val changed = selectedPage != index
        selectedPage = index
        pages.forEachIndexed { position, page ->
            page.visibility = if (position == index) View.VISIBLE else View.GONE
        }
        tabs.forEachIndexed { position, button ->
            button.isSelected = position == index
            button.setTextColor(if (position == index) ink else cream)
            // A fresh drawable replaces the previous one on every call; only unselected tabs get
            // the 1dp outline.
            button.background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(if (position == index) gold else Color.rgb(38, 40, 44))
                if (position != index) setStroke(dp(1), Color.rgb(85, 78, 64))
            }
            // stateDescription exists only from API 30, so older devices keep just isSelected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                button.stateDescription = if (position == index) "已选中" else "未选中"
            }
        }
        // Re-selecting the current page skips the keyboard, focus and scroll reset.
        if (changed) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(root.windowToken, 0)
            root.clearFocus()
            // Posting defers the scroll to a later UI-thread turn instead of running it during the
            // visibility change.
            scroll.post { scroll.scrollTo(0, 0) }
        }
    }

    fun section(parent: LinearLayout, title: String, description: String): LinearLayout {
        // Starts collapsed; the toggle's label begins with the matching "expand" suffix.
        val body = column().apply {
            visibility = View.GONE
            setPadding(dp(10), 0, dp(10), dp(12))
        }
        val toggle = Button(context).apply {
            text = "$title · 展开"
            textSize = 16f
            minHeight = dp(52)
            isAllCaps = false
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setTextColor(gold)
            backgroundTintList = ColorStateList.valueOf(Color.rgb(38, 40, 44))
            setOnClickListener {
                // The open state is read from the body's visibility, so no separate flag can drift
                // out of step.
                val open = body.visibility != View.VISIBLE
                body.visibility = if (open) View.VISIBLE else View.GONE
                text = "$title · ${if (open) "收起" else "展开"}"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    stateDescription = if (open) "已展开" else "已收起"
                }
            }
        }
        parent.addView(toggle, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(10) })
        body.addView(text(description, 13f))
        parent.addView(body)
        // Recorded so reveal can find and expand this block later.
        disclosures += body to toggle
        // Callers add their content to the returned body, below the description.
        return body
    }

    // Switches to the page holding the view and expands every collapsed section around it.
    fun reveal(view: View) {
        // The set holds the view itself and each View ancestor, stopping at the first parent that
        // is not a View.
        val ancestors = generateSequence(view) { it.parent as? View }.toSet()
        // indexOfFirst gives -1 when the view sits under no page; takeIf drops it, so the current
        // page stays.
        pages.indexOfFirst { it in ancestors }.takeIf { it >= 0 }?.let(::select)
        // Expanding through performClick updates the label and state description exactly as a user
        // tap would.
        disclosures.forEach { (body, toggle) ->
            if (body in ancestors && body.visibility != View.VISIBLE) toggle.performClick()
        }
    }

    fun style(button: Button, primary: Boolean = false) {
        button.textSize = 15f
        button.isAllCaps = false
        button.minHeight = dp(50)
        button.setPadding(dp(12), dp(10), dp(12), dp(10))
        button.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.rgb(153, 148, 138), if (primary) ink else cream)
            )
        )
        button.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(Color.rgb(42, 43, 46), if (primary) gold else Color.rgb(50, 51, 53))
        )
        // Replaces any layout params the button already had with full-width params and a 6dp top
        // margin.
        button.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(6) }
    }

    private fun column() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun text(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(cream)
        setPadding(0, dp(6), 0, dp(8))
    }

    private fun heading(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.isAccessibilityHeading = true
    }

    /**
     * Scales by screen density and truncates; for example, 10 at density 2.625 gives 26.25, which
     * becomes 26.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
