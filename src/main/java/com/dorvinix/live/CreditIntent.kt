/*
 * Pairs a redemption record with its account and an existing flag.
 */
package com.dorvinix.live

internal data class CreditIntent(
    val record: CreditRedemptionRecord,
    val account: CreditAccount,
    val existing: Boolean,
)
