/*
 * Follows a paged walk through a library's "products" collection and checks each page against the
 * cursor used to fetch it and against pages already seen. accept is the only way in. It works out
 * which page position the request must fill and compares the page's proof with the one already
 * held. It then fingerprints the items and either re-checks a revisited page against its stored
 * checkpoint or records a new page while enforcing limits on ids, cursor loops and cursor text.
 * The first page's proof stays held until close, and any failed accept closes the whole pager for
 * good.
 */
package com.dorvinix.live

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale

class ProductDraftPages : AutoCloseable {
    /**
     * history[i] holds page i+1: the cursor that fetched it (null for page 1) and its fingerprint.
     */
    private data class Checkpoint(val requested: String?, val digest: String)
    private var closed = false
    /**
     * Proof of the first accepted page; every later page's proof must match it through
     * requireSame.
     */
    private var heldProof: InstanceLibraryProofV2? = null
    var products: List<InstanceLibraryItem.Product> = listOf()
        private set
    var next: String? = null
        private set
    var pageNumber = 0
        private set
    /**
     * Hashes of every product id recorded from new pages, used to reject repeats across pages.
     */
    private val ids = linkedSetOf<String>()
    /**
     * Hashes of the non-null cursors used to fetch recorded pages, used to detect loops.
     */
    private val cursors = linkedSetOf<String>()
    private val history = mutableListOf<Checkpoint>()
    /**
     * Running length of the requested cursors kept in history, capped at MAX_CURSOR_CHARS.
     */
    private var cursorChars = 0
    val proof get() = heldProof ?: throw CreditIssue("library_proof_expired")
    val hasPrevious get() = !closed && pageNumber > 1
    /**
     * The previous page is fetched with the cursor that fetched it. For example, on page 3 this
     * returns history[1].requested, the cursor for page 2. It throws on page 1 or after close.
     */
    fun previousCursor(): String? = require(hasPrevious) { "已经是第一页。" }.let { history[pageNumber - 2].requested }

