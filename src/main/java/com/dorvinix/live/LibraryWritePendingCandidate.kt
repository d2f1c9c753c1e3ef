/*
 * Pairs a local write record with a pending hash and optional base hash, keeping all three out of
 * toString.
 */
package com.dorvinix.live

data class LibraryWritePendingCandidate(
    val record: LibraryWriteLocalRecord,
    val pendingHash: String,
    val baseHash: String?,
) {
    override fun toString(): String = "LibraryWritePendingCandidate([redacted])"
}
