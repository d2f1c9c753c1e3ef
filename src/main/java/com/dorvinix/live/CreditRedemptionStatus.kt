/*
 * Service flags; when built by status(), canRedeem holds only for configured, enabled owner
 * accounts.
 */
package com.dorvinix.live

data class CreditRedemptionStatus(val configured: Boolean, val enabled: Boolean, val canRedeem: Boolean)
