/*
 * Holds a page proof as a char array that close fills with zeros. withValue copies the array to a
 * String under the lock, runs the action outside the lock, and fails once the proof is closed.
 * take checks the collection and reads the proof through InstanceLibraryModels.cursor.
 */
package com.dorvinix.live

import java.io.Closeable

class InstanceLibraryProofV2 private constructor(
    val collection: String,
    private val value: CharArray,
) : Closeable {
    private var closed = false

    fun <T> withValue(action: (String) -> T): T {
        val text = synchronized(this) {
            creditRequire(!closed, "library_proof_expired")
            String(value)
        }
        return action(text)
    }

    @Synchronized override fun close() { closed = true; value.fill('\u0000') }
    override fun toString() = "InstanceLibraryProofV2([redacted])"

    companion object {
        fun take(collection: String, value: Any?): InstanceLibraryProofV2 {
            creditRequire(collection in setOf("scripts","products"), "library_collection_invalid")
            val proof = InstanceLibraryModels.cursor(value) ?: throw CreditIssue("library_proof_invalid")
            return InstanceLibraryProofV2(collection, proof.toCharArray())
        }
    }
}
