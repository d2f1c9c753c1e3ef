package com.dorvinix.live

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Shows one FeedbackState: title, message, a busy sign while loading and a retry button when a
 * retry is given. Idle with empty text hides it.
 */
class AsyncFeedbackView(context: Context) : LinearLayout(context) {
    private val busy = ProgressBar(context)
    private val title = TextView(context).apply { textSize = 16f; setTextColor(Color.WHITE) }
    private val message = TextView(context).apply { textSize = 14f; setTextColor(Color.rgb(210, 214, 222)) }
    private val retryButton = Button(context)

    init {
        orientation = VERTICAL
        addView(busy)
        addView(title)
        addView(message)
        addView(retryButton)
        bind(FeedbackState())
    }

    fun bind(state: FeedbackState, retry: (() -> Unit)? = null) {
        visibility = if (state.phase == FeedbackPhase.IDLE && state.title.isEmpty() && state.message.isEmpty()) GONE else VISIBLE
        busy.visibility = if (state.phase == FeedbackPhase.LOADING) VISIBLE else GONE
        title.text = state.title
        title.visibility = if (state.title.isEmpty()) GONE else VISIBLE
        message.text = state.message
        message.visibility = if (state.message.isEmpty()) GONE else VISIBLE
        retryButton.text = state.retryLabel ?: "重试"
        retryButton.visibility = if (retry == null) GONE else VISIBLE
        retryButton.setOnClickListener(retry?.let { action -> View.OnClickListener { action() } })
    }
}
