/*
 * Holds a request id, record id, revision and creation timestamp as plain values.
 */
package com.dorvinix.live

data class LibraryWriteReceipt(
    val requestId: String,
    val recordId: String,
    val revision: Long,
    val createdAt: String,
)
