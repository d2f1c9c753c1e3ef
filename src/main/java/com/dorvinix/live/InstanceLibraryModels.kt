/*
 * Validates a parsed library page strictly before it becomes an InstanceLibraryPage. Every map
 * must have exactly the expected keys and the contract versions must match. The echoed identity
 * must equal the caller's account, and the echoed collection must equal the requested one. Items
 * are capped at 20 per page, text fields are non-blank and length-bounded, ids pass
 * CreditRedemptionModels.id, and revisions are positive integers. Violations found here throw
 * CreditIssue with code library_response_invalid.
 */
package com.dorvinix.live

object InstanceLibraryModels {
    /**
     * A cursor is a token of letters, digits, underscores or hyphens, then a dot, then exactly 64
     * lowercase hex characters.
     */
    private val cursorPattern = Regex("[A-Za-z0-9_-]+\\.[a-f0-9]{64}")

    private fun require(value: Boolean) {
        if (!value) throw CreditIssue("library_response_invalid")
    }

    private fun Any?.map(): Map<String, Any?> {
        require(
            this is Map<*, *> &&
                keys.all { key -> key is String },
        )
        @Suppress("UNCHECKED_CAST")
        return this as Map<String, Any?>
    }

    /**
     * Key sets must match exactly, so a missing or extra key fails; a null value passes only when
     * its key is present.
     */
    private fun Map<String, Any?>.exact(vararg keys: String) =
        require(this.keys == keys.toSet())

    private fun Any?.version(value: Long) =
        this is Int && toLong() == value || this is Long && this == value

    private fun Any?.text(limit: Int) = (this as? String)
        ?.also { require(it.isNotBlank() && it.length <= limit) }
        ?: throw CreditIssue("library_response_invalid")

    /**
     * Limited to 36 characters, then handed to CreditRedemptionModels.id for its own check.
     */
    private fun Any?.uuid() = text(36).also(CreditRedemptionModels::id)

    // Revisions must stay within the range of exactly representable JSON integers
    private fun Any?.revision() = when (this) {
        is Int -> toLong()
        is Long -> this
        else -> null
    }.also { require(it in 1..9_007_199_254_740_991L) }!!

    /**
     * A null continuation means there is no further page; cursor text is limited to 512 characters
     * and must match cursorPattern in full.
     */
    fun cursor(value: Any?) = when (value) {
        null -> null
        is String -> value.text(512).also {
            require(cursorPattern.matches(it))
        }

        else -> throw CreditIssue("library_response_invalid")
    }

    fun page(
        input: Map<String, Any?>,
        account: CreditInstanceAccount,
        collection: String,
    ): InstanceLibraryPage {
        require(collection == "scripts" || collection == "products")
        input.exact(
            "tenantProjectionContractVersion",
            "identity",
            "value",
        )
        require(input["tenantProjectionContractVersion"].version(1))
        val identity = input["identity"].map()
        identity.exact(
            "tenantId",
            "tenantInstanceId",
            "credentialId",
            "role",
        )
        require(
            identity["tenantId"] == account.tenantId &&
                identity["tenantInstanceId"] == account.tenantInstanceId &&
                identity["credentialId"] == account.credentialId &&
                identity["role"] == account.role,
        )
        val value = input["value"].map()
        value.exact(
            "instanceLibraryContractVersion",
            "collection",
            "items",
            "continuation",
        )
        require(
            value["instanceLibraryContractVersion"].version(1) &&
                value["collection"] == collection,
        )
        // A page with 21 items fails, while an empty list is allowed.
        val items = (value["items"] as? List<*>)
            ?.takeIf { it.size <= 20 }
            ?: throw CreditIssue("library_response_invalid")
        val parsed = items.map { item ->
            val record = item.map()
            if (collection == "scripts") {
                record.exact(
                    "id",
                    "revision",
                    "title",
                    "platform",
                    "scenario",
                    "productId",
                )
                InstanceLibraryItem.Script(
                    id = record["id"].uuid(),
                    revision = record["revision"].revision(),
                    title = record["title"].text(500),
                    platform = record["platform"].text(80),
                    scenario = record["scenario"].text(80),
                    productId = record["productId"]?.uuid(),
                )
            } else {
                record.exact("id", "revision", "name")
                InstanceLibraryItem.Product(
                    id = record["id"].uuid(),
                    revision = record["revision"].revision(),
                    name = record["name"].text(500),
                )
            }
        }
        // Duplicate ids within one page are rejected, because two items sharing an id make the set
        // smaller than the list.
        require(parsed.map(InstanceLibraryItem::id).toSet().size == parsed.size)
        return InstanceLibraryPage(parsed, cursor(value["continuation"]))
    }
}
