/*
 * Validates a product record and rebuilds it in a normalized form, rejecting anything outside the
 * allowed shape with library_product_invalid. Details are limited to known text fields plus
 * currency, prices and stock; prices are rewritten with two decimals and blank optional texts
 * become null. FAQ entries must have exactly four keys and unique ids, and each may have at most
 * ten keywords, which are deduplicated after trimming.
 */
package com.dorvinix.live

internal object LibraryProductRecord {
    private val texts = listOf(
        "specifications",
        "sellingPoints",
        "offers",
        "shipping",
        "afterSales",
        "storeName",
        "storeAddress",
        "businessHours",
        "usageConditions",
    )
    private val currencies = setOf("CNY", "USD", "EUR", "GBP", "JPY", "HKD")

    private fun require(value: Boolean) = creditRequire(value, "library_product_invalid")

    /**
     * Length is checked before trimming, so the limit counts surrounding whitespace; an empty
     * result after trimming is accepted only when optional is true.
     */
    private fun text(value: Any?, limit: Int, optional: Boolean = false): String {
        require(value is String && value.length <= limit && ServiceToolsModels.validUnicode(value))
        val result = LibraryCreatePreview.trim(value as String)
        require(optional || result.isNotEmpty())
        return result
    }

    private fun price(value: Any?): String? {
        if (value == null) return null
        require(value is String && ServiceToolsModels.validUnicode(value))
        val text = LibraryCreatePreview.trim(value as String)
        // For example, "007.5" matches, its whole part loses leading zeros to become "7", and its
        // fraction is padded to "50", giving "7.50"; "000" becomes "0.00".
        require(Regex("[0-9]{1,9}(?:\\.[0-9]{1,2})?").matches(text))
        val parts = text.split('.')
        val whole = parts[0].trimStart('0').ifEmpty { "0" }
        val fraction = parts.getOrNull(1).orEmpty().padEnd(2, '0')
        return "$whole.$fraction"
    }

    fun normalize(record: Map<String, Any?>): Map<String, Any?> {
        require(record.keys == setOf("name", "facts", "details", "faq"))
        val input = GeneralizationDemoModels.map(record["details"])
        require(input.keys.all { it in texts || it in setOf("currency", "salePrice", "listPrice", "stock") })
        // An absent currency key defaults to CNY, but a key that is present with a null value
        // still fails the check below.
        val currency = if (input.containsKey("currency")) input["currency"] else "CNY"
        require(currency is String && currency in currencies)
        val stock = input["stock"]
        require(stock == null || ((stock is Int || stock is Long) && (stock as Number).toLong() in 0L..1000000000L))
        val details = linkedMapOf<String, Any?>(
            "currency" to currency,
            "salePrice" to price(input["salePrice"]),
            "listPrice" to price(input["listPrice"]),
            "stock" to stock,
        )
        // Every text field ends up in the output, set to null when it is absent or blank after
        // trimming.
        texts.forEach { field ->
            details[field] = input[field]?.let { text(it, 2000, true) }?.ifEmpty { null }
        }
        val faqValue = record["faq"]
        require(faqValue is List<*> && faqValue.size <= 50)
        val faq = (faqValue as List<*>).map { value ->
            val item = GeneralizationDemoModels.map(value)
            require(item.keys == setOf("id", "question", "answer", "keywords"))
            val keywords = item["keywords"]
            require(keywords is List<*> && keywords.size <= 10)
            mapOf(
                "id" to text(item["id"], 100),
                "question" to text(item["question"], 200),
                "answer" to text(item["answer"], 2000),
                "keywords" to (keywords as List<*>).map { text(it, 80) }.distinct(),
            )
        }
        // Ids are compared after trimming, so " a" and "a" count as duplicates.
        require(faq.map { it["id"] }.distinct().size == faq.size)
        return mapOf(
            "name" to text(record["name"], 200),
            "facts" to text(record["facts"], 20000, true),
            "details" to details,
            "faq" to faq,
        )
    }
}
