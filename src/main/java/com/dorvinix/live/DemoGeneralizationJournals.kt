/*
 * Finds and creates per-operation journals in one shared root directory. all() gathers the legacy
 * journal if it holds an original, plus each journal whose generation file carries an id, and
 * loads every one while requiring unique request ids. forNew refuses a duplicate request id, or
 * any new request once 100 journals exist. forOriginal returns the one journal whose stored
 * original equals the given one.
 */
package com.dorvinix.live

import java.io.File

class DemoGeneralizationJournals internal constructor(
    private val root: File,
    private val check: () -> Boolean
) {
    /**
     * Matches generation-<8-4-4-4-12 lowercase hex>.pending and captures the id, so confirmation
     * files and other names are ignored.
     */
    private val name = Regex("generation-([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})\\.pending")

    private fun journal(id: String?) = DemoGeneralizationJournal(root, check, operationId = id)

    fun forNew(original: DemoGeneralizationOriginal): DemoGeneralizationJournal {
        original.validate()
        val all = all()
        creditRequire(
            all.size < 100 && all.none { it.first.requestId == original.requestId },
            "generalization_demo_original_exists"
        )
        return journal(original.requestId)
    }

    fun all(): List<Pair<DemoGeneralizationOriginal, DemoGeneralizationJournal>> {
        creditRequire(check(), "generalization_demo_identity_changed")
        val legacy = journal(null)
        val result = mutableListOf<Pair<DemoGeneralizationOriginal, DemoGeneralizationJournal>>()
        legacy.load()?.let { result += it to legacy }
        // listFiles gives null when root cannot be listed, which counts as invalid storage.
        val files = root.listFiles() ?: throw CreditIssue("generalization_demo_storage_invalid")
        val ids = files.mapNotNull { name.matchEntire(it.name)?.groupValues?.get(1) }
            .sorted()
        creditRequire(ids.size <= 100, "generalization_demo_storage_invalid")
        ids.forEach { id ->
            val current = journal(id)
            // A listed id whose journal loads nothing makes the whole listing fail.
            result += (current.load() ?: throw CreditIssue("generalization_demo_storage_invalid")) to current
        }
        // The legacy journal and a named journal holding the same requestId also count as
        // duplicates; check runs again after all reads.
        creditRequire(
            result.map { it.first.requestId }.toSet().size == result.size && check(),
            "generalization_demo_storage_invalid"
        )
        return result
    }

    /**
     * Matching uses full equality, so an original that differs in any field is reported missing.
     */
    fun forOriginal(original: DemoGeneralizationOriginal): DemoGeneralizationJournal =
        all().singleOrNull { it.first == original }?.second
            ?: throw CreditIssue("generalization_demo_original_missing")
}
