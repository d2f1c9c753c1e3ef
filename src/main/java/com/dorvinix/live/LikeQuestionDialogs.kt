/*
 * Builds native dialogs for editing the like-triggered question options held in a JSON settings
 * object, and adds a summary of them from a response object to a layout. `settings` reads the
 * options into a toggle and two number fields. On confirm it validates through
 * `LikeQuestionPolicy` and writes back with `LikeQuestionSettings.put`. Read or validation
 * failures show in an `AsyncFeedbackView` rather than closing the dialog.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import org.json.JSONObject

internal class LikeQuestionDialogs(private val activity: Activity) {
    private val ui = NativeForm(activity)

    fun settings(value: JSONObject, isCurrent: () -> Boolean, changed: () -> Unit) {
        val layout = ui.column(20); val feedback = AsyncFeedbackView(activity); layout.addView(feedback)
        // If the stored options can't be read, only a dialog showing the failure opens, and no
        // editor is built.
        val options = try { LikeQuestionSettings.read(value) } catch (error: IllegalArgumentException) {
            feedback.bind(FeedbackPolicy.failure(error)); ui.dialog("主动提问设置待核对", layout); return
        }
        layout.addView(ui.text("点赞后主动提问", 22f, ui.gold))
        layout.addView(ui.text("只用于下一场；已有场次保留原配置。通过本场规则的点赞可以安排一个问题，不模拟观众回答，也不按点赞数自动连问。", 14f, ui.ivory))
        val enabled = ui.toggle(layout, "开启点赞后 AI 主动提问", options.enabled)
        val min = ui.field(options.minIntervalSeconds.toString(), "60–1800 秒"); min.inputType = InputType.TYPE_CLASS_NUMBER
        val hour = ui.field(options.maxPerHour.toString(), "1–20 次"); hour.inputType = InputType.TYPE_CLASS_NUMBER
        ui.label(layout, "两次主动提问的最小间隔（秒）", min); ui.label(layout, "每小时最多预留提问机会", hour)
        layout.addView(ui.text("单场最多 20 次，同时占用本场共享 AI 请求预算。失败退回原点赞感谢，不自动重试；取消也保留已经预留的机会。机会次数不是供应商账单。", 13f, ui.gold))
        layout.addView(ui.text("开启前需要点赞互动、已核对的商品资料和真实 AI 模型。评论自动回复与“仅关键词”设置不会替代这个独立开关。真实平台点赞采集尚未连接；演练事件不代表真实观众。"))
        fun toggleFields() { min.isEnabled = enabled.isChecked; hour.isEnabled = enabled.isChecked }
        // Called once right away so the fields' enabled state matches the initial toggle.
        enabled.setOnCheckedChangeListener { _, _ -> toggleFields() }; toggleFields()
        lateinit var dialog: AlertDialog
        dialog = ui.dialog("下一场 · 点赞后主动提问", layout)
        ui.button(layout, "保留这些修改", true) {
            try {
                // Rechecked at click time, since the identity or settings may have changed while
                // the dialog was open.
                require(isCurrent()) { "连接身份或设置窗口已改变，请重新打开设置。" }
                val updated = LikeQuestionPolicy.edited(enabled.isChecked, min.text.toString(), hour.text.toString())
                // Enabling requires the "like" key to be exactly Boolean true; disabling always
                // passes this check.
                require(!updated.enabled || value.opt("like") == true) { "请先在“问答与观众互动”中开启点赞，再启用主动提问。" }
                // `value` is changed only after every check passes; on failure nothing is written
                // and the dialog stays open.
                LikeQuestionSettings.put(value, updated); changed(); dialog.dismiss()
            } catch (error: IllegalArgumentException) { feedback.bind(FeedbackPolicy.failure(error)); ui.feedbackTop(layout) }
        }
    }

    fun addSummary(parent: LinearLayout, response: JSONObject) {
        // A null summary adds nothing; an unreadable one adds a warning instead of counts.
        val summary = (try { LikeQuestionSettings.readSummary(response) } catch (error: IllegalArgumentException) {
            parent.addView(ui.text("主动提问摘要待核对，请刷新本场；未把未知次数当作 0。", 13f, ui.gold)); return
        }) ?: return
        parent.addView(ui.text("点赞后主动提问", 16f, ui.gold))
        parent.addView(ui.text(LikeQuestionPolicy.summaryLabel(summary), 13f, ui.ivory))
        // The reason line is skipped when its label is empty.
        LikeQuestionPolicy.reasonLabel(summary.lastReason).takeIf { it.isNotEmpty() }?.let {
            parent.addView(ui.text("最近处理：$it"))
        }
        parent.addView(ui.text("生成、退回与取消是处理结果，不表示声音已播放或观众已听到。"))
    }
}
