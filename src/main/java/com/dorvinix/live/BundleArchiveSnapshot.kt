/*
 * Keeps a private copy of exported bytes with its BundleChecks.sha digest; bytes hands out fresh
 * copies, and verifies requires an exact content match.
 */
package com.dorvinix.live

class BundleArchiveSnapshot(
    internal val journalKey: String,
    val namespace: String,
    val record: BundleJournalRecord,
    bytes: ByteArray,
) {
    private val frozen = bytes.copyOf()
    val sha256: String = BundleChecks.sha(frozen)
    fun bytes(): ByteArray = frozen.copyOf()
    fun verifies(value: ByteArray): Boolean = value.contentEquals(frozen)
}
