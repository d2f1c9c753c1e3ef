/*
 * Holds the identifying fields of one import and passes every validity check, cancellation, source
 * registration and commit to the shared BgmImportGate, with itself as the key.
 */
package com.dorvinix.live

import java.io.Closeable

/**
 * As a data class, equality also compares the gate.
 */
data class BgmImportTicket internal constructor(
    val ownerId: String,
    val namespace: String,
    val connectionEpoch: Long,
    val importGeneration: Long,
    val operationId: String,
    val expectedManifestRevision: Long,
    private val gate: BgmImportGate,
) {
    fun isCurrent(): Boolean = gate.accepts(this)

    fun cancel(reason: String = "cancelled") {
        gate.cancel(this, reason)
    }

    fun check() = gate.check(this)
    internal fun register(source: Closeable) = gate.register(this, source)
    internal fun unregister(source: Closeable) = gate.unregister(this, source)
    internal fun <T> commit(block: () -> T): T = gate.commit(this, block)
}
