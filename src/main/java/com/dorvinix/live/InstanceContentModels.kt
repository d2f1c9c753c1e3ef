/*
 * Checks a library response envelope against an expected item and turns its record into labelled
 * text. content checks the contract version and the exact key sets. It also checks that the id,
 * revision and listed metadata still match the InstanceLibraryItem, then renders a script or a
 * product with Chinese labels. editable runs the same checks for a script, also refuses records
 * that carry generalization metadata, and returns the raw content with its updatedAt. Every string
 * passes through text, which bounds its length and requires valid Unicode.
 */
package com.dorvinix.live

internal object InstanceContentModels {

    /**
     * Maps each product detail key to its display label; details must carry exactly these 13 keys,
     * so adding or removing one here changes which responses are accepted.
     */
    private val labels = mapOf(
        "currency" to "币种", "salePrice" to "售价",
        "listPrice" to "原价", "stock" to "库存",
        "specifications" to "规格", "sellingPoints" to "卖点",
        "offers" to "优惠", "shipping" to "配送",
        "afterSales" to "售后", "storeName" to "门店名称",
        "storeAddress" to "门店地址", "businessHours" to "营业时间",
        "usageConditions" to "使用条件"
    )

    fun content(
        envelope: Map<String, Any?>,
        account: CreditInstanceAccount,
        collection: String,
        item: InstanceLibraryItem
    ): String {
        val value = CreditV3Response.value(envelope, account)
        val version = value["instanceLibraryContentContractVersion"]
        // The version must be an Int or Long equal to 1, so a 1.0 decoded as a floating value is
        // rejected; no keys beyond the three listed may appear.
        creditRequire(
            (version is Int || version is Long) &&
                (version as Number).toLong() == 1L &&
                value.keys ==
                    setOf(
                        "instanceLibraryContentContractVersion",
                        "collection",
                        "record"
                    ) &&
                value["collection"] == collection,
            "library_response_invalid"
        )
        val record = GeneralizationDemoModels.map(value["record"])
        // A differing id or revision means the record changed since it was listed, so it is
        // reported as library_content_changed rather than as a malformed response.
        creditRequire(
            record["id"] == item.id &&
                (record["revision"] as? Number)?.toLong() ==
                item.revision,
            "library_content_changed"
        )
        return when (item) {
            is InstanceLibraryItem.Script -> {
                val stableKeys = setOf(
                    "id", "revision", "updatedAt", "title", "content",
                    "platform", "scenario", "productId"
                )
                // A script may carry an extra generalization field, which content accepts but does
                // not render.
                creditRequire(
                    record.keys == stableKeys ||
                        record.keys == stableKeys + "generalization",
                    "library_response_invalid"
                )
                creditRequire(
                    record["title"] == item.title &&
                        record["platform"] == item.platform &&
                        record["scenario"] == item.scenario &&
                        record["productId"] == item.productId,
                    "library_content_changed"
                )
                "讲稿：${text(record["title"], 500)}\n" +
                    "版本：${item.revision}\n\n" +
                    text(record["content"], 50_000)
            }
            is InstanceLibraryItem.Product -> {
                creditRequire(
                    record.keys == setOf(
                        "id", "revision", "updatedAt", "name", "facts",
                        "details", "faq"
                    ) && record["name"] == item.name,
                    "library_content_changed"
                )
                val details = GeneralizationDemoModels.map(record["details"])
                val faq = record["faq"]
                // faq may hold at most 50 entries.
                creditRequire(
                    faq is List<*> && faq.size <= 50 &&
                        details.keys == labels.keys,
                    "library_response_invalid"
                )
                // Null detail values are dropped and the others must be a String or Number; for
                // example salePrice 99 becomes 售价：99.
                val detailText = details
                    .filterValues { it != null }
                    .map {
                        creditRequire(it.value is String || it.value is Number,
                            "library_response_invalid")
                        "${labels[it.key]}：${it.value}"
                    }.joinToString("\n")
                // Each faq entry needs a question of up to 200 and an answer of up to 2000
                // characters.
                val faqText = (faq as List<*>)
                    .map { GeneralizationDemoModels.map(it) }
                    .map { entry ->
                        "问：${text(entry["question"], 200)}\n" +
                            "答：${text(entry["answer"], 2_000)}"
                    }.joinToString("\n\n")
                "商品：${text(record["name"], 500)}\n" +
                    "版本：${item.revision}\n\n" +
                    text(record["facts"], 20_000) + "\n\n" +
                    detailText + "\n\n" + faqText
            }
        }
    }

    fun editable(
        envelope: Map<String, Any?>,
        account: CreditInstanceAccount,
        item: InstanceLibraryItem.Script
    ): LibraryEditSelection {
        // Called only for its checks; its rendered text is discarded.
        content(envelope, account, "scripts", item)
        val record = GeneralizationDemoModels.map(
            CreditV3Response.value(envelope, account)["record"]
        )
        // Unlike content, this check does not allow the generalization field, so such scripts
        // cannot be edited.
        creditRequire(
            record.keys == setOf(
                "id", "revision", "updatedAt", "title", "content",
                "platform", "scenario", "productId"
            ),
            "library_write_unsupported_metadata"
        )
        val revision = record["revision"]
        // content accepted any Number revision; here it must be an Int or Long.
        creditRequire(
            (revision is Int || revision is Long) &&
                (revision as Number).toLong() == item.revision,
            "library_content_changed"
        )
        return LibraryEditSelection(
            item = item,
            content = text(record["content"], 50_000),
            updatedAt = text(record["updatedAt"], 40)
        )
    }

    /**
     * Length is counted in UTF-16 code units, as String.length counts.
     */
    private fun text(value: Any?, max: Int): String {
        creditRequire(
            value is String && value.length <= max &&
                ServiceToolsModels.validUnicode(value),
            "library_response_invalid"
        )
        return value as String
    }
}
