/*
 * Builds and runs a dialog editor for one product's knowledge record, held as JSON: name, prices,
 * currency, stock, grouped text fields, FAQ entries and extra facts. open lays out collapsible
 * groups of inputs, and snapshot turns the inputs back into JSON. For a local draft it does this
 * loosely; for approval it validates and normalizes through KnowledgePolicy. Both preview paths
 * save the validated snapshot as a local draft and show KnowledgePolicy.preview text. The approval
 * path passes the snapshot to the injected save callback under the connection profile captured at
 * open, clears the draft on success and calls changed. Closing the editor without a successful
 * service save stores the current inputs as a local draft.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * knowledgeText is passed only when present and not JSON null, otherwise as null; a missing facts
 * key reaches textForGeneration as an empty string.
 */
fun JSONObject.productKnowledge(): String = KnowledgePolicy.textForGeneration(
    if (has("knowledgeText") && !isNull("knowledgeText")) optString("knowledgeText") else null,
    optString("facts")
)

/**
 * The save callback receives the profile, the record, a success handler and a failure handler;
 * changed runs after a local draft save or a successful service save.
 */
class ProductEditor(
    private val activity: Activity,
    private val store: LocalStore,
    private val save: (ConnectionProfile, JSONObject, (JSONObject) -> Unit, (Throwable) -> Unit) -> Unit,
    private val changed: () -> Unit,
) {
    // Dark palette shared by the control builders; bg is also the text color of primary buttons.
    private val bg = Color.rgb(29, 31, 34)
    private val surface = Color.rgb(39, 41, 44)
    private val gold = Color.rgb(213, 183, 120)
    private val ivory = Color.rgb(243, 239, 229)
    private val muted = Color.rgb(174, 170, 159)

    // Converts dp to pixels and truncates; for example, 48 at density 2.75 gives 132.
    private fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    private fun text(value: String, size: Float = 13f, color: Int = muted) =
        TextView(activity).apply { text = value; textSize = size; setTextColor(color); setLineSpacing(dp(4).toFloat(), 1f) }

    // Multi-line fields show 3 to 10 lines, single-line fields one; callers may replace inputType
    // afterwards, as the price and stock fields do.
    private fun input(value: String, hint: String, multi: Boolean = false) =
        EditText(activity).apply {
            setText(value)
            this.hint = hint
            textSize = 15f
            setTextColor(ivory)
            setHintTextColor(muted)
            background = NativeControlBackground.create(activity, surface)
            inputType = InputType.TYPE_CLASS_TEXT or if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = if (multi) 3 else 1
            maxLines = if (multi) 10 else 1
            gravity = Gravity.TOP or Gravity.START
            minimumHeight = dp(48)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }

    // Adds a full-width label above a full-width field; the -1 and -2 are MATCH_PARENT and
    // WRAP_CONTENT. The label and field are both passed to NativeFieldSupport.bind.
    private fun labeled(parent: LinearLayout, title: String, field: View) {
        parent.addView(text(title).also { NativeFieldSupport.bind(it, field) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12); bottomMargin = dp(5) })
        parent.addView(field, LinearLayout.LayoutParams(-1, -2))
    }

    // Adds the button to parent with a top margin and returns it; primary buttons get a gold fill
    // with dark text.
    private fun button(parent: LinearLayout, label: String, primary: Boolean = false, action: () -> Unit) =
        Button(activity).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            setTextColor(if (primary) bg else gold)
            background = NativeControlBackground.create(activity, if (primary) gold else surface, !primary)
            minHeight = dp(48)
            setOnClickListener { action() }
        }.also { parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }) }

    // Wraps the form in a ScrollView so long forms scroll, and shows the dialog immediately; its
    // close button only dismisses it, which still fires any dismiss listener.
    private fun dialog(title: String, form: LinearLayout): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(ScrollView(activity).apply { addView(form) })
        .setNegativeButton("关闭", null)
        .create().also { created ->
            created.show()
            created.window?.setBackgroundDrawable(GradientDrawable().apply { setColor(bg) })
            // SOFT_INPUT_ADJUST_RESIZE is deprecated on newer API levels; it shrinks the dialog
            // instead of letting the keyboard cover fields.
            @Suppress("DEPRECATION")
            created.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

    private fun toast(value: String) = Toast.makeText(activity, value, Toast.LENGTH_LONG).show()

    // The toggle flips the body between VISIBLE and GONE and rewrites its own label prefix. The
    // body is added after the button so it appears below it. lateinit lets the click lambda refer
    // to the button it belongs to.
    private fun group(parent: LinearLayout, title: String, initiallyOpen: Boolean = false): LinearLayout {
        val body = column().apply { visibility = if (initiallyOpen) View.VISIBLE else View.GONE }
        lateinit var toggle: Button
        toggle = button(parent, (if (initiallyOpen) "收起 · " else "展开 · ") + title) {
            body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            toggle.text = (if (body.visibility == View.VISIBLE) "收起 · " else "展开 · ") + title
        }
        parent.addView(body)
        return body
    }

    // The profile is read once here; every draft save and the service save use it, even if the
    // active connection changes while the editor is open.
    fun open(existing: JSONObject?) {
        val profile = store.profile()
        val draft = existing?.copyJson() ?: JSONObject()
        val details = draft.optJSONObject("details") ?: JSONObject()
        val form = column().apply { setPadding(dp(20), dp(12), dp(20), dp(20)) }
        val feedback = AsyncFeedbackView(activity).also(form::addView)
        form.addView(text("统一整理事实与常见问答。未确认的价格、库存留空；库存 0 明确表示无库存。", 14f, ivory))
        val name = input(draft.optString("name"), "商品或服务名称")
        labeled(form, "名称", name)

        val money = group(form, "价格与库存", true)
        // Prices get a decimal numeric keyboard, while stock gets an integer one.
        val salePrice = input(details.stringOrEmpty("salePrice"), "未确认请留空").apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        val listPrice = input(details.stringOrEmpty("listPrice"), "未确认请留空").apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        val stock = input(details.stringOrEmpty("stock"), "未确认请留空").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        labeled(money, "售价", salePrice)
        labeled(money, "原价", listPrice)
        // The codes and spinner labels come from the same map, so a spinner position indexes
        // codes. A missing currency defaults to CNY, and an unknown code (indexOf gives -1) falls
        // back to position 0.
        val codes = KnowledgePolicy.currencies.keys.toList()
        val currency = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, KnowledgePolicy.currencies.values.toList())
            setSelection(codes.indexOf(details.optString("currency", "CNY")).coerceAtLeast(0))
            minimumHeight = dp(48)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Recolors the selected item's text so it reads on the dark background.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (view as? TextView)?.setTextColor(ivory)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        labeled(money, "币种", currency)
        labeled(money, "库存", stock)

        val textFields = linkedMapOf<String, EditText>()
        val descriptionGroup = group(form, "规格、卖点与优惠")
        val supportGroup = group(form, "配送与售后")
        val storeGroup = group(form, "门店与使用条件")
        // Each text field goes into a group by key; any key not named here lands in the store
        // group.
        KnowledgePolicy.textFields.forEach { (key, label) ->
            val field = input(details.stringOrEmpty(key), "仅填写已确认内容", true)
            textFields[key] = field
            when (key) {
                "specifications", "sellingPoints", "offers" -> labeled(descriptionGroup, label, field)
                "shipping", "afterSales" -> labeled(supportGroup, label, field)
                else -> labeled(storeGroup, label, field)
            }
        }

        val faqGroup = group(form, "常见问答（最多 50 条）", true)
        faqGroup.addView(text("完整问题优先，其次按关键词匹配。每行一个关键词，最多 10 个。换品后仍须复核直播通用关键词规则。"))
        // faqFields keeps the FAQ cards in display order; snapshot reads entries from this list.
        val faqFields = mutableListOf<FaqFields>()
        val faqList = column()
        faqGroup.addView(faqList)
        objects(draft.optJSONArray("faq")).forEach { appendFaq(faqFields, faqList, it) }
        button(faqGroup, "＋ 添加常见问答") {
            // The cap of 50 is checked only here, against the current card count, so deleting a
            // card frees a slot.
            if (faqFields.size >= 50) toast("每个商品最多 50 条问答")
            else appendFaq(faqFields, faqList, JSONObject())
        }

        val facts = input(draft.optString("facts"), "其他已确认且未在上方重复的事实", true)
        labeled(group(form, "补充事实", true), "补充事实", facts)

        // Set only after the service confirms the save; the dismiss listener checks it to avoid
        // re-saving a draft.
        var saved = false
        val editor = dialog("商品知识 · 编辑", form)
        // With approve false, raw text is kept and blanks become JSON null. With approve true, the
        // name, texts and FAQs are validated, throwing IllegalArgumentException on failure, and
        // price and stock are normalized by KnowledgePolicy, becoming null when it returns null.
        // knowledgeText is dropped from the snapshot either way.
        fun snapshot(approve: Boolean): JSONObject = draft.copyJson()
            .put("name", name.text.toString())
            .put("facts", facts.text.toString())
            .apply { remove("knowledgeText") }
            .let { base ->
                val texts = textFields.mapValues { it.value.text.toString() }
                val faqObjects = faqFields.map {
                    // Keywords are split per line, trimmed and stripped of blanks; for example,
                    // "a\n  b \n\n" becomes ["a", "b"].
                    ProductFaq(it.id, it.question.text.toString(), it.keywords.text.toString().lines().map(String::trim).filter(String::isNotEmpty), it.answer.text.toString())
                }
                if (approve) {
                    if (name.text.isBlank()) throw IllegalArgumentException("请填写商品或服务名称。")
                    KnowledgePolicy.validateText(texts)
                    KnowledgePolicy.validateFaq(faqObjects)
                }
                // Starts from the loaded details, so keys the form does not edit are kept.
                base.put("details", details.copyJson()
                    .put("currency", codes[currency.selectedItemPosition])
                    .put("salePrice", if (approve) KnowledgePolicy.price(salePrice.text.toString()) ?: JSONObject.NULL else salePrice.text.toString().takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("listPrice", if (approve) KnowledgePolicy.price(listPrice.text.toString()) ?: JSONObject.NULL else listPrice.text.toString().takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("stock", if (approve) KnowledgePolicy.stock(stock.text.toString()) ?: JSONObject.NULL else stock.text.toString().takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .apply { texts.forEach { (k, v) -> put(k, v.takeIf { it.isNotBlank() } ?: JSONObject.NULL) } })
                    .put("faq", JSONArray(faqObjects.map { JSONObject().put("id", it.id).put("question", it.question).put("keywords", JSONArray(it.keywords)).put("answer", it.answer) }))
            }
        // Saves without validation, then dismisses; the dismiss listener saves the same snapshot
        // again.
        button(form, "保存本机草稿") {
            store.saveDraft("products", snapshot(false), profile); editor.dismiss(); changed()
        }
        // Both preview buttons validate through snapshot(true) and store the result as a draft
        // before rendering; only approve adds the send button.
        fun preview(approve: Boolean) {
            try {
                val preview = snapshot(true)
                store.saveDraft("products", preview, profile)
                val preservedDetails = preview.getJSONObject("details")
                // Returns null for JSON null, otherwise the string form of the normalized price.
                fun preservedPrice(key: String) = if (preservedDetails.isNull(key)) null else preservedDetails.optString(key)
                val facts = preview.optString("facts")
                val previewText = KnowledgePolicy.preview(
                    preservedPrice("salePrice"),
                    preservedPrice("listPrice"),
                    preservedDetails.optString("currency"),
                    if (preservedDetails.isNull("stock")) null else preservedDetails.getInt("stock"),
                    textFields.mapValues { it.value.text.toString() },
                    objects(preview.optJSONArray("faq")).map {
                        ProductFaq(it.optString("id"), it.optString("question"), strings(it.optJSONArray("keywords")), it.optString("answer"))
                    },
                    facts,
                )
                val previewForm = column().apply { setPadding(dp(20), dp(12), dp(20), dp(20)) }
                val previewFeedback = AsyncFeedbackView(activity).also(previewForm::addView)
                previewForm.addView(text(preview.optString("name"), 20f, gold).also { it.setTypeface(it.typeface, android.graphics.Typeface.BOLD) })
                previewForm.addView(text("本机草稿预览；保存后以服务返回的知识文本为准。未确认字段不编造。", 12f, muted))
                previewForm.addView(text(previewText.ifBlank { "尚无已确认资料。自动模式需要有效事实。" }, 15f, ivory))
                val approvalDialog = dialog("审核商品知识", previewForm)
                if (approve) {
                    // sending and the disabled button together stop a second tap from starting
                    // another save.
                    var sending = false
                    lateinit var send: Button
                    send = button(previewForm, "确认资料并保存到服务", true) {
                        if (sending) return@button
                        // The draft belongs to the connection that was active when the editor opened.
                        if (profile.namespace != store.profile().namespace) {
                            // The connection is compared by namespace; on a mismatch the draft
                            // stays under the original profile and nothing is sent.
                            previewFeedback.bind(FeedbackState(FeedbackPhase.ERROR, "连接已改变", "草稿保留在原连接，请返回原连接后保存。"))
                            return@button
                        }
                        sending = true
                        send.isEnabled = false
                        previewFeedback.bind(FeedbackState(FeedbackPhase.LOADING, "正在保存商品资料", "草稿保留在本机，请等待服务确认。"))
                        (previewForm.parent as? ScrollView)?.smoothScrollTo(0, 0)
                        // On success the local draft is cleared and both dialogs close. On failure
                        // the button is re-enabled so the user can retry, and the error is shown
                        // in the preview.
                        save(profile, preview, {
                            saved = true
                            store.clearDraft("products", profile)
                            approvalDialog.dismiss(); editor.dismiss(); changed()
                        }, { failure ->
                            sending = false
                            send.isEnabled = true
                            previewFeedback.bind(FeedbackPolicy.failure(failure, true))
                        })
                    }
                }
            } catch (cause: IllegalArgumentException) {
                // Only validation errors are handled here; they are shown at the top of the
                // editor, and a blank name also gets a field error and focus.
                feedback.bind(FeedbackPolicy.failure(cause))
                (form.parent as? ScrollView)?.smoothScrollTo(0, 0)
                if (name.text.isBlank()) {
                    name.error = "请填写商品或服务名称"
                    name.requestFocus()
                }
            }
        }
        button(form, "预览完整知识") { preview(false) }
        button(form, "审核并保存到服务", true) { preview(true) }
        // Any dismissal, whether by the close button, back or the local save, stores a loose draft
        // unless the service save succeeded.
        editor.setOnDismissListener { if (!saved) store.saveDraft("products", snapshot(false), profile) }
    }

    // root is the card view, removed from the layout when the entry is deleted.
    private data class FaqFields(val id: String, val root: LinearLayout, val question: EditText, val keywords: EditText, val answer: EditText)

    // Missing keys and JSON null both yield an empty string.
    private fun JSONObject.stringOrEmpty(name: String) = if (isNull(name)) "" else optString(name)

    private fun appendFaq(list: MutableList<FaqFields>, parent: LinearLayout, source: JSONObject) {
        val card = column().apply { setPadding(0, dp(10), 0, dp(10)) }
        val question = input(source.optString("question"), "观众常问的问题")
        val keywords = input(strings(source.optJSONArray("keywords")).joinToString("\n"), "关键词，每行一个", true)
        val answer = input(source.optString("answer"), "依据确认事实回答", true)
        /**
         * A stored id is reused; a blank or missing one gets a new random UUID.
         */
        val faqId = source.optString("id").takeIf(String::isNotBlank) ?: UUID.randomUUID().toString()
        val item = FaqFields(faqId, card, question, keywords, answer)
        list += item
        parent.addView(card)
        labeled(card, "问题", question)
        labeled(card, "匹配关键词", keywords)
        labeled(card, "确认的回答", answer)
        /**
         * Deletion removes the entry from the list and its card from the layout; the record
         * changes only at the next snapshot.
         */
        button(card, "删除此问答") {
            AlertDialog.Builder(activity).setTitle("删除这条问答？").setMessage("此变动在统一保存后生效。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除") { _, _ -> list -= item; parent.removeView(card) }
                .show()
        }
    }
}
