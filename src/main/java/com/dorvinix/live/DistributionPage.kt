/*
 * Parsed earnings totals in minor units, one page of entries, and the cursor for the next page.
 */
package com.dorvinix.live

internal data class DistributionPage(
    val customer: String,
    val distributorId: String,
    val commissionMinor: Long,
    val earnedMinor: Long,
    val reversedMinor: Long,
    val settledMinor: Long,
    val outstandingMinor: Long,
    val items: List<DistributionEntry>,
    val next: String?,
)
