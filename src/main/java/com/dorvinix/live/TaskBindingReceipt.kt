/*
 * Checks a server reply against the TaskBindingOriginal that was sent and, if it fits, builds the
 * resulting TaskSpace at the original's position. The reply may hold only operation and space,
 * plus an optional replayed key, and operation must echo the request's id, kind and hash.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

object TaskBindingReceipt {
    fun validate(original: TaskBindingOriginal, value: Map<String, Any?>): TaskSpace {
        original.validate()
        creditRequire(
            value.keys == setOf("operation", "space") ||
                value.keys == setOf("operation", "space", "replayed"),
            "task_binding_receipt_invalid"
        )
        val operation = GeneralizationDemoModels.map(value["operation"])
        creditRequire(
            operation.keys == setOf(
                "requestId",
                "kind",
                "requestHash",
                "revision",
                "appliedAt",
                "assignmentEpoch"
            ) &&
                operation["requestId"] == original.id &&
                operation["kind"] == original.kind &&
                operation["requestHash"] == original.hash,
            "task_binding_receipt_invalid"
        )
        val body = GeneralizationDemoModels.map(
            StrictReleaseJson.parse(original.body.toByteArray(), 4096)
        )
        // The revision must be exactly one past the body's expectedRevision: a request sent with
        // expectedRevision 4 accepts only revision 5.
        val expected = ServiceToolsModels.number(body["expectedRevision"])
        creditRequire(
            ServiceToolsModels.number(operation["revision"], 1) == expected + 1,
            "task_binding_receipt_invalid"
        )
        ServiceToolsModels.number(operation["appliedAt"], 1)
        // assignmentEpoch must always be present. For bind it must be a valid id, and for save it
        // must be null.
        if (original.kind == "bind") {
            ServiceToolsModels.id(operation["assignmentEpoch"])
        } else {
            creditRequire(operation["assignmentEpoch"] == null, "task_binding_receipt_invalid")
        }
        return TaskSpacesModels.detail(mapOf("space" to value["space"]), original.position)
    }
}
