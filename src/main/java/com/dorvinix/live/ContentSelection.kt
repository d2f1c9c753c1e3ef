/*
 * When ContentChangePolicy builds this, productRevision is null if no product is linked.
 */
package com.dorvinix.live

internal data class ContentSelection(
    val scriptId: String,
    val scriptRevision: Int,
    val productRevision: Int?,
    val expectedContentRevision: Int,
)
