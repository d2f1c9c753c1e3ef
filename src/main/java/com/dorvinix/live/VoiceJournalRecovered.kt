/*
 * Pairs a journal request id with a possibly null clone record; queryOnly defaults to true.
 */
package com.dorvinix.live

data class VoiceJournalRecovered(
    val requestId: String,
    val record: VoiceCloneRecord?,
    val queryOnly: Boolean = true
)
