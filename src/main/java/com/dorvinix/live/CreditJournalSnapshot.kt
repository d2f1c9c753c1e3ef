/*
 * Immutable pair of a redemption record list and a needsFinalize flag.
 */
package com.dorvinix.live

internal data class CreditJournalSnapshot(
    val records: List<CreditRedemptionRecord>,
    val needsFinalize: Boolean,
)
