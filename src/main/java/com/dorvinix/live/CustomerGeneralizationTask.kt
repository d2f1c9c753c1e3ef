/*
 * Task record with status, variants and optional script and confirmation hash; the timestamp and
 * archive hash default to empty.
 */
package com.dorvinix.live

data class CustomerGeneralizationTask(
    val status: String,
    val variants: List<String>,
    val outputScriptId: String?,
    val confirmationHash: String?,
    val createdAt: String = "",
    val archiveHash: String = ""
)
