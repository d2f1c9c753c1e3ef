/*
 * Decides whether a journal record may be dropped from local tracking, and turns a record into a
 * size-capped, JSON-shaped text export. A bind record counts as unresolved unless its phase is in
 * closed. requireRemovable checks, in order, that the record is not active, that no bind is
 * unresolved, and that only local removal was confirmed. It lets an unsettled record through only
 * when the risk is also confirmed.
 */
package com.dorvinix.live

object BundleArchivePolicy {
    /**
     * 64 * 1024 = 65536 bytes, the cap on exported text here and on data read back in
     * BundleArchiveIO.
     */
    const val MAX_BYTES = 64 * 1024
    private val closed = setOf("bound", "reviewed_current")
    fun unresolvedBind(record: BundleJournalRecord): Boolean =
        record.kind == "bind" && record.phase !in closed

    fun unknown(record: BundleJournalRecord): Boolean =
        AudioBundleJournal.unsettled(record)

    fun requireRemovable(
        record: BundleJournalRecord,
        active: Boolean,
        confirmedLocalOnly: Boolean,
        confirmedRisk: Boolean,
    ) {
        check(!active) { "原请求仍在实际读取或写入，不能移除记录。" }
        require(!unresolvedBind(record)) { "原绑定仍未核清，须先核对原回执或旧记录批次关闭后的当前场次。" }
        require(confirmedLocalOnly) { "请确认仅移除本机跟踪，不取消远端操作。" }
        require(!unknown(record) || confirmedRisk) { "结果或费用仍未知；请明确确认风险后再移除本机跟踪。" }
    }

    private fun quote(value: String): String {
        val out = StringBuilder("\"")
        for (char in value) {
            out.append(
                when (char) {
                    '\\' -> "\\\\"
                    '"' -> "\\\""
                    else -> if (char.code < 0x20) "\\u" + char.code.toString(16).padStart(4, '0') else char.toString()
                },
            )
        }
        return out.append('"').toString()
    }

    /**
     * Fields come out in insertion order, one per line; a null optional string becomes the bare
     * word null, and other non-string fields are written unquoted via toString. Text over
     * MAX_BYTES in UTF-8 fails with IllegalArgumentException.
     */
    internal fun export(namespace: String, r: BundleJournalRecord): ByteArray {
        val pairs = linkedMapOf(
            "format" to quote("kirin-local-bundle-tracking"),
            "version" to "1",
            "namespace" to quote(namespace),
            "statement" to quote("仅为本机跟踪导出，不证明远端取消、费用免除或任务未发送。"),
            "requestId" to quote(r.requestId),
            "kind" to quote(r.kind),
            "targetId" to quote(r.targetId),
            "method" to quote(r.method),
            "path" to quote(r.path),
            "originalBody" to quote(r.body),
            "bodyHash" to quote(r.bodyHash),
            "windowId" to r.windowId?.let(::quote).orEmpty().ifEmpty { "null" },
            "resourceId" to r.resourceId?.let(::quote).orEmpty().ifEmpty { "null" },
            "createdAt" to r.createdAt.toString(),
            "phase" to quote(r.phase),
            "mayHaveCharges" to r.mayHaveCharges.toString(),
            "unknownCells" to r.unknownCells.toString(),
            "confirmedAssets" to r.confirmedAssets.toString(),
            "observedRequestHash" to r.observedRequestHash.toString(),
            "serverRequestHash" to r.serverRequestHash?.let(::quote).orEmpty().ifEmpty { "null" },
        )
        val text = pairs.entries.joinToString(",\n", "{\n", "\n}\n") {
            "${quote(it.key)}:${it.value}"
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES)
        return bytes
    }
}
