package com.dorvinix.live

/**
 * CreditInstanceModels.validate rejects a record whose receipt names another instance.
 */
data class CreditInstanceReceipt(val tenantInstanceId: String, val value: CreditRedemptionReceipt)
