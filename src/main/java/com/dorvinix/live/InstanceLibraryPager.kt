/*
 * Builds up one library collection page by page for a session. Each call fetches with the stored
 * continuation and returns a copy of every item loaded so far. The state methods are synchronized.
 * Any failure in page, or a session that current() reports as ended, calls clear, which marks the
 * pager closed for good.
 */
package com.dorvinix.live

class InstanceLibraryPager(
    private val collection: String,
    private val account: CreditInstanceAccount,
    private val current: () -> Boolean,
    private val fetch: (String, String?) -> Map<String, Any?>,
) {
    private val items = mutableListOf<InstanceLibraryItem>()
    private var continuation: String? = null
    private var started = false
    private var closed = false
    init { creditRequire(collection in setOf("scripts","products"), "library_collection_invalid") }
    @Synchronized fun clear() { items.clear(); continuation = null; started = false; closed = true }
    @Synchronized fun page(): List<InstanceLibraryItem> {
        return try {
            creditRequire(!closed && current(), "library_session_expired")
            // After the first page, a null continuation means the end, so a further call fails.
            creditRequire(!started || continuation != null, "library_no_next_page")
            val requested = continuation
            val page = InstanceLibraryModels.page(fetch(collection, requested), account, collection)
            creditRequire(current(), "library_session_expired")
            // A cursor equal to the one just sent would repeat the same page.
            creditRequire(page.continuation == null || page.continuation != requested, "library_response_invalid")
            // Caps the total at 5000 items, so with 4990 loaded, a 20-item page fails.
            creditRequire(items.size + page.items.size <= 5000, "library_too_large")
            // A new page must not repeat items already loaded.
            val seen = items.map { it.id }.toHashSet()
            creditRequire(page.items.none { it.id in seen }, "library_response_invalid")
            items += page.items
            continuation = page.continuation
            started = true
            items.toList()
        } catch (error: Exception) { clear(); throw error }
    }
    @Synchronized fun hasMore(): Boolean {
        if (closed || !current()) { clear(); return false }
        return started && continuation != null
    }
}
