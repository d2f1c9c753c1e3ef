/*
 * Builds the native dialogs for local rehearsal interaction: editing next-session interaction
 * settings, showing a session snapshot with rehearsal statistics, and submitting a hand-made
 * rehearsal event. Every dialog is a NativeForm column. Saved settings pass through
 * InteractionPolicy.validate and then InteractionSettings.put before the caller's changed callback
 * runs. addStats reads the merge, fansClub and participation objects, falling back to empty
 * objects so that missing counters show as 0. Event submission runs the caller's asynchronous
 * submit, and a busy flag, an isCurrent check and a locked form keep a stale or repeated tap from
 * going through.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class InteractionDialogs(private val activity: Activity) {
    private val ui = NativeForm(activity)

    /**
     * Fields are prefilled from InteractionSettings.read(value). On save, all field texts are
     * validated together and the result is written back through InteractionSettings.put on the
     * same value object. A validation failure keeps the dialog open and shows the message at the
     * top of the form.
     */
    fun settings(value: JSONObject, changed: () -> Unit) {
        val options = InteractionSettings.read(value)
        val layout = ui.column(20)
        val feedback = AsyncFeedbackView(activity)
        layout.addView(feedback)
        layout.addView(ui.text("本地演练互动", 20f, ui.gold))
        layout.addView(ui.text(
            "保存到下一场设置后生效。真实平台账号、观众采集与粉丝团接口尚未连接，不能把演练人数当作真实直播人数。",
            14f, ui.ivory))
        val merge = ui.field(options.mergeSeconds.toString(), "0–10 秒")
        // This only limits the keyboard to digits. The 0–10 range in the hint is enforced, if at
        // all, by validate.
        merge.inputType = InputType.TYPE_CLASS_NUMBER
        ui.label(layout, "确定性回答合并短窗（0关闭）", merge)
        layout.addView(ui.text(
            "短窗内仅合并规则或事实生成的回答，最多10问/1200字；需调用AI的问题独立处理。"))
        val fans = ui.toggle(layout, "感谢本场新加入粉丝团", options.fansClub)
        layout.addView(ui.text(
            "须提供稳定观众编号且明确为本次新加入。同一编号本场最多感谢一次，昵称不当作身份。"))
        val participation = ui.toggle(layout, "统计关键词演练参与人数", options.participation.enabled)
        val keyword = ui.field(options.participation.keyword, "例如：1")
        val seconds = ui.field(options.participation.windowSeconds.toString(), "10–600 秒")
        seconds.inputType = InputType.TYPE_CLASS_NUMBER
        val threshold = ui.field(options.participation.threshold.toString(), "2–100 人")
        threshold.inputType = InputType.TYPE_CLASS_NUMBER
        ui.label(layout, "参与关键词（1–100字符）", keyword)
        ui.label(layout, "统计窗口秒数", seconds)
        ui.label(layout, "窗口结束时播报门槛", threshold)
        layout.addView(ui.text(
            "首条有效匹配评论开始窗口，按稳定观众编号去重，独立于自动回复、仅关键词和回复冷却。缺少编号、重复事件、禁词或超过接收上限不计数。窗口结束时才按最终人数与门槛决定是否播一条提示。暂停、接管、停止、换品或重启会取消当前窗口。",
            13f, ui.gold))
        // The dialog is created before the save button is added, so the button's handler can
        // capture it and dismiss it.
        val dialog = ui.dialog("合并、粉丝团与参与", layout)
        ui.button(layout, "保留这些互动修改", true) {
            try {
                InteractionSettings.put(value, InteractionPolicy.validate(
                    merge.text.toString(), fans.isChecked, participation.isChecked,
                    keyword.text.toString(), seconds.text.toString(), threshold.text.toString()))
                changed()
                dialog.dismiss()
            } catch (error: IllegalArgumentException) {
                feedback.bind(FeedbackPolicy.failure(error))
                ui.feedbackTop(layout)
            }
        }
    }

    fun snapshot(settings: JSONObject, interaction: JSONObject?) {
        val layout = ui.column(20)
        layout.addView(ui.text("本场配置与演练统计", 20f, ui.gold))
        layout.addView(ui.text(InteractionSettings.summary(settings), 14f, ui.ivory))
        layout.addView(ui.text(
            "这是服务返回的本场快照。修改下一场配置不会替换本场；以下人数只来自本地演练事件。"))
        // history is true here, so up to the last 20 recorded participation results are listed
        // instead of only lastResult.
        addStats(layout, interaction, true)
        ui.dialog("本场互动", layout)
    }

    fun addStats(form: LinearLayout, interaction: JSONObject?, history: Boolean = false) {
        // A missing stats object is reported in words and is deliberately not rendered as zero
        // counts.
        if (interaction == null) {
            form.addView(ui.text("此旧场未返回互动统计，不推定为0人。"))
            return
        }
        val merge = interaction.optJSONObject("merge") ?: JSONObject()
        val fans = interaction.optJSONObject("fansClub") ?: JSONObject()
        val participation = interaction.optJSONObject("participation") ?: JSONObject()
        form.addView(ui.text(
            "演练合并：待汇总 ${merge.optInt("pendingQuestions")} 问 · 已排队 " +
                "${merge.optInt("queuedBatches")} 批 · 丢弃 ${merge.optInt("droppedQuestions")} 问\n" +
                "演练粉丝团：感谢排队 ${fans.optInt("thanksQueued")} 次",
            14f, ui.ivory))
        // JSONObject.isNull is true both for an absent key and for JSON null. The blank check then
        // rejects empty strings, so a window counts as active only when a real start value is
        // present.
        val active = !participation.isNull("windowStartedAt") &&
            participation.optString("windowStartedAt").isNotBlank()
        form.addView(ui.text(
            if (active)
                "当前演练窗口：${participation.optInt("activeCount")} 位不同编号" +
                    if (participation.optBoolean("thresholdReached")) " · 已达门槛，仍等待窗口结束" else
                        " · 尚未达到门槛"
            else "目前没有进行中的参与窗口", 14f, ui.gold))
        if (active) {
            form.addView(ui.text(
                "预计结束：${time(participation.optString("windowEndsAt"))}（本机显示时区）"))
        }
        val results = if (history) {
            // For example, 25 stored results show only the final 20.
            objects(participation.optJSONArray("results")).takeLast(20)
        } else listOfNotNull(participation.optJSONObject("lastResult"))
        results.forEach { result ->
            val status = if (result.optString("status") == "cancelled") "窗口已取消" else "窗口已结束"
            form.addView(ui.text(
                "$status · ${time(result.optString("endedAt"))}\n" +
                    "最终 ${result.optInt("count")} 人 · " +
                    if (result.optBoolean("announcementQueued")) "参与提示已排队" else "未排入参与提示",
                13f, ui.ivory))
            // optString returns the literal text "null" for a JSON null value, so that text is
            // filtered out along with blanks.
            result.optString("reason").takeIf { it.isNotBlank() && it != "null" }
                ?.let { form.addView(ui.text(reason(it))) }
        }
        merge.optString("lastReason").takeIf { it.isNotBlank() && it != "null" }
            ?.let { form.addView(ui.text("最近合并结果：" + reason(it))) }
    }

    /**
     * Parses an ISO-8601 instant and shows it as HH:mm:ss in the device time zone. Any parse
     * failure, such as an empty string from a missing key, yields the placeholder text.
     */
    private fun time(value: String) = runCatching {
        Instant.parse(value).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.CHINA))
    }.getOrElse { "时间待核对" }

    private fun reason(value: String) = InteractionPolicy.outcomeReason(value)

    /**
     * submit receives the payload plus success and failure callbacks. applied runs with the result
     * only if the dialog is still showing and isCurrent() still holds when the success callback
     * arrives.
     */
    fun event(
        settings: JSONObject,
        isCurrent: () -> Boolean,
        submit: (JSONObject, (JSONObject) -> Unit, (Throwable) -> Unit) -> Unit,
        applied: (JSONObject) -> Unit
    ) {
        val layout = ui.column(20)
        val feedback = AsyncFeedbackView(activity)
        layout.addView(feedback)
        layout.addView(ui.text(
            InteractionPolicy.eventDescription(
                settings.optBoolean("autoReply"), settings.optBoolean("keywordOnly")),
            13f, ui.gold))
        // A linked map keeps insertion order, so picker index i maps to the i-th key. For example,
        // index 5 selects "fan_join".
        val types = linkedMapOf(
            "comment" to "模拟评论",
            "welcome" to "模拟进场",
            "like" to "模拟点赞",
            "follow" to "模拟关注",
            "gift" to "模拟礼物",
            "fan_join" to "模拟新加入粉丝团"
        )
        var type = "comment"
        // The new-join toggle is visible only while "fan_join" is picked, and its value is sent
        // only for that type.
        val newFan = ui.toggle(layout, "本次明确为新加入粉丝团", false)
        newFan.visibility = View.GONE
        ui.label(layout, "手动创建的本地演练事件",
            ui.picker(types.values.toList()) {
                type = types.keys.elementAt(it)
                newFan.visibility = if (type == "fan_join") View.VISIBLE else View.GONE
            })
        val user = ui.field("viewer-001", "稳定编号；同一人重复使用同一编号")
        ui.label(layout, "演练观众编号（留空不参与人数统计）", user)
        val nickname = ui.field("演练观众", "显示昵称")
        ui.label(layout, "昵称（不作为唯一身份）", nickname)
        val content = ui.field("这个商品有哪些规格？", "事件内容", true)
        ui.label(layout, "事件内容", content)
        layout.addView(ui.text(
            "粉丝团感谢需要稳定编号与本次新加入标记。参与统计不依赖自动回复；缺少编号、重复事件、禁词或超过接收上限不计数。这里只生成演练事件，不读取真实观众身份。"))
        val dialog = ui.dialog("本地演练事件", layout)
        // Set just before submit runs, and cleared in both callbacks and in the catch block. This
        // blocks a second submission while one is in flight.
        var busy = false
        ui.button(layout, "提交演练事件", true) {
            if (busy) return@button
            // Rejects taps made after the dialog closed or after the session context stopped being
            // current.
            if (!dialog.isShowing || !isCurrent()) {
                feedback.bind(FeedbackPolicy.failure(IllegalArgumentException(
                    "场次、内容或连接已改变，请重新打开事件输入。")))
                return@button
            }
            try {
                // A fresh random UUID is generated on each accepted tap, so two separate
                // submissions never share an id.
                val eventPayload = JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", type)
                    .put("user", nickname.text.toString().trim())
                    .put("text", content.text.toString())
                // When viewerId returns null, the key is left out of the payload entirely.
                InteractionPolicy.viewerId(user.text.toString())?.let {
                    eventPayload.put("viewerId", it)
                }
                if (type == "fan_join") eventPayload.put("isNewJoin", newFan.isChecked)
                // busy is set only after the payload is built, so validation errors above it never
                // leave the form locked.
                busy = true
                lockEvent(layout, dialog, true)
                feedback.bind(FeedbackState(
                    FeedbackPhase.LOADING, "正在提交演练事件", "请等待本场规则处理。"))
                submit(eventPayload, { result ->
                    busy = false
                    lockEvent(layout, dialog, false)
                    if (dialog.isShowing && isCurrent()) {
                        applied(result)
                        dialog.dismiss()
                    }
                }, { error ->
                    busy = false
                    lockEvent(layout, dialog, false)
                    if (dialog.isShowing && isCurrent()) {
                        feedback.bind(FeedbackPolicy.failure(error, true))
                        ui.feedbackTop(layout)
                    }
                })
            } catch (error: IllegalArgumentException) {
                busy = false
                lockEvent(layout, dialog, false)
                feedback.bind(FeedbackPolicy.failure(error))
                ui.feedbackTop(layout)
            }
        }.contentDescription = "提交当前输入的本地演练事件"
    }

    // Disables the whole form and dialog dismissal while a submission is pending.
    private fun lockEvent(root: View, dialog: AlertDialog, locked: Boolean) {
        setLockedRecursive(locked, root)
        dialog.setCancelable(!locked)
        // Unlike setCancelable, touch-outside dismissal stays off in both the locked and unlocked
        // states.
        dialog.setCanceledOnTouchOutside(false)
        // getButton returns null when the dialog has no negative button, and the ?. skips it in
        // that case.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !locked
    }

    private fun setLockedRecursive(locked: Boolean, view: View) {
        // Applies the flag to every descendant, including the feedback view. Unlocking therefore
        // re-enables all views, even any that were disabled before the lock.
        view.isEnabled = !locked
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                setLockedRecursive(locked, view.getChildAt(index))
            }
        }
    }
}
