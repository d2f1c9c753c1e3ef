package com.dorvinix.live

/**
 * One synthetic generalization task as the demo service reports it; outputScriptId and
 * confirmationHash may be null.
 */
data class DemoGeneralizationTask(
    val status: String,
    val variants: List<String>,
    val outputScriptId: String?,
    val confirmationHash: String?
)
