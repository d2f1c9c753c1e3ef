/*
 * Keeps a bounded JSON list of pending popup originals under one storage key per endpoint, tenant
 * scope and credential. begin and clear read the whole list, check it and rewrite it under a lock
 * shared by every instance with that key in this process; reads reject more than 32 entries or
 * repeated request ids.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.util.concurrent.ConcurrentHashMap

class PopupPendingJournal(
    private val storage: PopupJournalStorage,
    endpoint: String,
    private val account: CreditInstanceAccount
) {
    private val key = ServiceToolsModels.sha("${CreditInstanceModels.scope(LibraryWriteEndpoint.hash(endpoint), account.tenantId, account.tenantInstanceId)}:${account.credentialId}".encodeToByteArray())

    // Journals sharing the same key share one lock object across instances.
    private val lock: Any = locks.computeIfAbsent(key) { Any() }

    fun read(): List<PopupOriginal> = synchronized(lock) {
        val raw = storage.get(key) ?: return emptyList()
        val bytes = raw.encodeToByteArray()
        // Text over 300000 bytes fails before any parsing.
        creditRequire(bytes.size <= 300_000, "popup_journal_invalid")
        val list = StrictReleaseJson.parse(bytes, 300_000, 4096)
        creditRequire(list is List<*> && list.size <= 32, "popup_journal_invalid")
        (list as List<*>).map { PopupOriginal.from(GeneralizationDemoModels.map(it)) }.also {
            // Repeated request ids fail the whole read instead of being merged.
            creditRequire(it.map { item -> item.requestId }.distinct().size == it.size, "popup_journal_invalid")
        }
    }

    private fun write(values: List<PopupOriginal>) {
        creditRequire(values.size <= 32, "popup_journal_full")
        // A false result from storage surfaces as popup_journal_unavailable.
        creditRequire(storage.put(key, ServiceToolsJson.encode(values.map { it.record() })), "popup_journal_unavailable")
    }

    fun begin(original: PopupOriginal) = synchronized(lock) {
        original.validate()
        // Calling read here re-enters the same monitor, which JVM locks allow.
        val values = read()
        // A new entry is accepted only into an empty journal, except a single "disable" entry that may join others.
        creditRequire(values.none { it.requestId == original.requestId }
            && (values.isEmpty() || (original.kind == "disable" && values.none { it.kind == "disable" })), "popup_original_pending")
        write(values + original)
    }

    fun clear(original: PopupOriginal) = synchronized(lock) {
        val values = read()
        // Exactly one stored entry must equal the caller's copy; a missing or altered entry fails.
        creditRequire(values.count { it == original } == 1, "popup_original_changed")
        write(values.filterNot { it == original })
    }

    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
