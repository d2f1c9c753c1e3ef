/*
 * Builds an Android product-record form in code: fixed fields, one editor per entry of
 * KnowledgePolicy.textFields, and a growing list of FAQ entries, each with its own keyword
 * editors. The faqs list and each Faq.words list mirror the rows inside faqList and keywordList,
 * so every add or remove changes both together. The enabled flag gates every add and remove click,
 * and setEnabled recomputes the add buttons from the caps of 50 FAQs and 10 keywords. load passes
 * a record through LibraryProductRecord.normalize and rebuilds the form with clear and append;
 * snapshot reads the editors back into a map passed through the same normalize.
 */
package com.dorvinix.live

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.util.UUID

internal class ProductWriteForm(private val context: Context) {
    /**
     * Pairs a keyword's row with its editor, so removing the keyword drops the editor from
     * Faq.words and the row from the screen at once.
     */
    private data class Keyword(
        val root: LinearLayout,
        val input: EditText,
    )

    /**
     * id is never shown or edited; it comes from load or a new UUID and is copied into snapshot
     * unchanged.
     */
    private data class Faq(
        val id: String,
        val root: LinearLayout,
        val question: EditText,
        val answer: EditText,
        val keywordList: LinearLayout,
        val words: MutableList<Keyword>,
        val addKeyword: Button,
    )

