/*
 * One earnings event: sale, refund or settlement, in minor units.
 */
package com.dorvinix.live

internal data class DistributionEntry(
    val eventId: String,
    val kind: String,
    val amountMinor: Long,
    val createdAt: Long,
)
