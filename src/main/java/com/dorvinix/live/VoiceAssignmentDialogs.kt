/*
 * Shows a dialog that loads the current customer's host and co-host voice draft, lets the user
 * edit it, checks it locally, asks the service to prepare a review, and saves only after a second
 * confirmation dialog. Every service call in the file goes through run, which allows one call at a
 * time, opens a fresh transport from the stored profile on a background thread, and hands the
 * result back on the UI thread. The loaded account and snapshot pair is the state the steps share:
 * save stays disabled until the first load fills it, and each successful save replaces it with the
 * saved snapshot.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import kotlin.concurrent.thread

/**
 * The customer's saved host and co-host voices (the voice-assignment draft that the director desk
 * uses through "使用已保存的主播/副播音色"): read it, edit it, let the service prepare a review, and
 * save it after an explicit confirmation.
 */
class VoiceAssignmentDialogs(private val activity: Activity, private val store: LocalStore) {
    private val ui = NativeForm(activity)
    /**
     * Shared by every dialog this instance opens and touched only on the UI thread; a call made
     * while another is in flight is dropped, not queued.
     */
    private var busy = false

    fun open() {
        val layout = ui.column(20)
        val feedback = AsyncFeedbackView(activity).also(layout::addView)
        layout.addView(ui.text("主播与副播音色", 20f, ui.gold))
        layout.addView(ui.text("保存的是当前客户的音色草稿；导演台选择“使用已保存的主播/副播音色”创建新场次时才使用，不改动进行中的场次。"))
        val summary = ui.text("", 14f, ui.ivory).also(layout::addView)
        val voice = ui.field("", "主播音色编号")
        ui.label(layout, "主播音色", voice)
        val cohost = ui.toggle(layout, "副播轮换", false)
        val voices = ui.field("", "副播音色编号，逗号分隔，最多10个")
        ui.label(layout, "副播音色", voices)
        val minutes = ui.field("10", "1–60 分钟").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        ui.label(layout, "轮换间隔（分钟）", minutes)
        // Holds the pair from the last successful load or save, so prepare and save always work
        // from the revision the user last saw.
        var loaded: Pair<VoiceAssignmentAccount, VoiceAssignmentSnapshot>? = null
        fun show(snapshot: VoiceAssignmentSnapshot) {
            val config = snapshot.config ?: VoiceAssignmentConfig()
            voice.setText(config.voiceId.orEmpty())
            cohost.isChecked = config.enabled
            voices.setText(config.voiceIds.joinToString(","))
            minutes.setText(config.rotateMinutes.toString())
            // Revision 0 means nothing has been saved yet; a snapshot without a config shows the
            // defaults of VoiceAssignmentConfig.
            summary.text = if (snapshot.revision == 0L) "尚未保存音色草稿。" else "已保存草稿 · 第 ${snapshot.revision} 版"
        }
        val save = ui.button(layout, "核对并保存草稿", true) {
            // Does nothing until a load has filled loaded, which is also why the button starts
            // disabled.
            val (account, snapshot) = loaded ?: return@button
            val config = try {
                // A blank host id becomes null. Co-host ids are split on both ASCII and full-width
                // commas and blanks are dropped, so "a，b, ,c" gives [a, b, c]. A non-numeric
                // interval becomes 0, which leaves the range check to validate.
                VoiceAssignmentConfig(
                    voice.text.toString().trim().ifEmpty { null },
                    cohost.isChecked,
                    voices.text.toString().split(',', '，').map { it.trim() }.filter { it.isNotEmpty() },
                    minutes.text.toString().trim().toIntOrNull() ?: 0,
                ).also { it.validate() }
            } catch (error: IllegalArgumentException) {
                // Only argument errors from building or validating are caught here; the form stays
                // open with the message at the top.
                feedback.bind(FeedbackPolicy.failure(error)); ui.feedbackTop(layout); return@button
            }
            // Preparing is not a mutation, so its failure uses the non-mutation wording; the
            // confirmation then shows the config as the service reviewed it, not the raw form.
            run(feedback, "正在核对音色草稿", false, { it.prepare(account, snapshot, config) }) { review ->
                AlertDialog.Builder(activity).setTitle("保存音色草稿？")
                    .setMessage("主播：${review.config.voiceId ?: "未选择"}\n副播轮换：" +
                        (if (review.config.enabled) "开启，每 ${review.config.rotateMinutes} 分钟" else "关闭") +
                        "\n副播音色：${review.config.voiceIds.joinToString("、").ifEmpty { "无" }}")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认保存") { _, _ ->
                        run(feedback, "正在保存音色草稿", true, { it.save(account, review) }) { saved ->
                            loaded = account to saved
                            show(saved)
                            feedback.bind(FeedbackState(FeedbackPhase.SUCCESS, "音色草稿已保存", "第 ${saved.revision} 版，下一次创建场次时可用。"))
                        }
                    }.show()
            }
        }
        // Enabled again only by the load callback below.
        save.isEnabled = false
        ui.dialog("音色分配草稿", layout)
        run(feedback, "正在读取音色草稿", false, { it.load() }) { result ->
            loaded = result
            show(result.second)
            save.isEnabled = true
            feedback.bind(FeedbackState(FeedbackPhase.SUCCESS, "音色草稿已读取"))
        }
    }

    /** Runs one draft call off the main thread with its own transport; one at a time. */
    private fun <T> run(
        feedback: AsyncFeedbackView,
        title: String,
        mutation: Boolean,
        work: (VoiceAssignmentDraftClient) -> T,
        done: (T) -> Unit,
    ) {
        if (busy) return
        busy = true
        feedback.bind(FeedbackState(FeedbackPhase.LOADING, title))
        val profile = store.profile()
        // The profile is read on the UI thread before the thread starts, so a profile change
        // during the call does not affect it.
        thread {
            val transport = LiveCheckTransport(profile.endpoint, profile.token, false)
            // The transport is cancelled whether work returns or throws; runCatching keeps the
            // outcome for the UI thread.
            val result = runCatching { try { work(VoiceAssignmentDraftClient(transport)) } finally { transport.cancel() } }
            activity.runOnUiThread {
                // busy is cleared before the finishing check, so a result dropped for a closing
                // activity does not leave later calls locked out.
                busy = false
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                result.onSuccess(done).onFailure { feedback.bind(FeedbackPolicy.failure(it, mutation)) }
            }
        }
    }
}
