/*
 * Declares storage for encoded speech entries, covering counts, id and latest-cue lookups,
 * anchored paging, listing by binding and creation, writes and transactions.
 */
package com.dorvinix.live

interface SceneSpeechStore {
    fun <T> transaction(work: () -> T): T
    fun count(): Long
    fun get(id: String): ByteArray?
    fun latest(binding: String, creation: String, cue: String): ByteArray?
    fun page(binding: String, creation: String, anchor: String?, direction: SceneSpeechDirection, limit: Int): SceneSpeechStorePage
    fun list(binding: String, creation: String): List<ByteArray>
    fun insert(entry: SceneSpeechEntry, bytes: ByteArray)
    fun replace(entry: SceneSpeechEntry, bytes: ByteArray)
}
