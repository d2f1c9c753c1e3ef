/*
 * Replaces an activity's content with a page that explains the legacy console is paused. It first
 * calls PlaybackService.stopLocalOnly, then shows the notice. One button opens
 * SceneProtocolActivity and another finishes the activity.
 */
package com.dorvinix.live

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object LegacySceneBlockedPage {
    fun show(activity: Activity) {
        PlaybackService.stopLocalOnly(activity)
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 32, 24, 24) }
        root.addView(TextView(activity).apply {
            text = LegacySceneAccessPolicy.notice
            textSize = 18f
        })
        root.addView(Button(activity).apply {
            text = "场次原编号 · 审核与核对"
            setOnClickListener { activity.startActivity(Intent(activity, SceneProtocolActivity::class.java)) }
        })
        root.addView(Button(activity).apply { text = "返回"; setOnClickListener { activity.finish() } })
        // This replaces whatever layout the activity already showed.
        activity.setContentView(root)
    }
}
