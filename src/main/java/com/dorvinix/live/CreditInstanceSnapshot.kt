/*
 * Groups instance records with a needsFinalize flag and a local gate value.
 */
package com.dorvinix.live

internal data class CreditInstanceSnapshot(
    val records: List<CreditInstanceRecord>,
    val needsFinalize: Boolean,
    val gate: CreditInstanceLocalGate,
)
