/*
 * Bundles the local write records with a flag saying whether recovery is needed.
 */
package com.dorvinix.live

data class LibraryWriteSnapshot(
    val records: List<LibraryWriteLocalRecord>,
    val needsRecovery: Boolean,
)
