package com.dorvinix.live

/**
 * One credit unit's balance for a tenant, as the service tools credits page shows it.
 */
data class CreditBalance(
    val tenantId: String,
    val unit: String,
    val granted: Long,
    val committed: Long,
    val reserved: Long,
    val available: Long,
)
