/*
 * Runs LiveShareParser over the text field and shows the result as a status line, followed by each
 * candidate numbered from 1 with its kind, its escaped raw text and any anchor id. The views are
 * lateinit fields. onStop clears both views, checking isInitialized first.
 */
package com.dorvinix.live

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

class LiveSharePreviewActivity : Activity() {
    private lateinit var input: EditText
    private lateinit var output: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        finish()
    }

    private fun label(text: String, size: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(0, dp(8), 0, dp(8))
    }

    private fun analyze() {
        val result = LiveShareParser.parse(input.text.toString())
        val status = when (result.status) {
            LiveShareParser.Status.INPUT_TOO_LONG -> "内容过长，请缩短后重新识别。"
            // The limit of 8 in this message matches MAX_LINKS in the parser.
            LiveShareParser.Status.TOO_MANY -> "链接超过 8 条，请分开粘贴并逐条核对。"
            LiveShareParser.Status.NO_LINK -> "未发现带 http 或 https 的链接。"
            LiveShareParser.Status.AMBIGUOUS -> "发现多条链接，请逐条核对后重新粘贴其中一条。"
            LiveShareParser.Status.SINGLE -> "发现一条候选链接，请核对。"
        }
        val builder = StringBuilder(status)
        // Numbering starts at one, so the first candidate appears as "1. ".
        result.candidates.forEachIndexed { position, candidate ->
            builder.append("\n\n").append(position + 1).append(". ")
            builder.append(when (candidate.kind) {
                LiveShareParser.Kind.SHORT_LINK -> "快手短链 · 待解析"
                LiveShareParser.Kind.ANCHOR_HOME -> "快手主播地址 · 尚未确认房间"
                LiveShareParser.Kind.UNSUPPORTED -> "暂不支持的链接"
                LiveShareParser.Kind.INVALID -> "无法安全识别的链接"
            }).append('\n').append(LiveShareParser.visible(candidate.raw))
            candidate.anchorId?.let { builder.append("\n主播标识：").append(it) }
        }
        if (result.candidates.isNotEmpty()) {
            builder.append("\n\n尚未解析短链、验证账号或绑定直播间。")
        }
        output.text = builder.toString()
    }

    override fun onStop() {
        // The isInitialized checks prevent an UninitializedPropertyAccessException when the views
        // were never assigned.
        if (::input.isInitialized) input.text?.clear()
        if (::output.isInitialized) output.text = "内容已清除。"
        super.onStop()
    }

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, dp(8) gives 22.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
