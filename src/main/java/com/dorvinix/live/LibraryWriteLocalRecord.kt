/*
 * Local record of a library write request. `validate` checks the binding, the ids and hashes, the
 * allowed collection and action, and that the target fields are used consistently.
 */
package com.dorvinix.live

/// toString 已脱敏，避免字段内容出现在调试输出中。
data class LibraryWriteLocalRecord(
    val binding: LibraryWriteBinding,
    val requestId: String,
    val requestHash: String,
    val bodyHash: String,
    val collection: String,
    val action: String,
    val dispatched: Boolean,
    val targetId: String? = null,
    val expectedRevision: Long? = null
) {
    override fun toString(): String = "LibraryWriteLocalRecord([redacted])"

    fun validate() {
        binding.validate()
        CreditRedemptionModels.id(requestId)
        CreditRedemptionModels.hash(requestHash)
        CreditRedemptionModels.hash(bodyHash)
        creditRequire(
            collection in setOf("scripts", "products") && action in setOf("create", "update"),
            "library_write_record_invalid"
        )
        // Both target fields null is valid for either action; otherwise the action must be update,
        // with a targetId of 1 to 160 characters and a revision from 1 up to but not including
        // 9007199254740991. Setting only one of the two fails.
        val valid = (targetId == null && expectedRevision == null) ||
            (action == "update" && !targetId.isNullOrEmpty() &&
                targetId.length <= 160 && expectedRevision in 1 until 9007199254740991L)
        creditRequire(valid, "library_write_record_invalid")
    }
}
