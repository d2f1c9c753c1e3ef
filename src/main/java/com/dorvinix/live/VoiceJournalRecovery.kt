/*
 * An immutable, string-only description of one journal recovery entry, with data-class value
 * equality.
 */
package com.dorvinix.live

data class VoiceJournalRecovery(
    val token: String,
    val requestId: String,
    val kind: String,
    val state: String,
    val phase: String
)
