/*
 * Builds and shows the dialog that edits the purchase-guide options stored inside a JSONObject.
 * While the dialog is open, it asynchronously reads a contract value from the capability callback.
 * Confirmation turns the current options into a PurchaseGuideApproval tied to owner and selection,
 * held as `candidate`. Any edit clears `candidate` and reports null through `changed`. Saving
 * writes the options back into `value` and sets their last flag only if `candidate` still matches
 * the current owner, selection and options.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import org.json.JSONObject

internal class PurchaseGuideDialogs(private val activity: Activity) {
    private val ui = NativeForm(activity)

    fun settings(
        value: JSONObject,
        isCurrent: () -> Boolean,
        owner: PurchaseGuideOwner,
        selection: () -> PurchaseGuideSelection,
        capability: (onSuccess: (JSONObject) -> Unit, onError: (Throwable) -> Unit) -> Unit,
        changed: (PurchaseGuideApproval?) -> Unit
    ) {
        val layout = ui.column(20)
        val view = AsyncFeedbackView(activity).also(layout::addView)
        // If the stored options cannot be read, the form is never built: the dialog shows the
        // error and offers only a reset to default PurchaseGuideOptions, and the early return
        // skips everything below.
        val current = runCatching { PurchaseGuideSettings.read(value) }
            .getOrElse { error ->
                view.bind(FeedbackPolicy.failure(error))
                layout.addView(ui.text("旧草稿未被自动丢弃。可以只重置这组购买引导，其余下一场设置保持。"))
                val dialog = ui.dialog("购买引导待核对", layout)
                ui.button(layout, "重置本组草稿为关闭") {
                    // The dialog may already be dismissed, or the caller may no longer be current,
                    // so the button does nothing then.
                    if (!dialog.isShowing || !isCurrent()) return@button
                    PurchaseGuideSettings.put(value, PurchaseGuideOptions())
                    changed(null); dialog.dismiss()
                }
                return
            }
        val enabled = ui.toggle(layout, "下一场启用购买位置引导", current.enabled)
        val keywordsInput = ui.field(
            current.keywords.joinToString("\n"),
            "每行一个关键词，最多20个",
            multi = true
        )
        val textInput = ui.field(
            current.text,
            "已核对的购买位置回复，最多500字符",
            multi = true
        )
        keywordsInput.minLines = 3; textInput.minLines = 3
        ui.label(layout, "字面关键词", keywordsInput)
        ui.label(layout, "普通文字回复", textInput)
        layout.addView(ui.text(
            "默认关闭。只回复已确认文字，不点击货架、不发外链、不打开商品弹窗。每词1–40字符，按归一后字面包含匹配，不执行正则或变量。"
        ))
        layout.addView(ui.text(
            "自定义规则优先；关闭自动回复或开启“仅自定义关键词”时，本引导不触发。修改文字、关键词、平台、讲稿、商品或连接后要重新确认。"
        ))
        val dialog = ui.dialog("下一场 · 购买位置引导", layout)
        var open = true
        // Holds the capability result. It is null until a read succeeds and is cleared at the
        // start of each read, so confirmation fails while a read is pending or after an error.
        var contract: Any? = null
        var reading = false
        var candidate: PurchaseGuideApproval? = null

        // Every button and async callback checks this. `open` turns false on dismiss, so late
        // callbacks from `capability` are ignored.
        fun active() = open && dialog.isShowing && isCurrent()

        fun pending(): PurchaseGuideOptions {
            val keywordsText = keywordsInput.text.toString()
            // An empty field gives an empty list rather than a list with one empty string;
            // `validate` then normalises and checks the entries.
            val keywords = if (keywordsText.isEmpty()) emptyList() else keywordsText.split('\n')
            return PurchaseGuidePolicy.validate(
                PurchaseGuideOptions(enabled.isChecked, keywords, textInput.text.toString(), false)
            )
        }

        fun readCapability() {
            // The `reading` flag stops overlapping requests; a second tap while one is in flight
            // is dropped.
            if (!active() || reading) return
            reading = true
            contract = null
            view.bind(FeedbackState(FeedbackPhase.LOADING, "核对服务能力", "未请求模型或平台。"))
            capability({ caps ->
                reading = false
                if (active()) {
                    contract = caps.opt("purchaseGuideContractVersion")
                    val supported = PurchaseGuidePolicy.supported(contract)
                    view.bind(
                        FeedbackState(if (supported) FeedbackPhase.SUCCESS else FeedbackPhase.ERROR, "购买位置引导", if (supported) "服务支持；请核对本次具体文字。" else "当前服务不支持；可以保留关闭草稿。")
                    )
                }
            }, { _ ->
                reading = false
                if (active()) {
                    contract = null
                    view.bind(FeedbackState(FeedbackPhase.ERROR, "能力未确认", "可重试读取；不会自动启用。"))
                }
            })
        }

        // Any edit invalidates an earlier confirmation.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Shared by both text fields, so typing in either one drops any confirmed candidate
            // and tells the caller no approval stands.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { candidate = null; changed(null) }
            override fun afterTextChanged(s: Editable?) = Unit
        }
        keywordsInput.addTextChangedListener(watcher)
        textInput.addTextChangedListener(watcher)
        enabled.setOnCheckedChangeListener { _, _ -> candidate = null; changed(null) }
        ui.button(layout, "重新核对服务能力") { readCapability() }
        ui.button(layout, "我已核对位置、回复与关键词", primary = true) {
            runCatching {
                // A failed check or require throws inside `runCatching` and is shown through
                // `FeedbackPolicy.failure` instead of crashing.
                check(active() && !reading)
                val options = pending()
                require(
                    options.enabled && options.keywords.isNotEmpty() &&
                        PurchaseGuidePolicy.trim(options.text).isNotEmpty() &&
                        PurchaseGuidePolicy.supported(contract)
                ) { "先填写有效配置并核对服务能力。" }
                // The fingerprint is taken now, before the second dialog opens. Its confirm step
                // recomputes it from `selection()` and `pending()`, so a selection changed
                // meanwhile makes `accepts` false and nothing is stored.
                val approval = PurchaseGuideApproval(owner, PurchaseGuidePolicy.fingerprint(selection(), options))
                AlertDialog.Builder(activity).setTitle("确认这份普通文字回复")
                    .setMessage("${options.text}\n\n关键词：${options.keywords.joinToString("、")}\n不代表已核验平台货架。")
                    .setNegativeButton("返回修改", null)
                    .setPositiveButton("确认") { _, _ ->
                        runCatching {
                            check(active() && approval.accepts(owner, selection(), pending()))
                            candidate = approval
                            view.bind(FeedbackState(FeedbackPhase.SUCCESS, "本次配置已确认", "仍需保存下一场设置；新场创建前再次核对服务能力。"))
                        }.onFailure { error -> view.bind(FeedbackPolicy.failure(error)) }
                    }.show()
            }.onFailure { error -> view.bind(FeedbackPolicy.failure(error)) }
        }
        ui.button(layout, "保留这些修改", primary = true) {
            runCatching {
                check(active())
                val options = pending()
                // A stale candidate is dropped here. For example, if the user confirms and the
                // selection then changes, the fingerprints differ, `approval` is null, and the
                // options are saved with the last flag false.
                val approval = candidate?.takeIf { it.accepts(owner, selection(), options) }
                PurchaseGuideSettings.put(
                    value,
                    PurchaseGuideOptions(options.enabled, options.keywords, options.text, approval != null)
                )
                // The caller receives either the still-valid approval or null, matching the flag
                // just written.
                changed(approval); dialog.dismiss()
            }.onFailure { error -> view.bind(FeedbackPolicy.failure(error)) }
        }
        dialog.setOnDismissListener { open = false }
        // The capability read starts as soon as the dialog opens; the retry button calls this same
        // function.
        readCapability()
    }
}
