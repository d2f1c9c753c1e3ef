/*
 * Identifies the owner that purchase guide approvals are checked against.
 */
package com.dorvinix.live

data class PurchaseGuideOwner(
    val namespace: String,
    val instance: String,
    val epoch: Long
)
