/*
 * Keeps a per-account journal in a key-value store holding at most one pending request original
 * and a bounded history of archived outcomes. `reserve` stores a new pending original, `archive`
 * moves it into history with its checked outcome, and `read`/`history` return the stored state.
 * Each public call runs under a monitor shared by all journals with the same legacy key, and every
 * load re-parses and re-validates the stored JSON. With a token binding, every record under the
 * legacy key must already appear in the bound record before reads and writes proceed, which
 * `migrateLegacy` arranges.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class RehearsalNextJournal(
    private val storage: NextStorage,
    endpoint: String,
    account: CreditInstanceAccount,
    private val tokenBinding: String? = null,
) {
    /**
     * Depends only on endpoint scope and credential id, so bound and unbound journals for one
     * account compute the same value.
     */
    private val legacyKey = ServiceToolsModels.sha(
        "rehearsal-next-1:${RehearsalSpeechJournal.scope(endpoint, account)}:${account.credentialId}".toByteArray(),
    )

    // A token binding derives its own storage key; without one the legacy key is used directly.
    private val key = tokenBinding?.let {
        // A binding that is not exactly 64 lowercase hex characters makes construction throw.
        require(Regex("[a-f0-9]{64}").matches(it))
        ServiceToolsModels.sha(
            SceneProtocolCanonical.encode(listOf("rehearsal-next-token-3", legacyKey, account.role, it))
                .toByteArray(),
        )
    } ?: legacyKey

    // Shared per legacy key so bound and unbound journals for the same account serialize together.
    private val lock = locks.computeIfAbsent(legacyKey) { Any() }

    companion object {
        /**
         * Process-wide, so separate instances for the same account lock the same object.
         */
        private val locks = ConcurrentHashMap<String, Any>()
    }

    private data class Document(val pending: NextOriginal?, val history: List<NextArchive>)

    /**
     * Accepts exactly two or three keys; a stored record without `routeId` reads back with route
     * "alpha", and a non-string value throws `next_record_invalid`.
     */
    private fun original(value: Any?): NextOriginal {
        val map = GeneralizationDemoModels.map(value)
        require(
            map.keys == setOf("requestId", "sessionId") ||
                map.keys == setOf("requestId", "sessionId", "routeId"),
        )
        return NextOriginal(
            checkNotNull(map["requestId"] as? String) { "next_record_invalid" },
            checkNotNull(map["sessionId"] as? String) { "next_record_invalid" },
            if ("routeId" in map) checkNotNull(map["routeId"] as? String) { "next_record_invalid" } else "alpha",
        ).also(NextOriginal::validate)
    }

    /**
     * Always emits `routeId`, so a record read in two-key form is written back with three keys.
     */
    private fun fields(value: NextOriginal) = linkedMapOf(
        "requestId" to value.requestId,
        "sessionId" to value.sessionId,
        "routeId" to value.routeId,
    )

    /**
     * Request and session ids must match the original. Status "ready" needs both `claimId` and
     * `cueId` to pass the id check; "empty" or "unavailable" with any id set throws.
     */
    private fun checkOutcome(original: NextOriginal, result: NextOutcome) {
        require(result.requestId == original.requestId && result.sessionId == original.sessionId)
        require(result.status in setOf("ready", "empty", "unavailable"))
        if (result.status == "ready") {
            RehearsalPreviewModels.id(checkNotNull(result.claimId) { "next_result_invalid" })
            RehearsalPreviewModels.id(checkNotNull(result.cueId) { "next_result_invalid" })
        } else {
            require(result.claimId == null && result.cueId == null)
        }
    }

    private fun document(which: String = key): Document {
        // A missing entry reads as an empty journal rather than failing.
        val raw = storage.get(which) ?: return Document(null, emptyList())
        val root = GeneralizationDemoModels.map(StrictReleaseJson.parse(raw.toByteArray(), 256 * 1024, 8192))
        // Records without a version are a bare pending original.
        if (!root.containsKey("version")) return Document(original(root), emptyList())
        // A versioned record must carry exactly these three keys, with version 2.
        require(
            root.keys == setOf("version", "pending", "history") &&
                root["version"] in listOf(2L, 2L),
        )
        val pending = root["pending"]?.let(::original)
        val entries = checkNotNull(root["history"] as? List<*>) { "next_record_invalid" }
        // Same 500 cap that `reserve` enforces before adding.
        require(entries.size <= 500)
        val archives = entries.map {
            val m = GeneralizationDemoModels.map(it)
            require(m.keys == setOf("original", "status", "claimId", "cueId", "acknowledgedAt"))
            val value = original(m["original"])
            val outcome = NextOutcome(
                value.requestId,
                value.sessionId,
                checkNotNull(m["status"] as? String) { "next_record_invalid" },
                m["claimId"]?.let { checkNotNull(it as? String) { "next_record_invalid" } },
                m["cueId"]?.let { checkNotNull(it as? String) { "next_record_invalid" } },
            )
            checkOutcome(value, outcome)
            val at = checkNotNull(m["acknowledgedAt"] as? Number) { "next_record_invalid" }.toLong()
            // Upper bound 2^53 keeps the timestamp within integers that JSON numbers hold exactly.
            require(at in 1 until 9007199254740992L)
            NextArchive(value, outcome, at)
        }
        // A request id may occur only once across history and pending together.
        val ids = archives.map { it.original.requestId } + listOfNotNull(pending?.requestId)
        require(ids.size == ids.toSet().size)
        return Document(pending, archives)
    }

    private fun write(document: Document) {
        val map = linkedMapOf(
            "version" to 2,
            "pending" to document.pending?.let(::fields),
            "history" to document.history.map {
                linkedMapOf(
                    "original" to fields(it.original),
                    "status" to it.outcome.status,
                    "claimId" to it.outcome.claimId,
                    "cueId" to it.outcome.cueId,
                    "acknowledgedAt" to it.acknowledgedAt,
                )
            },
        )
        // Replaces the whole record under the current key, never the legacy key; a failed put
        // throws `next_journal_unavailable`.
        require(storage.put(key, ServiceToolsJson.encode(map))) { "next_journal_unavailable" }
    }

    /**
     * Unbound journals skip this. Example: legacy pending "r1" passes only if "r1" is the current
     * pending id or is in current history.
     */
    private fun requireLegacyResolved(current: Document) {
        if (tokenBinding == null) return
        val legacy = document(legacyKey)
        val currentIds = current.history.map { it.original.requestId }.toSet() +
            listOfNotNull(current.pending?.requestId).toSet()
        require(
            listOfNotNull(legacy.pending?.requestId).all(currentIds::contains) &&
                legacy.history.all { it.original.requestId in currentIds },
        ) { "next_legacy_unresolved" }
    }

    fun read(): NextOriginal? = synchronized(lock) {
        document().also(::requireLegacyResolved).pending
    }

    fun history(): List<NextArchive> = synchronized(lock) {
        document().also(::requireLegacyResolved).history.toList()
    }

    fun hasLegacy(): Boolean = synchronized(lock) {
        // Always false for an unbound journal.
        tokenBinding != null && document(legacyKey).let { it.pending != null || it.history.isNotEmpty() }
    }

    fun migrateLegacy(
        confirmed: Boolean,
        commit: (() -> Unit) -> Unit,
        verify: (NextOriginal, NextOutcome?) -> Unit,
    ) = synchronized(lock) {
        // Only a bound, confirmed call may migrate, and a legacy record with nothing in it throws
        // `next_no_legacy`.
        require(tokenBinding != null && confirmed)
        val legacy = document(legacyKey)
        require(legacy.pending != null || legacy.history.isNotEmpty()) { "next_no_legacy" }
        val current = document()
        // A non-empty bound record must already equal the legacy one, in which case nothing is
        // written.
        if (current.pending != null || current.history.isNotEmpty()) {
            require(current == legacy) { "next_migration_conflict" }
        }
        // `verify` sees each legacy entry, pending with a null outcome, before anything is
        // written, so it can abort by throwing.
        legacy.pending?.let { verify(it, null) }
        legacy.history.forEach { verify(it.original, it.outcome) }
        // `commit` decides whether the write runs; the closure re-reads both records and refuses
        // if either changed since the checks above. The legacy record stays in place.
        if (current != legacy) commit {
            require(document(legacyKey) == legacy && document() == current)
            write(legacy)
        }
    }

    fun reserve(sessionId: String, routeId: String = "alpha"): NextOriginal = synchronized(lock) {
        RehearsalPreviewModels.id(sessionId)
        RehearsalPreviewModels.route(routeId)
        val current = document().also(::requireLegacyResolved)
        require(current.pending == null) { "next_original_pending" }
        // Checked before adding so archiving this original leaves history at 500 entries or fewer.
        require(current.history.size < 500) { "next_audit_full" }
        // A random UUID gives the request id; the uniqueness check on load rejects any repeat.
        val value = NextOriginal(UUID.randomUUID().toString(), sessionId, routeId)
        write(current.copy(pending = value))
        value
    }

    fun archive(original: NextOriginal, outcome: NextOutcome, acknowledgedAt: Long, confirmed: Boolean) =
        synchronized(lock) {
            require(confirmed)
            val current = document().also(::requireLegacyResolved)
            // Data-class equality, so session and route must match as well as the request id.
            require(current.pending == original) { "next_original_changed" }
            checkOutcome(original, outcome)
            require(acknowledgedAt in 1 until 9007199254740992L)
            // Clears pending and appends the archive in one write.
            write(Document(null, current.history + NextArchive(original, outcome, acknowledgedAt)))
        }
}
