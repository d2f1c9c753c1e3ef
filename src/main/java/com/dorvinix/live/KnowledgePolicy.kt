/*
 * Validates and normalizes product knowledge typed in by the merchant (prices, stock, free-text
 * fields and FAQ entries), then builds a preview text from it. The parsers return null for blank
 * input. For malformed input they throw IllegalArgumentException through require, so callers must
 * catch it to show the message. The insertion order of the label maps sets the order of lines in
 * the preview.
 */
package com.dorvinix.live

import java.math.BigDecimal

// 价格与库存留空时返回 null，不补猜；格式不符明确拒绝。
object KnowledgePolicy {
    val currencies = linkedMapOf(
        "CNY" to "人民币 CNY",
        "USD" to "美元 USD",
        "EUR" to "欧元 EUR",
        "GBP" to "英镑 GBP",
        "JPY" to "日元 JPY",
        "HKD" to "港币 HKD"
    )
    /**
     * Keys here are looked up in the fields map passed to preview, and this order is the display
     * order. validateText uses the labels in its error messages and falls back to the raw key.
     */
    val textFields = linkedMapOf(
        "specifications" to "规格",
        "sellingPoints" to "卖点",
        "offers" to "优惠说明",
        "shipping" to "发货与配送",
        "afterSales" to "售后规则",
        "storeName" to "门店名称",
        "storeAddress" to "门店地址",
        "businessHours" to "营业时间",
        "usageConditions" to "使用条件"
    )

    fun price(value: String): String? {
        val v = value.trim(); if (v.isEmpty()) return null
        // For example, "12.5" passes, while "-1", "1e3", ".5" and "12.345" are rejected.
        require(Regex("\\d{1,9}(\\.\\d{1,2})?").matches(v)) { "价格须为非负金额，最多 9 位整数、2 位小数；未确认请留空。" }
        // setScale(2) never needs rounding because the regex allows at most two decimals, so
        // "12.5" becomes "12.50" and "7" becomes "7.00".
        return BigDecimal(v).setScale(2).toPlainString()
    }

    fun stock(value: String): Int? {
        val v = value.trim(); if (v.isEmpty()) return null
        require(Regex("\\d+").matches(v)) { "库存须为非负整数；未确认请留空。" }
        // A digits-only string too long for Long gives null from toLongOrNull and takes the throw
        // branch, and "0001" parses to 1.
        return v.toLongOrNull()?.takeIf { it in 0..1_000_000_000 }?.toInt() ?: throw IllegalArgumentException("库存须在 0–1000000000 之间。")
    }

    fun validateText(values: Map<String, String>) =
        values.forEach { (k, v) -> require(v.length <= 2_000) { (textFields[k] ?: k) + "最多 2000 字符。" } }

    fun validateFaq(items: List<ProductFaq>) {
        require(items.size <= 50) { "每个商品最多 50 条常见问答。" }
        // Blank ids are left out of the duplicate check, so any number of entries without an id
        // pass.
        val ids = items.map { it.id }.filter(String::isNotBlank)
        require(ids.distinct().size == ids.size) { "问答标识重复，请删除重复条目后重新添加。" }
        items.forEachIndexed { i, item ->
            require(item.question.isNotBlank() && item.question.length <= 200) {
                "第 ${i + 1} 条问题不能为空，且最多 200 字符。"
            }
            require(item.answer.isNotBlank() && item.answer.length <= 2_000) {
                "第 ${i + 1} 条回答不能为空，且最多 2000 字符。"
            }
            // An empty keyword list passes, and preview then shows it as 未设置.
            require(item.keywords.size <= 10 && item.keywords.all { it.isNotBlank() && it.length <= 80 }) {
                "第 ${i + 1} 条最多 10 个关键词，每个 1–80 字符。"
            }
        }
    }

    // 按固定顺序汇总结构化资料、常见问答与补充事实，供用户确认。
    fun preview(
        salePrice: String?,
        listPrice: String?,
        currency: String,
        stock: Int?,
        fields: Map<String, String>,
        faq: List<ProductFaq>,
        facts: String
    ): String {
        val parts = buildList {
            salePrice?.let { add("售价：$it $currency") }; listPrice?.let { add("原价：$it $currency") }
            stock?.let { add("库存：$it") }
            // Missing or blank fields are skipped, and keys in fields that are absent from
            // textFields never appear.
            textFields.forEach { (k, label) -> fields[k]?.takeIf(String::isNotBlank)?.let { add("$label：$it") } }
        }
        val sections = buildList {
            if (parts.isNotEmpty()) add("结构化商品资料\n" + parts.joinToString("\n"))
            if (faq.isNotEmpty()) add(
                "常见问答\n" + faq.joinToString("\n\n") {
                    "问：${it.question}\n关键词：${it.keywords.joinToString("、").ifBlank { "未设置" }}\n答：${it.answer}"
                }
            )
            if (facts.isNotBlank()) add("补充事实\n$facts")
        }
        return sections.joinToString("\n\n")
    }

    /**
     * Any non-null knowledgeText, even a blank one, takes precedence over facts.
     */
    fun textForGeneration(knowledgeText: String?, facts: String) = knowledgeText ?: facts
}
