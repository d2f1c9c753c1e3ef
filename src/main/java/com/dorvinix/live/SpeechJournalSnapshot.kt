/*
 * Pairs a list of speech originals with a pending flag.
 */
package com.dorvinix.live

data class SpeechJournalSnapshot(val records: List<SpeechOriginal>, val pending: Boolean)
