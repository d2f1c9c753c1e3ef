/*
 * Holds one task binding request of kind save or bind: the JSON body to send, plus a hash over its
 * list position, kind and body fields. create assigns a random requestId, builds body and hash,
 * and validates before returning. The journal and the receipt check rerun validate, so a stored
 * copy must pass the same rules as a fresh one.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.util.UUID

data class TaskBindingOriginal(
    val id: String,
    val kind: String,
    val position: Int,
    val hash: String,
    val body: String
) {
    fun validate() {
        ServiceToolsModels.id(id)
        creditRequire(
            position in 1..12 && kind in setOf("save", "bind"),
            "task_binding_original_invalid"
        )
        CreditRedemptionModels.hash(hash)
        val value = GeneralizationDemoModels.map(
            StrictReleaseJson.parse(body.toByteArray(), 4096)
        )
        // The body must hold exactly these keys. For bind, expectedBindingEpoch must therefore be
        // present with a null value, because a missing key fails the set comparison.
        val fields = if (kind == "save") {
            setOf("requestId", "expectedRevision", "alias", "platform", "acknowledgeUnverified")
        } else {
            setOf(
                "requestId",
                "expectedRevision",
                "expectedBindingEpoch",
                "sessionId",
                "expectedContentRevision",
                "acknowledgeUnverified"
            )
        }
        creditRequire(
            value.keys == fields &&
                value["requestId"] == id &&
                value["acknowledgeUnverified"] == true,
            "task_binding_original_invalid"
        )
        ServiceToolsModels.number(value["expectedRevision"])
        if (kind == "save") {
            val alias = value["alias"] as? String ?: throw CreditIssue("task_binding_original_invalid")
            val platform = value["platform"] as? String
                ?: throw CreditIssue("task_binding_original_invalid")
            // The alias must be 1 to 80 characters, unchanged by LibraryCreatePreview.trim, and
            // free of codes below 32 and DEL; platform must be in Catalog.platforms.
            creditRequire(
                alias.isNotEmpty() && alias.length <= 80 &&
                    alias == LibraryCreatePreview.trim(alias) &&
                    alias.none { it.code < 32 || it == '\u007f' } &&
                        ServiceToolsModels.validUnicode(alias) &&
                    platform in Catalog.platforms,
                "task_binding_original_invalid"
            )
        } else {
            creditRequire(value["expectedBindingEpoch"] == null, "task_binding_original_invalid")
            ServiceToolsModels.id(value["sessionId"])
            ServiceToolsModels.number(value["expectedContentRevision"], 1)
        }
        // The hash input is position and kind followed by every body field, so a changed body
        // value or position no longer matches the stored hash.
        val expected = ServiceToolsModels.sha(
            ServiceToolsJson.encode(linkedMapOf(
                "position" to position,
                "kind" to kind
            ) + value).toByteArray()
        )
        creditRequire(hash == expected, "task_binding_original_invalid")
    }

    companion object {
        fun create(kind: String, position: Int, fields: LinkedHashMap<String, Any?>): TaskBindingOriginal {
            val id = UUID.randomUUID().toString()
            // requestId is put first and fields after. A requestId key inside fields would
            // overwrite the random id, and validate would then reject it because the body no
            // longer matches id.
            val body = ServiceToolsJson.encode(
                linkedMapOf<String, Any?>("requestId" to id).apply { putAll(fields) }
            )
            val hash = ServiceToolsModels.sha(
                ServiceToolsJson.encode(linkedMapOf<String, Any?>(
                    "position" to position,
                    "kind" to kind
                ).apply { putAll(linkedMapOf<String, Any?>("requestId" to id).apply { putAll(fields) }) }).toByteArray()
            )
            return TaskBindingOriginal(id, kind, position, hash, body).also(TaskBindingOriginal::validate)
        }
    }
}
