/*
 * Pairs an original product draft with its archive flag and optional confirmation hash.
 */
package com.dorvinix.live

internal data class ProductDraftArchiveEntry(
    val original: ProductDraftOriginal,
    val archived: Boolean,
    val confirmationHash: String?
)
