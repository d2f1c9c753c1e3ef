/*
 * Holds one product draft task's status, variants, hashes, script id and creation time.
 */
package com.dorvinix.live

data class ProductDraftTask(
    val status: String,
    val variants: List<String>,
    val confirmationHash: String?,
    val outputScriptId: String?,
    val createdAt: String,
    val archiveHash: String
)
