/*
 * Checks a sequence of cursor-addressed product pages as the user moves forward and back, and
 * holds the current page's products. accept checks each page against shared state: the proof from
 * the first page, hashed product ids, hashed request cursors, and one checkpoint per page holding
 * its request cursor and content digest. New pages extend that history, and revisited pages must
 * reproduce their recorded digest exactly. Any Exception during accept closes the whole pager for
 * good, so the caller must start a new one from a null cursor.
 */
package com.dorvinix.live

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale

class InstanceLiveCheckPages : AutoCloseable {
    companion object {
        /**
         * Caps both the forward page count and the total number of distinct product ids recorded.
         */
        const val MAX_ITEMS = 50_000
        /**
         * Caps the summed UTF-16 length of the request cursors kept in history.
         */
        private const val MAX_CURSOR_CHARS = 2_000_000
    }

    private var closed = false
    var pageNumber = 0
        private set
    /**
     * Proof from the first accepted page; each later page's proof must match it and is then
     * closed.
     */
    private var heldProof: InstanceLibraryProofV2? = null
    private val ids = mutableSetOf<String>()
    /**
     * Hashes of the request cursors of recorded pages; a continuation found here means a cursor
     * loop.
     */
    private val cursors = mutableSetOf<String>()
    /**
     * Entry i records page i+1's request cursor and digest.
     */
    private val history = mutableListOf<Checkpoint>()
    private var cursorChars = 0

    var products: List<InstanceLibraryItem.Product> = emptyList()
        private set

    var next: String? = null
        private set

    val proof: InstanceLibraryProofV2
        get() = heldProof ?: throw CreditIssue("library_proof_expired")

    val hasPrevious: Boolean
        get() = !closed && pageNumber > 1

    fun previousCursor(): String? {
        require(hasPrevious) { "已经是第一页。" }
        // Example: on page 3 this returns history[1].requested, the cursor that fetched page 2.
        return history[pageNumber - 2].requested
    }

    fun accept(page: InstanceLibraryPageV2, requested: String?, backward: Boolean = false) {
        val previousProof = heldProof
        try {
            try {
                require(!closed) { "商品分页已关闭，请重新读取。" }
                // Backward targets the already recorded previous page; forward targets the next
                // page, which may already be recorded after earlier backward steps.
                val expectedIndex = if (backward) {
                    require(hasPrevious && requested == previousCursor()) { "商品分页已改变，请重新读取。" }
                    pageNumber - 2
                } else {
                    require(pageNumber < MAX_ITEMS) { "商品分页超过安全上限，请重新读取。" }
                    // The first page must be requested with no cursor, and later pages only with
                    // the continuation the current page returned.
                    require(if (pageNumber == 0) requested == null else requested != null && requested == next) { "商品分页已改变，请重新读取。" }
                    pageNumber
                }
                // Without a held proof this is the first page, so its proof must be for the
                // products collection.
                heldProof?.let { InstanceLiveCheckPageProof.requireSame(it, page.proof) } ?: require(page.proof.collection == "products") { "商品分页类型无效。" }
                val parsed = page.items.map { item ->
                    val product = item as? InstanceLibraryItem.Product ?: throw IllegalArgumentException("商品资料版本无效。")
                    require(product.revision <= Int.MAX_VALUE) { "商品资料版本无效。" }
                    product
                }
                val signatures = parsed.map { LiveCheckPolicy.hash(it.id.toByteArray()) }
                val digest = fingerprint(parsed, page.continuation)
                // A recorded page must return the same items and continuation as before.
                if (expectedIndex < history.size) {
                    val checkpoint = history[expectedIndex]
                    require(checkpoint.requested == requested && checkpoint.digest == digest) { "已浏览商品页发生变化，请重新读取。" }
                } else {
                    // Only the page directly after the last recorded one may be added.
                    require(!backward && expectedIndex == history.size) { "商品分页已改变，请重新读取。" }
                    require(ids.size + signatures.size <= MAX_ITEMS) { "商品浏览超过安全上限，请重新读取。" }
                    require(signatures.toSet().size == signatures.size && signatures.none(ids::contains)) { "商品分页重复，请重新读取。" }
                    val requestedHash = requested?.let { LiveCheckPolicy.hash(it.toByteArray()) }
                    // Rejects a reused request cursor, a continuation equal to its own request, or
                    // a continuation pointing back to any recorded cursor.
                    require((requestedHash == null || requestedHash !in cursors) && (page.continuation == null || (page.continuation != requested && LiveCheckPolicy.hash(page.continuation.toByteArray()) !in cursors))) { "商品分页循环，请重新读取。" }
                    require(cursorChars + (requested?.length ?: 0) <= MAX_CURSOR_CHARS) { "商品分页记录超过安全上限，请重新读取。" }
                    ids += signatures
                    requestedHash?.let(cursors::add)
                    history += Checkpoint(requested, digest)
                    cursorChars += requested?.length ?: 0
                }
                products = parsed
                next = page.continuation
                pageNumber = expectedIndex + 1
                // The first accepted page's proof is kept for the whole browse; later ones are released.
                if (previousProof == null) {
                    heldProof = page.proof
                    return
                }
            } catch (exception: Exception) {
                // An Exception closes the whole pager, including the held proof, so no partial
                // state survives.
                close()
                throw exception
            }
        } catch (throwable: Throwable) {
            // The incoming proof is closed on every failure, including Throwables that skip
            // close().
            page.proof.close()
            throw throwable
        }
        page.proof.close()
    }

    override fun close() {
        closed = true
        heldProof?.close()
        heldProof = null
        products = emptyList()
        next = null
        pageNumber = 0
        ids.clear()
        cursors.clear()
        history.clear()
        cursorChars = 0
    }

    private fun fingerprint(items: List<InstanceLibraryItem.Product>, continuation: String?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each field is length-prefixed; -1 marks a null value.
        fun field(value: String?) {
            val bytes = value?.toByteArray()
            // ByteBuffer is big-endian, so a null writes FF FF FF FF and a 3-byte UTF-8 id writes
            // 00 00 00 03 before its bytes.
            digest.update(ByteBuffer.allocate(4).putInt(bytes?.size ?: -1).array())
            bytes?.let(digest::update)
        }
        field(items.size.toString())
        items.forEach { item ->
            field(item.id)
            field(item.revision.toString())
            field(item.name)
        }
        field(continuation)
        // Gives 64 lowercase hex chars, and Locale.ROOT keeps the formatting independent of the
        // device locale.
        return digest.digest().joinToString("") { byte -> "%02x".format(Locale.ROOT, byte)
        }
    }

    private data class Checkpoint(val requested: String?, val digest: String)
}
