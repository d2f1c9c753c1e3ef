/*
 * Manages a directory of pending product-draft journals: one default journal plus one journal per
 * lowercase hex id of 8-4-4-4-12 form, each optionally paired with a decision file. all() checks
 * the directory layout and loads every journal into (original, journal) pairs. forNew and
 * forOriginal both build on that listing. `check` is evaluated before and after each scan, so any
 * call can fail with a CreditIssue if it turns false.
 */
package com.dorvinix.live

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/**
 * `root` is the journal directory, and `syncDirectory` is passed unchanged to every
 * ProductDraftJournal this class creates.
 */
internal class ProductDraftJournals(
    private val root: File,
    private val check: () -> Boolean,
    private val syncDirectory: (File) -> Unit = CustomerJournalDirectorySync::force
) {
    /**
     * Only lowercase hex ids are accepted, so a file named with uppercase hex fails the
     * allowed-name check in all().
     */
    private val name = Regex("""product-draft-([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})\.pending""")
    private val decisionName =
        Regex("""decision-([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})\.pending""")

    @Suppress("LongParameterList")
    private fun journal(
        id: String?,
        verifiedArchived: Map<String, ProductDraftOriginal> = emptyMap(),
        expectedOriginals: Map<String, ProductDraftOriginal>? = null,
        expectedDecisions: Map<String, String?>? = null
    ) = ProductDraftJournal(
        root, check, operationId = id, syncDirectory = syncDirectory,
        verifiedArchived = verifiedArchived, expectedOriginals = expectedOriginals,
        expectedDecisions = expectedDecisions
    )

    @Suppress("CyclomaticComplexMethod")
    fun forNew(
        original: ProductDraftOriginal,
        verifiedArchived: Map<String, ProductDraftOriginal> = emptyMap(),
        expectedOriginals: List<ProductDraftOriginal>? = null,
        expectedDecisions: Map<String, String?>? = null
    ): ProductDraftJournal {
        // The new original's requestId becomes the journal's operation id, so it is validated
        // before any storage is read.
        original.validate()
        val archived = verifiedArchived.toMap()
        // If two expected originals share a requestId, associateBy keeps only the last one. The
        // map then has fewer entries than the list, and the size check below rejects it.
        val expectedMap = expectedOriginals?.associateBy { it.requestId }
        val current = all()
        val collectionMatches = {
            expectedOriginals == null ||
                expectedMap!!.size == expectedOriginals.size &&
                current.associate { it.first.requestId to it.first } == expectedMap
        }
        creditRequire(
            collectionMatches(),
            "product_draft_collection_changed"
            )
        // Example: with 105 stored drafts of which 6 are in `archived`, 99 are unarchived and the
        // check passes; with 100 unarchived it fails. Every archived entry must also be keyed by
        // its own requestId and match a stored draft exactly.
        creditRequire(
            archived.size <= 1_000 &&
                    archived.all { (id, saved) ->
                        id == saved.requestId && current.any { it.first == saved }
                    } &&
                    current.count { archived[it.first.requestId] != it.first } < 100 &&
                    current.none { it.first.requestId == original.requestId },
            "product_draft_original_exists"
        )
        // Each stored draft's decision snapshot is compared by requestId, so an added, missing or
        // changed decision since the caller's snapshot fails with the same code as a changed
        // collection.
        val decisionsMatch = expectedDecisions == null ||
                current.associate {
                    it.first.requestId to it.second.decisionSnapshot(it.first)
                } ==
                expectedDecisions
        creditRequire(decisionsMatch, "product_draft_collection_changed")
        // Both maps are copied into the new journal, so later changes to the caller's maps do not
        // reach it.
        return journal(
            original.requestId, archived, expectedMap,
            expectedDecisions?.toMap()
        )
    }

    @Suppress("MaxLineLength", "NestedBlockDepth")
    fun all(): List<Pair<ProductDraftOriginal, ProductDraftJournal>> {
        creditRequire(
            check(),
            "product_draft_identity_changed"
        )
        val defaultJournal = journal(null)
        val result = mutableListOf<Pair<ProductDraftOriginal, ProductDraftJournal>>()
        // listFiles returns null when `root` is not a readable directory, and that case is
        // reported as invalid storage.
        val files = root.listFiles() ?: throw CreditIssue("product_draft_storage_invalid")
        creditRequire(files.size <= 2_203, "product_draft_storage_invalid")
        val names = files.map { it.name }.toSet()
        files.forEach { file ->
            // Exactly five lock/journal classes may exist.
            val allowed = file.name in setOf(
                ".product-draft.lock", "product-draft.pending", "decision.pending"
            ) ||
                    name.matches(file.name) || decisionName.matches(file.name)
            creditRequire(allowed, "product_draft_storage_invalid")
            // Directories, symbolic links and other non-regular files are rejected even when their
            // names are allowed.
            creditRequire(
                Files.isRegularFile(
                    file.toPath(),
                    LinkOption.NOFOLLOW_LINKS
                ) && !Files.isSymbolicLink(file.toPath()),
                "product_draft_storage_invalid"
            )
            // A per-id decision file is only allowed when its matching product-draft file is
            // present.
            decisionName.matchEntire(file.name)?.groupValues?.get(1)?.let {
                creditRequire(
                    "product-draft-$it.pending" in names,
                    "product_draft_storage_invalid"
                )
            }
        }
        // The default decision file likewise needs the default draft file.
        creditRequire(
            "decision.pending" !in names || "product-draft.pending" in names,
            "product_draft_storage_invalid"
        )
        // The default journal is optional and comes first in the result. Per-id journals follow in
        // sorted id order, and each of them must load or the scan fails.
        val defaultOriginal = defaultJournal.load()
        if (defaultOriginal != null) {
            defaultJournal.hasTerminalDecision(defaultOriginal)
            result += defaultOriginal to defaultJournal
        }
        val keys = files.mapNotNull { name.matchEntire(it.name)?.groupValues?.get(1) }
            .sorted()
        creditRequire(keys.size <= 1_100, "product_draft_storage_invalid")
        keys.forEach { id ->
            val journal = journal(id)
            val original = journal.load()
                ?: throw CreditIssue("product_draft_storage_invalid")
            journal.hasTerminalDecision(original)
            result += original to journal
        }
        // Duplicate requestIds across journals are rejected, and `check` is evaluated again so a
        // change during the scan is caught.
        creditRequire(
            result.size <= 1_100 &&
            result.map { it.first.requestId }.toSet().size == result.size && check(),
            "product_draft_storage_invalid"
        )
        return result
    }

    /**
     * Matching uses full equality, not just requestId; zero matches throws
     * product_draft_original_missing.
     */
    fun forOriginal(original: ProductDraftOriginal): ProductDraftJournal =
        all()
            .filter { it.first == original }
            .singleOrNull()
            ?.second
            ?: throw CreditIssue("product_draft_original_missing")
}
