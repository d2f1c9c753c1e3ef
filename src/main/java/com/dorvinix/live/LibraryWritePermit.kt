/*
 * Holds an approved request body that can be released at most once, re-checking an identity
 * predicate around the copy and zeroing its own bytes on consume or close.
 */
package com.dorvinix.live

import java.io.Closeable

class LibraryWritePermit internal constructor(
    val original: LibraryWriteLocalRecord,
    private val bytes: ByteArray,
    private val check: () -> Boolean,
) : Closeable {
    private var consumed = false

    // Single use: hands out a copy of the approved body and wipes the original either way.
    @Synchronized
    fun consume(): ByteArray {
        creditRequire(!consumed, "library_write_permit_consumed"); consumed = true
        // The check runs before and after copying; if the second call fails, the copy is zeroed
        // before the error propagates.
        try { creditRequire(check(), "library_write_identity_changed"); val copy = bytes.copyOf(); try { creditRequire(check(), "library_write_identity_changed"); return copy } catch (error: Exception) { copy.fill(0); throw error } } finally { bytes.fill(0) }
    }
    /**
     * Closing first makes any later consume fail as already consumed.
     */
    @Synchronized override fun close() { consumed = true; bytes.fill(0) }
    override fun toString() = "LibraryWritePermit([redacted])"
}