    /**
     * Covers the item count, each item's id, revision and name in order, and the continuation, so
     * a revisited page matches only if none of these changed; other item fields are not included.
     */
    private fun fingerprint(items: List<InstanceLibraryItem.Product>, next: String?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each value is length-prefixed; null is encoded as length -1.
        fun add(value: String?) {
            val bytes = value?.toByteArray(Charsets.UTF_8)
            digest.update(ByteBuffer.allocate(4).putInt(bytes?.size ?: -1).array())
            if (bytes != null) digest.update(bytes)
        }
        add(items.size.toString())
        items.forEach { item -> add(item.id); add(item.revision.toString()); add(item.name) }
        add(next)
        // Locale.ROOT keeps the hex digits independent of the device locale.
        return digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    /**
     * The requested argument is the cursor used to fetch the page; backward must be true, and
     * requested must equal previousCursor(), when stepping back one page.
     */
    fun accept(page: InstanceLibraryPageV2, requested: String?, backward: Boolean = false) {
        try {
            try {
                require(!closed) { "商品分页已关闭，请重新读取。" }
                // target is the zero-based history index this page fills. Going back from page 3
                // gives 1; going forward on page 2 gives 2.
                val target = if (backward) {
                    require(hasPrevious && requested == previousCursor()) { "商品分页已改变，请重新读取。" }
                    pageNumber - 2
                } else {
                    // The count of forward pages shares the MAX_ITEMS bound.
                    require(pageNumber < MAX_ITEMS) { "商品分页超过安全上限，请重新读取。" }
                    // From the empty state only a null cursor is accepted; afterwards the cursor
                    // must equal the current continuation, or the expression yields null and
                    // requireNotNull throws.
                    requireNotNull(if (pageNumber == 0) {
                        if (requested == null) pageNumber else null
                    } else if (requested != null && requested == next) pageNumber else null) {
                        "商品分页已改变，请重新读取。"
                    }
                }
                // A held proof must match the new page's proof; when nothing is held yet, the page
                // must belong to the "products" collection.
                this.heldProof?.also { InstanceLiveCheckPageProof.requireSame(it, page.proof) }
                    ?: require(page.proof.collection == "products") { "商品分页类型无效。" }
                val accepted = page.items.map {
                    // Rejects non-product items and revisions above 2^53−1, the largest integer a
                    // double holds exactly.
                    require(it is InstanceLibraryItem.Product && it.revision <= 9007199254740991L) { "商品资料版本无效。" }
                    it
                }
                val acceptedIds = accepted.map { LiveCheckPolicy.hash(it.id.toByteArray(Charsets.UTF_8)) }
                val digest = fingerprint(accepted, page.continuation)
                // A revisited page, reached either backward or forward again after stepping back,
                // must repeat its recorded cursor and fingerprint; no counters change.
                if (target < history.size) {
                    val old = history[target]
                    require(old.requested == requested && old.digest == digest) { "已浏览商品页发生变化，请重新读取。" }
                } else {
                    // A new page must extend history by exactly one, and stepping backward never
                    // records one.
                    require(!backward && target == history.size) { "商品分页已改变，请重新读取。" }
                    require(ids.size + acceptedIds.size <= MAX_ITEMS) { "商品浏览超过安全上限，请重新读取。" }
                    // Rejects ids repeated within this page or already seen on earlier pages.
                    require(acceptedIds.toSet().size == acceptedIds.size && acceptedIds.none(ids::contains)) { "商品分页重复，请重新读取。" }
                    val requestedHash = requested?.let { LiveCheckPolicy.hash(it.toByteArray(Charsets.UTF_8)) }
                    require(requestedHash == null || requestedHash !in cursors) { "商品分页循环，请重新读取。" }
                    val nextHash = page.continuation?.let { LiveCheckPolicy.hash(it.toByteArray(Charsets.UTF_8)) }
                    // For example, if page 2 is requested with c1 and its continuation is c1
                    // again, or is any earlier cursor, the page is rejected.
                    require(nextHash == null || (nextHash != requestedHash && nextHash !in cursors)) { "商品分页循环，请重新读取。" }
                    // Only the requested cursor is counted; a continuation is counted once it is
                    // requested for the next page.
                    val addedChars = (requested?.length ?: 0)
                    require(cursorChars + addedChars <= MAX_CURSOR_CHARS) { "商品分页记录超过安全上限，请重新读取。" }
                    // State changes only after every check above has passed.
                    ids += acceptedIds
                    requestedHash?.let(cursors::add)
                    history.add(Checkpoint(requested, digest))
                    cursorChars += addedChars
                }
                // Runs for both new and revisited pages.
                products = accepted
                next = page.continuation
                pageNumber = target + 1
                // The first page's proof is kept open; later pages' proofs are closed.
                if (heldProof == null) {
                    heldProof = page.proof
                    // Returning early skips the final close, so the first page's proof stays open
                    // as heldProof.
                    return
                }
            } catch (error: Exception) {
                // Any failed check resets the pager and closes the held proof before the error is
                // rethrown.
                close()
                throw error
            }
        } catch (error: Throwable) {
            // This catch also sees Errors, and closes the incoming page's proof whether or not it
            // was ever held.
            page.proof.close()
            throw error
        }
        // Proofs of later pages are closed once accepted, since only the first one is kept.
        page.proof.close()
    }

    /**
     * Closing is permanent: closed is never reset, so every later accept fails at its first check
     * and hasPrevious stays false.
     */
    override fun close() {
        closed = true
        heldProof?.close()
        heldProof = null
        products = listOf()
        next = null
        pageNumber = 0
        ids.clear(); cursors.clear(); history.clear(); cursorChars = 0
    }

    companion object {
        /**
         * Bounds the distinct product ids recorded across pages, and also the number of forward
         * pages.
         */
        const val MAX_ITEMS = 50_000
        private const val MAX_CURSOR_CHARS = 2_000_000
    }
}
