/*
 * Bundles a credit identity, status and snapshot, and hands out the journal only to owner accounts
 * that were given one.
 */
package com.dorvinix.live

internal data class CreditV3Access(
    val identity: CreditV3Identity,
    val status: CreditRedemptionStatus,
    private val ownerStorage: CreditInstanceJournal?,
    val snapshot: CreditInstanceSnapshot,
) {
    val account: CreditInstanceAccount get() = identity.account

    val journal: CreditInstanceJournal
        get() {
            // Non-owners and a null journal fail here with credit_owner_required, before the !!
            // below can throw.
            creditRequire(account.role == "owner" && ownerStorage != null, "credit_owner_required")
            return ownerStorage!!
        }
}
