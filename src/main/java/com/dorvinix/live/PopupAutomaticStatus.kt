/*
 * Holds one automatic schedule status produced by PopupAutomaticModels.status.
 */
package com.dorvinix.live

data class PopupAutomaticStatus(
    val state: String,
    val planId: String?,
    val nextAt: Long?,
    val reason: String?,
    val replayed: Boolean?,
)
