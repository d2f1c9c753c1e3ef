/*
 * Keeps the state of browsing a script library page by page, so each accepted page can be checked
 * against those already seen. The first accept must request with no cursor, later forward calls
 * with next, and backward calls with previousCursor(). New pages are recorded as a checkpoint of
 * their cursor and fingerprint, while revisited pages must reproduce their checkpoint. Duplicate
 * ids, cursor loops and the item and cursor budgets are rejected. The first page's proof is held
 * until close, and any exception in accept closes the whole pager.
 */
package com.dorvinix.live

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale

internal class InstanceGeneralizationPages : AutoCloseable {
    private data class Checkpoint(
        val requested: String?,
        val digest: String
    )
    /**
     * Entry i describes page i + 1, so on page 3 the previous page's cursor is history[1].
     */
    private val history = mutableListOf<Checkpoint>()
    /**
     * Total length of the recorded request cursors, capped by MAX_CURSOR_CHARS.
     */
    private var cursorChars = 0
    private var closed = false
    var scripts: List<InstanceLibraryItem.Script> = emptyList()
        private set
    var next: String? = null
        private set
    var pageNumber: Int = 0
        private set
    /**
     * Hashes of the script ids from every newly recorded page; cursors holds hashes of those
     * pages' request cursors.
     */
    private val ids = mutableSetOf<String>()
    private val cursors = mutableSetOf<String>()
    private var heldProof: InstanceLibraryProofV2? = null

    val hasPrevious: Boolean
        get() = !closed && pageNumber > 1
    fun previousCursor(): String? {
        require(hasPrevious) { "已经是第一页。" }
        return history[pageNumber - 2].requested
    }

    /**
     * Throws library_proof_expired before the first page is accepted or after close.
     */
    val proof: InstanceLibraryProofV2
        get() = heldProof ?: throw CreditIssue("library_proof_expired")

    fun accept(
        page: InstanceLibraryPageV2,
        requested: String?,
        backward: Boolean = false
    ) {
        try {
            try {
                require(!closed) { "讲稿分页已关闭，请重新读取。" }
                // Target slot in history: on page 3, going back gives index 1 and pageNumber
                // becomes 2; going forward gives index 3.
                val index =
                    if (backward) {
                        require(
                            hasPrevious &&
                                requested == previousCursor()
                        ) { "讲稿分页已改变，请重新读取。" }
                        pageNumber - 2
                    } else {
                        require(pageNumber < MAX_ITEMS) {
                            "讲稿分页超过安全上限，请重新读取。"
                        }
                        // A first page must be fetched without a cursor; any later one only with
                        // the exact continuation of the current page.
                        require(
                            if (pageNumber == 0) requested == null
                            else requested != null && requested == next
                        ) { "讲稿分页已改变，请重新读取。" }
                        pageNumber
                    }
                // Every later page must carry a proof matching the held one; the first proof must
                // be for the scripts collection.
                heldProof?.let {
                    InstanceLiveCheckPageProof.requireSame(it, page.proof)
                } ?: require(page.proof.collection == "scripts") {
                    "讲稿分页类型无效。"
                }
                val continuationDigest = page.continuation
                    ?.let { LiveCheckPolicy.hash(it.toByteArray(Charsets.UTF_8)) }
                // Revisions must not exceed 2^53 − 1.
                require(
                    page.items.all {
                        it is InstanceLibraryItem.Script &&
                            it.revision <= 9_007_199_254_740_991L
                    }
                ) { "讲稿资料版本无效。" }
                val scripts = page.items.map { it as InstanceLibraryItem.Script }
                val identities = scripts.map {
                    LiveCheckPolicy.hash(it.id.toByteArray(Charsets.UTF_8))
                }
                // The fingerprint covers ids, revisions, titles, platforms, scenarios, product ids
                // and the continuation, but not script content.
                val digest = fingerprint(scripts, page.continuation)
                if (index < history.size) {
                    // Revisiting a page: it must match what was recorded before.
                    val checked = history[index]
                    require(
                        checked.requested == requested &&
                            checked.digest == digest
                    ) { "已浏览讲稿页发生变化，请重新读取。" }
                } else {
                    // New pages may only be appended at the end, and only when going forward.
                    require(index == history.size && !backward) {
                        "讲稿分页已改变，请重新读取。"
                    }
                    require(ids.size + identities.size <= MAX_ITEMS) {
                        "讲稿浏览超过安全上限，请重新读取。"
                    }
                    require(
                        identities.toSet().size ==
                            identities.size &&
                            identities.none(ids::contains)
                    ) { "讲稿分页重复，请重新读取。" }
                    val requestedDigest = requested
                        ?.let { LiveCheckPolicy.hash(it.toByteArray(Charsets.UTF_8)) }
                    // A request cursor already used for an earlier page means the chain loops.
                    require(
                        requestedDigest == null ||
                            requestedDigest !in cursors
                    ) { "讲稿分页循环，请重新读取。" }
                    // cursors holds only earlier request cursors, so the continuation is also
                    // compared with the current request.
                    require(
                        continuationDigest == null ||
                            (
                                continuationDigest != requestedDigest &&
                                    continuationDigest !in cursors
                            )
                    ) { "讲稿分页循环，请重新读取。" }
                    require(
                        cursorChars +
                            (requested?.length ?: 0) <=
                            MAX_CURSOR_CHARS
                    ) { "讲稿分页记录超过安全上限，请重新读取。" }
                    ids += identities
                    requestedDigest?.let(cursors::add)
                    history += Checkpoint(requested, digest)
                    cursorChars += requested?.length ?: 0
                }
                this.scripts = scripts
                next = page.continuation
                pageNumber = index + 1
                // The first page's proof is kept; later proofs are closed.
                if (heldProof == null) {
                    heldProof = page.proof
                    // Returning here skips the close at the end, so the first proof stays open as
                    // heldProof.
                    return
                }
            } catch (error: Exception) {
                close()
                throw error
            }
        } catch (error: Throwable) {
            page.proof.close()
            throw error
        }
        page.proof.close()
    }

    private fun fingerprint(
        scripts: List<InstanceLibraryItem.Script>,
        continuation: String?
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each field is length-prefixed; a null field is marked with length -1.
        fun field(value: String?) {
            val bytes = value?.toByteArray(Charsets.UTF_8)
            // ByteBuffer writes the length big-endian; the prefix keeps fields such as "ab","c"
            // and "a","bc" from hashing alike.
            digest.update(
                ByteBuffer.allocate(4).putInt(bytes?.size ?: -1).array()
            )
            bytes?.let(digest::update)
        }
        // Leading with the count separates a page's item list from its continuation.
        field(scripts.size.toString())
        scripts.forEach {
            field(it.id)
            field(it.revision.toString())
            field(it.title)
            field(it.platform)
            field(it.scenario)
            field(it.productId)
        }
        field(continuation)
        // Lowercase hex, 64 characters for a SHA-256 digest.
        return digest.digest().joinToString("") {
            "%02x".format(Locale.ROOT, it.toInt() and 0xff)
        }
    }

    /**
     * closed is never reset, so a closed pager rejects every later accept and a new instance is
     * needed.
     */
    override fun close() {
        closed = true
        heldProof?.close()
        heldProof = null
        scripts = emptyList()
        next = null
        pageNumber = 0
        ids.clear()
        cursors.clear()
        history.clear()
        cursorChars = 0
    }

    companion object {
        /**
         * Caps both the number of pages and the number of distinct script ids recorded.
         */
        const val MAX_ITEMS = 50_000
        private const val MAX_CURSOR_CHARS = 2_000_000
    }
}
