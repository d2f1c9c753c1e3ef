/*
 * Carries version, build, sequence, notes and two timestamps as plain values.
 */
package com.dorvinix.live.update

data class VerifiedUpdateDisplay(
    val version: String,
    val build: Long,
    val sequence: Long,
    val notes: String,
    val expiresAt: Long,
    val checkedAt: Long,
)
