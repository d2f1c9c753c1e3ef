/*
 * Records whether one original was archived, with an optional confirmation hash.
 */
package com.dorvinix.live

data class CustomerArchiveEntry(
    val original: CustomerGeneralizationOriginal,
    val archived: Boolean,
    val confirmationHash: String?,
)