    val view = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        /**
         * With state saving off, Android does not restore typed text on recreation, so content
         * comes only from load or fresh input.
         */
        isSaveEnabled = false
    }
    val name = input("商品或服务名称，最多 200 字", 200)
    val facts = input("仅填写已确认事实，最多 20000 字", 20_000, true)
    private val currency = Spinner(context).apply {
        isSaveEnabled = false
        minimumHeight = dp(48)
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, KnowledgePolicy.currencies.values.toList())
    }
    /**
     * Spinner position i maps to key i here, because a map lists its keys and values in the same
     * order.
     */
    private val currencies = KnowledgePolicy.currencies.keys.toList()
    private val salePrice = input("未确认请留空", 16).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
    private val listPrice = input("未确认请留空", 16).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
    /**
     * Only digits are offered, with no decimal point; snapshot still rejects text that is not a
     * whole number.
     */
    private val stock = input("留空为未知，0 为无库存", 10).apply { inputType = InputType.TYPE_CLASS_NUMBER }
    private val detailFields = linkedMapOf<String, EditText>()
    private val faqList = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    private val faqs = mutableListOf<Faq>()
    private val add = Button(context).apply {
        text = "添加常见问答"
        isAllCaps = false
        minimumHeight = dp(48)
    }
    /**
     * Last value given to setEnabled; click handlers check it so a disabled form ignores add and
     * remove taps.
     */
    private var enabled = true

    init {
        label(view, "商品名称", name)
        label(view, "补充事实", facts)
        label(view, "币种", currency)
        label(view, "售价", salePrice)
        label(view, "原价", listPrice)
        label(view, "库存", stock)
        KnowledgePolicy.textFields.forEach { (field, title) ->
            val editor = input("仅填写已确认内容", 2_000, true)
            detailFields[field] = editor
            label(view, title, editor)
        }
        label(view, "常见问答（最多 50 条；每条最多 10 个关键词，逐项编辑）")
        view.addView(faqList)
        view.addView(add)
        add.setOnClickListener {
            // New entries start empty with a random UUID, and taps are ignored once 50 entries
            // exist.
            if (enabled && faqs.size < 50) append(UUID.randomUUID().toString(), "", "", listOf())
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 48 at density 2.75 gives 132.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private fun input(hint: String, max: Int, multi: Boolean = false) = EditText(context).apply {
        this.hint = hint
        isSaveEnabled = false
        setTextColor(Color.WHITE)
        setHintTextColor(Color.LTGRAY)
        // Multi-line editors get no sentence capitalization; single-line ones do.
        inputType = InputType.TYPE_CLASS_TEXT or if (multi) {
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        filters = arrayOf(InputFilter.LengthFilter(max))
        minLines = if (multi) 3 else 1
        gravity = Gravity.TOP
        minimumHeight = dp(48)
    }

    /**
     * Gives the field a fresh view id and points labelFor at it so the caption names the field for
     * accessibility; with no field, only a heading is added.
     */
    private fun label(parent: LinearLayout, title: String, field: android.view.View? = null) {
        val caption = TextView(context).apply {
            text = title
            textSize = 15f
            setTextColor(Color.rgb(235, 220, 190))
            setPadding(0, dp(12), 0, dp(4))
        }
        if (field != null) {
            field.id = View.generateViewId()
            caption.labelFor = field.id
        }
        parent.addView(caption)
        if (field != null) parent.addView(field)
    }

    /**
     * Builds one FAQ row and registers it in faqs; load uses it for stored entries and the add
     * button for empty ones.
     */
    private fun append(id: String, question: String, answer: String, words: List<String>) {
        val row = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val questionInput = input("观众问题", 200)
        val answerInput = input("已确认的答案", 2_000, true)
        questionInput.setText(question)
        answerInput.setText(answer)
        label(row, "问题", questionInput)
        label(row, "答案", answerInput)
        label(row, "匹配关键词（每项最多 80 字符）")
        val keywordList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val entry = Faq(
            id = id,
            root = row,
            question = questionInput,
            answer = answerInput,
            keywordList = keywordList,
            words = mutableListOf(),
            addKeyword = Button(context).apply {
                text = "添加关键词"
                isAllCaps = false
                minimumHeight = dp(48)
            },
        )
        faqs.add(entry)
        row.addView(keywordList)
        row.addView(entry.addKeyword)
        entry.addKeyword.setOnClickListener {
            if (enabled && entry.words.size < 10) appendKeyword(entry, "")
        }
        // A stored list of more than 10 words fails in appendKeyword's check.
        words.forEach { appendKeyword(entry, it) }
        val remove = Button(context).apply {
            text = "删除这条问答"
            isAllCaps = false
            minimumHeight = dp(48)
            setOnClickListener {
                if (enabled) {
                    faqs.remove(entry)
                    faqList.removeView(row)
                    // Removing an entry may drop the count below 50, so the add button is
                    // re-enabled here.
                    add.isEnabled = faqs.size < 50
                }
            }
        }
        row.addView(remove)
        faqList.addView(row)
        // Re-applies the current state so the new row's views match the rest of the form and the
        // add buttons reflect the new counts.
        setEnabled(enabled)
    }

    private fun appendKeyword(entry: Faq, value: String) {
        // The add button already checks the count; this guard also covers words passed in from
        // load.
        creditRequire(entry.words.size < 10, "library_product_invalid")
        val row = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Multi-line so long phrases wrap, with minLines reset to 1 so an empty keyword takes one
        // line.
        val keyword = input("一个完整关键词", 80, true).apply {
            minLines = 1
            setText(value)
        }
        label(row, "关键词", keyword)
        val word = Keyword(row, keyword)
        entry.words.add(word)
        val remove = Button(context).apply {
            text = "删除此关键词"
            isAllCaps = false
            minimumHeight = dp(48)
            setOnClickListener {
                if (enabled) {
                    entry.words.remove(word)
                    entry.keywordList.removeView(row)
                    entry.addKeyword.isEnabled = entry.words.size < 10
                }
            }
        }
        row.addView(remove)
        entry.keywordList.addView(row)
        setEnabled(enabled)
    }

    /**
     * applyEnabled first sets every descendant, add buttons included, to value; the two lines
     * after it must follow to turn off add buttons whose cap is reached.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
        applyEnabled(value, view)
        add.isEnabled = value && faqs.size < 50
        faqs.forEach { it.addKeyword.isEnabled = value && it.words.size < 10 }
    }

    private fun applyEnabled(value: Boolean, target: android.view.View) {
        target.isEnabled = value
        if (target is ViewGroup) {
            for (index in 0 until target.childCount) applyEnabled(value, target.getChildAt(index))
        }
    }

    /**
     * Leaves enabled as it was; faqs and the faqList rows are cleared together so they stay in
     * step.
     */
    fun clear() {
        name.text.clear()
        facts.text.clear()
        salePrice.text.clear()
        listPrice.text.clear()
        stock.text.clear()
        currency.setSelection(0)
        detailFields.values.forEach { it.text.clear() }
        faqs.clear()
        faqList.removeAllViews()
        setEnabled(enabled)
    }

    /**
     * The currency is checked before clear, so a record with an unknown currency fails and leaves
     * the current form untouched.
     */
    fun load(record: Map<String, Any?>) {
        val value = LibraryProductRecord.normalize(record)
        val details = GeneralizationDemoModels.map(value["details"])
        val selectedCurrency = currencies.indexOf(details["currency"])
        creditRequire(selectedCurrency >= 0, "library_product_invalid")
        clear()
        name.setText(value["name"] as String)
        facts.setText(value["facts"] as String)
        currency.setSelection(selectedCurrency)
        salePrice.setText(details["salePrice"] as? String ?: "")
        listPrice.setText(details["listPrice"] as? String ?: "")
        // A stored stock number becomes its text, e.g. 5 gives "5"; a missing stock gives an empty
        // field.
        stock.setText(details["stock"]?.toString().orEmpty())
        detailFields.forEach { (field, editor) -> editor.setText(details[field] as? String ?: "") }
        (value["faq"] as List<*>).forEach {
            val item = GeneralizationDemoModels.map(it)
            append(
                id = item["id"] as String,
                question = item["question"] as String,
                answer = item["answer"] as String,
                words = (item["keywords"] as List<*>).map { keyword -> keyword as String },
            )
        }
    }

    /**
     * Throws CreditIssue when stock text is not a whole number; the form is only read, never
     * changed.
     */
    @Throws(CreditIssue::class)
    fun snapshot(): Map<String, Any?> {
        val raw = LibraryCreatePreview.trim(stock.text.toString())
        // Empty stock means unknown and becomes null; "12" becomes 12L.
        val nextStock = if (raw.isEmpty()) null else raw.toLongOrNull() ?: throw CreditIssue("library_product_invalid")
        val details = linkedMapOf<String, Any?>(
            "currency" to currencies[currency.selectedItemPosition],
            "salePrice" to salePrice.text.toString().let { LibraryCreatePreview.trim(it).ifEmpty { null } },
            "listPrice" to listPrice.text.toString().let { LibraryCreatePreview.trim(it).ifEmpty { null } },
            "stock" to nextStock,
        )
        // Text fields are stored as strings even when empty, while empty prices become null above.
        detailFields.forEach { (field, editor) -> details[field] = editor.text.toString() }
        return LibraryProductRecord.normalize(
            mapOf(
                "name" to name.text.toString(),
                "facts" to facts.text.toString(),
                "details" to details,
                "faq" to faqs.map {
                    // Each entry keeps its id, and keywords keep the order of their editors on
                    // screen.
                    mapOf(
                        "id" to it.id,
                        "question" to it.question.text.toString(),
                        "answer" to it.answer.text.toString(),
                        "keywords" to it.words.map { word -> word.input.text.toString() },
                    )
                },
            ),
        )
    }
}
