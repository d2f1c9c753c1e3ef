/*
 * Keeps at most one pending TaskBindingOriginal per endpoint, tenant and credential in
 * SharedPreferences. begin stores a value only when nothing is pending, read parses and
 * revalidates what is stored, and clear removes the entry only if it still equals the caller's
 * value. All three run under a lock that every journal with the same key shares, so separately
 * built instances still serialize.
 */
package com.dorvinix.live

import android.content.SharedPreferences
import com.dorvinix.live.update.StrictReleaseJson
import java.util.concurrent.ConcurrentHashMap

class TaskBindingJournal(
    private val prefs: SharedPreferences,
    endpoint: String,
    account: CreditInstanceAccount
) {
    private val key = ServiceToolsModels.sha(
        "task-binding-1:${CreditInstanceModels.scope(LibraryWriteEndpoint.hash(endpoint),
            account.tenantId, account.tenantInstanceId)}:${account.credentialId}".toByteArray()
    )
    /**
     * The monitor comes from the companion map rather than from this instance, so journals over
     * the same key share it; entries are never removed from the map.
     */
    private val lock = locks.computeIfAbsent(key) { Any() }

    fun read(): TaskBindingOriginal? = synchronized(lock) {
        val value = prefs.getString(key, null) ?: return null
        // An extra, missing or mistyped field fails here rather than being ignored, and because
        // begin and clear both call read, a corrupt entry also blocks them.
        val map = GeneralizationDemoModels.map(StrictReleaseJson.parse(value.toByteArray(), 8192))
        creditRequire(
            map.keys == setOf("id", "kind", "position", "hash", "body"),
            "task_binding_original_invalid"
        )
        TaskBindingOriginal(
            map["id"] as? String ?: throw CreditIssue("task_binding_original_invalid"),
            map["kind"] as? String ?: throw CreditIssue("task_binding_original_invalid"),
            ServiceToolsModels.number(map["position"], 1, 12).toInt(),
            map["hash"] as? String ?: throw CreditIssue("task_binding_original_invalid"),
            map["body"] as? String ?: throw CreditIssue("task_binding_original_invalid")
        ).also(TaskBindingOriginal::validate)
    }

    fun begin(value: TaskBindingOriginal) {
        synchronized(lock) {
            value.validate()
            // Calling read inside the held lock works because JVM monitors are reentrant; any
            // entry not yet cleared makes a second begin fail.
            creditRequire(read() == null, "task_binding_original_pending")
            // commit() writes synchronously and returns false on failure, which becomes an error
            // so the caller never goes on as if the entry were stored.
            creditRequire(
                prefs.edit().putString(
                    key,
                    ServiceToolsJson.encode(linkedMapOf(
                        "id" to value.id,
                        "kind" to value.kind,
                        "position" to value.position,
                        "hash" to value.hash,
                        "body" to value.body
                    ))
                ).commit(),
                "task_binding_journal_unavailable"
            )
        }
    }

    fun clear(value: TaskBindingOriginal) {
        synchronized(lock) {
            // Data class equality compares all five fields, so another request's entry is left in
            // place.
            creditRequire(read() == value, "task_binding_original_changed")
            creditRequire(prefs.edit().remove(key).commit(), "task_binding_journal_unavailable")
        }
    }

    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
