/*
 * Bundles one identity, redemption status, journal and journal snapshot read together.
 */
package com.dorvinix.live

internal data class CreditInstanceAccess(
    val account: CreditInstanceAccount,
    val status: CreditRedemptionStatus,
    val journal: CreditInstanceJournal,
    val snapshot: CreditInstanceSnapshot
)
