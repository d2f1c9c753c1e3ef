package com.dorvinix.live

import java.io.Closeable

/**
 * Pages one collection of the instance library (contract 2) with the checks of
 * InstanceLibraryPager, and holds the proof of the last page read. The proof is revalidated with
 * the service before each use. clear() closes the proof and the attached registration and ends the
 * pager; the fetch runs outside the lock, so clear() never waits on the network.
 */
class InstanceLibraryPagerV2(
    private val collection: String,
    private val valid: () -> Boolean,
    private val request: (String, String?) -> InstanceLibraryPageV2,
    private val revalidate: (InstanceLibraryProofV2) -> Unit,
) {
    private val items = mutableListOf<InstanceLibraryItem>()
    private var continuation: String? = null
    private var proof: InstanceLibraryProofV2? = null
    private var registration: Closeable? = null
    private var started = false
    private var loading = false
    private var closed = false
    init { creditRequire(collection in setOf("scripts", "products"), "library_collection_invalid") }

    /**
     * An already cleared pager closes the registration at once and refuses it.
     */
    fun attach(registration: Closeable) {
        val refused = synchronized(this) {
            if (!closed) this.registration = registration
            closed
        }
        if (refused) {
            registration.close()
            throw CreditIssue("library_session_expired")
        }
    }

    fun clear() {
        val ended = synchronized(this) {
            items.clear(); continuation = null; started = false; closed = true
            proof?.close(); proof = null
            registration.also { registration = null }
        }
        ended?.close()
    }

    fun page(): List<InstanceLibraryItem> {
        val requested = synchronized(this) {
            creditRequire(!closed && valid(), "library_session_expired")
            creditRequire(!loading, "credit_transport_busy")
            // Only the first call may run with a null continuation; afterwards null means the end.
            creditRequire(!started || continuation != null, "library_no_next_page")
            loading = true
            continuation
        }
        val page = try {
            request(collection, requested)
        } catch (error: Exception) {
            synchronized(this) { loading = false }
            clear()
            throw error
        }
        try {
            synchronized(this) {
                loading = false
                creditRequire(!closed && valid(), "library_session_expired")
                creditRequire(page.continuation == null || page.continuation != requested, "library_response_invalid")
                creditRequire(items.size + page.items.size <= 5000, "library_too_large")
                val seen = items.map { it.id }.toHashSet()
                creditRequire(page.items.none { it.id in seen }, "library_response_invalid")
                items += page.items
                continuation = page.continuation
                started = true
                proof?.close()
                proof = page.proof
                return items.toList()
            }
        } catch (error: Exception) {
            page.proof.close()
            clear()
            throw error
        }
    }

    @Synchronized fun hasMore(): Boolean = !closed && valid() && started && continuation != null

    /**
     * Runs action with the last page's proof once the service has confirmed it is still valid.
     */
    fun <T> withProof(action: (InstanceLibraryProofV2) -> T): T {
        val held = synchronized(this) {
            creditRequire(!closed && valid(), "library_session_expired")
            proof ?: throw CreditIssue("library_proof_invalid")
        }
        revalidate(held)
        creditRequire(valid(), "library_session_expired")
        return action(held)
    }
}
