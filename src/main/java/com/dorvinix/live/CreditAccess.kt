/*
 * Groups one account with its redemption status, journal and snapshot.
 */
package com.dorvinix.live

internal data class CreditAccess(
    val account: CreditAccount,
    val status: CreditRedemptionStatus,
    val journal: CreditRedemptionJournal,
    val snapshot: CreditJournalSnapshot,
)
