/*
 * Enumerates and creates generalization journals kept under one root directory. all() loads an
 * unnamed primary journal plus one journal per file named generation-<uuid>.pending, and forNew
 * and forOriginal both work from that listing. forNew accepts a new original only when the stored
 * collection still matches what the caller expects. forOriginal returns the journal whose original
 * equals the given one.
 */
package com.dorvinix.live

import java.io.File

class CustomerGeneralizationJournals(
    private val root: File,
    private val check: () -> Boolean,
    private val syncDirectory: (File) -> Unit = CustomerJournalDirectorySync::force
) {
    /**
     * Captures the lowercase UUID between the prefix and the suffix; because all() uses
     * matchEntire, any other file name in root is ignored.
     */
    private val name = Regex("generation-([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})\\.pending")

    /**
     * Every journal shares this root, check and syncDirectory; a null id addresses the primary
     * journal.
     */
    private fun journal(
        id: String?,
        verifiedArchived: Map<String, CustomerGeneralizationOriginal> = emptyMap(),
        expectedOriginals: Map<String, CustomerGeneralizationOriginal>? = null,
        expectedDecisions: Map<String, String?>? = null
    ) = CustomerGeneralizationJournal(
        root,
        check,
        operationId = id,
        syncDirectory = syncDirectory,
        verifiedArchived = verifiedArchived,
        expectedOriginals = expectedOriginals,
        expectedDecisions = expectedDecisions
    )

    fun forNew(
        original: CustomerGeneralizationOriginal,
        verifiedArchived: Map<String, CustomerGeneralizationOriginal> = emptyMap(),
        expectedOriginals: List<CustomerGeneralizationOriginal>? = null,
        expectedDecisions: Map<String, String?>? = null
    ): CustomerGeneralizationJournal {
        original.validate()
        // Copies the caller's map, so later changes to it don't reach the returned journal.
        val ordinary = verifiedArchived.toMap()
        val expected = expectedOriginals?.associateBy { it.requestId }
        val all = all()
        // When expectedOriginals is given, duplicate requestIds in it fail, and the stored
        // originals keyed by requestId must equal it exactly.
        creditRequire(
            expectedOriginals == null || (expected!!.size == expectedOriginals.size && all.associate { it.first.requestId to it.first } == expected),
            "generalization_archive_collection_changed"
        )
        // Each verified entry must be keyed by its own requestId and equal a stored original. At
        // most 1000 verified originals and fewer than 100 unverified stored originals are allowed;
        // for example, 100 stored with 1 verified leaves 99 and passes. The new requestId must not
        // already be stored.
        creditRequire(
            ordinary.size <= 1000 && ordinary.all { it.key == it.value.requestId && all.any { value -> value.first == it.value } } &&
                all.count { ordinary[it.first.requestId] != it.first } < 100 &&
                all.none { it.first.requestId == original.requestId },
            "generalization_demo_original_exists"
        )
        // Compares each stored original's decisionSnapshot with the caller's expected decisions,
        // keyed by requestId.
        creditRequire(
            expectedDecisions == null || all.associate { it.first.requestId to it.second.decisionSnapshot(it.first) } == expectedDecisions,
            "generalization_archive_collection_changed"
        )
        return journal(original.requestId, ordinary, expected, expectedDecisions?.toMap())
    }
    fun all(): List<Pair<CustomerGeneralizationOriginal, CustomerGeneralizationJournal>> {
        // check() runs here and again at the end, so a change during the scan fails the whole
        // listing.
        creditRequire(check(), "generalization_demo_identity_changed")
        val primary = journal(null)
        val records = mutableListOf<Pair<CustomerGeneralizationOriginal, CustomerGeneralizationJournal>>()
        // The primary journal may be absent (load returns null), but every named pending file must
        // load.
        primary.load()?.let { records += it to primary }
        val ids =
            root.listFiles()?.mapNotNull { name.matchEntire(it.name)?.groupValues?.get(1) }?.sorted()
                ?: throw CreditIssue("generalization_demo_storage_invalid")
        creditRequire(ids.size <= 1100, "generalization_demo_storage_invalid")
        ids.forEach { id ->
            val item = journal(id)
            records += (item.load() ?: throw CreditIssue("generalization_demo_storage_invalid")) to item
        }
        // The 1100 cap also counts the primary record, and requestIds must be unique across all
        // journals.
        creditRequire(
            records.size <= 1100 && records.map { it.first.requestId }.toSet().size == records.size && check(),
            "generalization_demo_storage_invalid"
        )
        return records
    }

    /**
     * Matches by full data-class equality, so an original that differs in any field counts as
     * missing.
     */
    fun forOriginal(original: CustomerGeneralizationOriginal) = all().singleOrNull { it.first == original }?.second
        ?: throw CreditIssue("generalization_demo_original_missing")
}
