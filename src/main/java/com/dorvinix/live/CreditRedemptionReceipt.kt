/*
 * A confirmed redemption: card, event, and a positive amount in one unit.
 */
package com.dorvinix.live

data class CreditRedemptionReceipt(val requestId: String, val tenantId: String, val cardId: String, val unit: String, val amount: Long, val eventId: String)
