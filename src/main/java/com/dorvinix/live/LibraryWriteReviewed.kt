/*
 * Keeps a private copy of the approved body and its request metadata, and issues a single-use
 * LibraryWritePermit once the journal marks the record dispatched. Each method is synchronized,
 * and after close, which zeroes the copy, hashing and permit issue fail.
 */
package com.dorvinix.live

import java.io.Closeable

class LibraryWriteReviewed internal constructor(
    val binding: LibraryWriteBinding,
    val requestId: String,
    val requestHash: String,
    body: ByteArray,
    val collection: String,
    val action: String,
    internal val originalTicket: ConnectionIdentityBarrier.Ticket? = null,
    val targetId: String? = null,
    val expectedRevision: Long? = null,
) : Closeable {
    private val approved = body.copyOf()
    private var closed = false
    @Synchronized fun bodyHash(): String { creditRequire(!closed, "library_write_review_closed"); return ServiceToolsModels.sha(approved) }
    /**
     * Runs the block under this object's lock, so it never interleaves with hashing, permit issue
     * or close.
     */
    @Synchronized internal fun <T> locked(block: () -> T): T = block()
    @Synchronized internal fun issuePermit(journal: LibraryWriteJournal, original: LibraryWriteLocalRecord, check: () -> Boolean): LibraryWritePermit {
        creditRequire(!closed, "library_write_review_closed"); journal.markDispatched(original, this, check); creditRequire(check(), "library_write_identity_changed")
        // The permit gets its own copy and the record marked dispatched; a failed second check
        // wipes that copy before the error propagates.
        val copy = approved.copyOf(); try { creditRequire(check(), "library_write_identity_changed"); return LibraryWritePermit(original.copy(dispatched = true), copy, check) } catch (error: Exception) { copy.fill(0); throw error }
    }
    @Synchronized override fun close() { closed = true; approved.fill(0) }
    override fun toString() = "LibraryWriteReviewed([redacted])"
}
