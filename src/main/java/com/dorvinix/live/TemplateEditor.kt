/*
 * Edits a script's placeholder template in a dialog, previews the rendered text through the server
 * and then commits it as the script's new content. open() restores a per-script draft from
 * LocalStore, builds the controls and routes every network call through a local request() helper.
 * That helper runs one call at a time on a single-thread executor and posts the result back to the
 * main looper. TemplateReviewPolicy is told of each preview (begin/accept) and each edit
 * (invalidate), and its canSave decides whether saving is allowed. Reopening or dispose() runs the
 * stored cleanup, which persists the draft and closes the current dialog.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.util.concurrent.Executors
import org.json.JSONObject

class TemplateEditor(
    private val activity: Activity,
    private val store: LocalStore,
    private val identity: () -> String,
    private val saved: (JSONObject) -> Unit,
) {
    private val ui = NativeForm(activity)
    /**
     * A single thread queues calls in order, and dispose() stops it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the close action of the dialog that is open now, or null once that dialog is gone.
     */
    private var cleanup: (() -> Unit)? = null

    fun dispose() {
        // The cleanup runs first so the draft is persisted. Removing queued callbacks stops done
        // handlers from running after dispose.
        cleanup?.invoke(); cleanup = null; worker.shutdownNow(); handler.removeCallbacksAndMessages(null)
    }

    fun open(script: JSONObject) {
        // Opening again closes any earlier dialog, which persists that dialog's draft before the
        // new one reads the store.
        cleanup?.invoke()
        val profile = store.profile()
        val owner = identity()
        val api = ApiClient(profile)
        val id = script.optString("id")
        // An empty or unsaved id fails here with IllegalArgumentException before any view is
        // built. The id is later used in the storage key and in URL paths.
        require(id.matches(Regex("[a-zA-Z0-9-]+"))) { "请先保存讲稿再使用模板。" }
        // Lowercasing makes "ABC-1" and "abc-1" share the key "template_abc-1".
        val key = "template_${id.lowercase()}"
        var cache = store.read(key, profile)
        val source = script.optJSONObject("generalization")
        // The cached revision is used only when the cache names the same scriptId. A cache for id
        // "a" paired with script "b" falls back to the script's revision.
        var revision = if (cache.optString("scriptId") == id) cache.optInt("revision", script.optInt("revision")) else script.optInt("revision")
        // A non-empty cache wins over the script's stored generalization. Values that are missing
        // or not numbers become -1.
        var choices = mutableMapOf<String, Int>()
        (if (cache.length() > 0) cache.optJSONObject("choices") else source?.optJSONObject("choices"))?.let { obj ->
            obj.keys().asSequence().forEach { choices[it] = obj.optInt(it, -1) }
        }
        // The default text applies only when the cache is empty and the script has no
        // generalization object. A generalization with no template key yields an empty string
        // instead.
        var template = if (cache.length() > 0) cache.optString("template") else source?.optString("template") ?: "{{开场|欢迎大家|大家好}}\n${script.optString("content")}"
        // busy blocks any new request. mutationBusy is set only during save and also locks editing
        // and cancelling.
        val policy = TemplateReviewPolicy(); var active = true; var finalized = false; var busy = false; var mutationBusy = false
        // Becomes true once every control and the dialog exist.
        var controlsReady = false
        val root = ui.column(20); val feedback = AsyncFeedbackView(activity); root.addView(feedback)
        root.addView(ui.text(
            "本地多表达模板，不调用 AI，也不训练模型。选择每个节点的表达，先预览，再人工确认覆盖这份讲稿正文。" +
                "已创建场次保持原快照。", 14f, ui.ivory))
        val originText = ui.text("${script.optString("title")} · 基于已保存版本 $revision", 13f, ui.gold)
        root.addView(originText)
        root.addView(ui.text("写法：{{开场|欢迎大家|大家好}}。每节点 2–8 种不同表达，节点名称唯一，最多 50 节点。花括号与竖线为保留语法，不能嵌套。"))
        val input = ui.field(template, "{{开场|欢迎大家|大家好}}", true); ui.label(root, "泛化模板（最多50000字符）", input)
        val picker = ui.column(); root.addView(picker)
        val status = ui.text("尚未预览。取消不会修改服务中的原稿。", 15f, ui.ivory); root.addView(status)
        lateinit var dialog: AlertDialog
        lateinit var previewButton: Button
        lateinit var saveButton: Button
        lateinit var refreshButton: Button

        // Results and clicks are ignored once the dialog is released, the activity is destroyed,
        // or the user or profile namespace differs from the one at open.
        fun isCurrent() = active && !activity.isDestroyed && owner == identity() && profile.namespace == store.profile().namespace
        // The template is trimmed and choices are copied, so later map edits do not change a
        // snapshot already taken.
        fun snapshot() = TemplateReviewInput(input.text.toString().trim(), choices.toMap(), revision)
        // After a successful save, finalized stops a later dismiss from writing the draft back
        // over the cleared cache.
        fun persist() { if (!finalized) store.write(key, JSONObject().put("scriptId", id).put("revision", revision).put("template", input.text.toString()).put("choices", JSONObject(choices.toMap())), profile) }
        fun pickers(enabled: Boolean) = setEnabledRecursive(picker, enabled)
        fun updateButtons() {
            previewButton.isEnabled = !busy
            saveButton.isEnabled = !busy && policy.canSave(snapshot())
            refreshButton.isEnabled = !busy
            input.isEnabled = !mutationBusy
            dialog.setCancelable(!mutationBusy)
            dialog.setCanceledOnTouchOutside(false)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !mutationBusy
            pickers(!mutationBusy)
        }
        fun invalidate() {
            policy.invalidate(); feedback.bind(FeedbackState()); status.text = "内容或选择已修改，请重新预览后再确认。"
            // invalidate can run before saveButton is assigned, so the guard avoids touching an
            // uninitialized lateinit.
            if (controlsReady) saveButton.isEnabled = false
        }
        fun fail(error: Throwable, mutation: Boolean = false) { feedback.bind(FeedbackPolicy.failure(error, mutation)); ui.feedbackTop(root) }
        fun request(
            work: () -> JSONObject,
            done: (JSONObject) -> Unit,
            mutation: Boolean = false,
        ) {
            // A second tap while a call is running is dropped rather than queued.
            if (!isCurrent() || busy) return
            busy = true
            mutationBusy = mutation
            updateButtons()
            worker.execute {
                val result = runCatching(work)
                handler.post {
                    if (!isCurrent()) return@post
                    busy = false
                    mutationBusy = false
                    updateButtons()
                    // An exception thrown by done, such as the require mismatch in preview, is
                    // reported the same way as a failed call.
                    result.onSuccess { value -> runCatching { done(value) }.onFailure { fail(it, mutation) } }
                        .onFailure { fail(it, mutation) }
                    // Runs again so state changed by done, such as policy acceptance, shows on the
                    // buttons.
                    updateButtons()
                }
            }
        }
        previewButton = ui.button(root, "预览模板表达") {
            if (!isCurrent()) return@button
            try {
                // Validation errors throw IllegalArgumentException and are caught below. Choices
                // are rebuilt from the parsed nodes' selections.
                val parsed = TemplatePolicy.validate(input.text.toString(), choices)
                choices = parsed.associate { it.id to it.selected }.toMutableMap()
                // The snapshot and ticket are taken before the call, and the response is checked
                // against them.
                val reviewInput = snapshot(); val ticket = policy.begin(reviewInput); persist()
                feedback.bind(FeedbackState(FeedbackPhase.LOADING, "正在预览模板", "原稿保持不变；修改内容会使本次预览失效。"))
                request({
                    api.request("/v1/templates/preview", "POST", JSONObject().put("template", reviewInput.template).put("choices", JSONObject(reviewInput.choices)))
                }, { result ->
                    require(result.optString("template") == reviewInput.template && result.optString("text").isNotBlank()) { "预览结果与本次模板不一致，请重新读取。" }
                    // If the text, choices or revision changed while the call ran, acceptance
                    // fails and the result is discarded with idle feedback.
                    if (policy.accept(ticket, snapshot())) {
                        picker.removeAllViews()
                        objects(result.optJSONArray("nodes")).forEach { node ->
                            val nodeId = node.optString("id"); val options = strings(node.optJSONArray("options"))
                            // Picking an option invalidates the preview and stores the draft, so
                            // saving needs a new preview.
                            ui.label(picker, "节点：$nodeId", ui.picker(options, node.optInt("selected")) { selected ->
                                choices[nodeId] = selected; invalidate(); persist()
                            })
                        }
                        status.text = "预览正文\n\n" + result.optString("text")
                        feedback.bind(FeedbackState(FeedbackPhase.SUCCESS, "预览已就绪", "核对表达与事实后，确认保存才会更新讲稿。"))
                    } else feedback.bind(FeedbackState(FeedbackPhase.IDLE))
                })
            } catch (error: IllegalArgumentException) {
                invalidate(); fail(error)
            }
        }
        saveButton = ui.button(root, "确认预览并保存讲稿", true) {
            // Reading the snapshot at click time means any edit since the preview must pass
            // canSave again.
            val reviewInput = snapshot(); if (!isCurrent() || !policy.canSave(reviewInput)) return@button fail(IllegalArgumentException("请先预览当前模板和选择。"))
            feedback.bind(FeedbackState(FeedbackPhase.LOADING, "正在确认模板讲稿", "提交期间请等待结果；其他场次继续使用自己的快照。"))
            // On success, finalized is set before the cache is cleared, so the dismiss listener's
            // persist cannot restore the draft.
            persist(); request({
                api.request("/v1/scripts/$id/template", "POST", JSONObject().put("revision", reviewInput.revision).put("template", reviewInput.template).put("choices", JSONObject(reviewInput.choices)))
            }, { finalized = true; store.write(key, JSONObject(), profile); dialog.dismiss(); saved(it) }, true)
        }
        refreshButton = ui.button(root, "冲突时核对最新讲稿版本") {
            feedback.bind(FeedbackState(FeedbackPhase.LOADING, "正在读取最新讲稿", "模板草稿保持不变，不会自动覆盖。"))
            // Fetches the latest script for the user to inspect. Nothing changes until the review
            // button is pressed.
            request({ api.request("/v1/scripts/$id") }, { latest ->
                val review = ui.column(20)
                review.addView(ui.text("服务中最新版本 ${latest.optInt("revision")}\n\n${latest.optString("content")}", 14f, ui.ivory))
                review.addView(ui.text("采用此版本作为覆盖基准会保留当前模板草稿；必须重新预览确认后才保存。"))
                val reviewDialog = ui.dialog("核对最新原稿", review)
                ui.button(review, "已核对，以此版本重新预览") {
                    // Adopting the newer revision invalidates the preview, so the next save
                    // carries this revision only after a new preview.
                    if (isCurrent()) { revision = latest.optInt("revision"); originText.text = "${latest.optString("title")} · 基于已保存版本 $revision"; invalidate(); persist(); updateButtons() }
                    reviewDialog.dismiss()
                }
            })
        }
        // Ignored while a save is running, so the dialog stays open until the result arrives.
        ui.button(root, "保留本机草稿并关闭") { if (!mutationBusy) { persist(); dialog.dismiss() } }
        dialog = ui.dialog("泛化模板", root, "取消 / 关闭")
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Any keystroke clears choices and pickers, since the node list may no longer match
            // the text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { choices.clear(); picker.removeAllViews(); invalidate() }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // The active flag makes release run once, whether it comes from dismiss or from cleanup.
        val release = { if (active) { persist(); active = false; policy.close() } }
        val close = { release(); dialog.dismiss() }
        // The listener clears cleanup only if it still points at this dialog's close, so a newer
        // open's cleanup survives.
        cleanup = close; dialog.setOnDismissListener { release(); if (cleanup === close) cleanup = null }
        controlsReady = true
        updateButtons()
    }

    /**
     * Children are disabled too, since disabling a ViewGroup alone leaves its child pickers
     * enabled.
     */
    private fun setEnabledRecursive(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) for (index in 0 until view.childCount) setEnabledRecursive(view.getChildAt(index), enabled)
    }
}
