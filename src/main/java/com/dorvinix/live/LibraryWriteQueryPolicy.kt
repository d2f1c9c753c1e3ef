/*
 * Allows a query only for dispatched scripts or products records that are creates, or updates
 * carrying both a target id and an expected revision.
 */
package com.dorvinix.live

object LibraryWriteQueryPolicy {
    fun canQuery(record: LibraryWriteLocalRecord): Boolean = record.dispatched &&
        record.collection in setOf("scripts", "products") &&
        (record.action == "create" || record.action == "update" && record.targetId != null && record.expectedRevision != null)
}
