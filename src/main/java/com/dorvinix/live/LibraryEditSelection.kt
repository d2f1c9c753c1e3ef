/*
 * Pairs a selected script with its loaded content and updatedAt, and builds from them the
 * before-state map that review code compares against a response's before block.
 */
package com.dorvinix.live

internal data class LibraryEditSelection(
    val item: InstanceLibraryItem.Script,
    val content: String,
    val updatedAt: String,
) {
    fun before(): Map<String, Any?> = mapOf(
        "id" to item.id,
        "revision" to item.revision,
        "updatedAt" to updatedAt,
        "title" to item.title,
        "content" to content,
        "platform" to item.platform,
        "scenario" to item.scenario,
        "productId" to item.productId,
    )
}
