/*
 * Immutable bundle of a record, its account, two epochs and an existing-record flag.
 */
package com.dorvinix.live

data class CreditInstanceIntent(val record: CreditInstanceRecord, val account: CreditInstanceAccount, val connectionEpoch: String, val intentEpoch: Long, val existing: Boolean)
