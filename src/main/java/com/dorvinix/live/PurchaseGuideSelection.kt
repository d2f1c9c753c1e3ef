package com.dorvinix.live

/**
 * All fields are hashed; null revisions and product id hash as empty strings.
 */
data class PurchaseGuideSelection(
    val platform: String,
    val scenario: String,
    val scriptId: String,
    val scriptRevision: Long?,
    val productId: String?,
    val productRevision: Long?
)
