/*
 * Admits one music import at a time and lets it be cancelled. begin hands out a ticket stamped
 * with the gate's owner, bound namespace, connection epoch and generation. accepts, check and
 * commit reject that ticket once any of these moves on or a cancellation reason is set. A
 * registered input stream is closed on a background daemon thread when the import is cancelled,
 * and finish frees the slot.
 */
package com.dorvinix.live

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.Executors

internal class BgmImportGate {
    companion object {
        /**
         * Streams are closed on this shared thread, so a slow close never runs while the gate's
         * lock is held.
         */
        private val cleanup = Executors
            .newSingleThreadExecutor { Thread(it, "kirin-bgm-import-close").apply { isDaemon = true } }
    }

    private val owner = UUID.randomUUID().toString()
    private var epoch = 0L
    private var namespace = ""
    private var generation = 0L
    private var active: BgmImportTicket? = null
    private var input: Closeable? = null
    private var cancellation: String? = null

    @Synchronized
    fun bind(value: String) {
        BgmLibrary.validateNamespace(value)
        namespace = value
        // Rebinding makes every earlier ticket mismatch, and it records identity_changed as the
        // reason a running import fails.
        epoch += 1
        generation += 1
        cancelLocked("identity_changed")
    }

    @Synchronized
    fun begin(expectedManifestRevision: Long): BgmImportTicket {
        // A cancelled ticket still occupies the slot until finish is called with it.
        if (active != null) throw BgmException("import_busy")
        if (namespace.isBlank()) throw BgmException("identity_changed")
        require(expectedManifestRevision in 1 until 9_007_199_254_740_992L)
        generation += 1
        return BgmImportTicket(
            owner,
            namespace,
            epoch,
            generation,
            UUID.randomUUID().toString(),
            expectedManifestRevision,
            this
        ).also {
            active = it
            cancellation = null
        }
    }

    @Synchronized
    fun accepts(ticket: BgmImportTicket) = active === ticket && cancellation == null &&
        ticket.ownerId == owner && ticket.namespace == namespace &&
        ticket.connectionEpoch == epoch && ticket.importGeneration == generation

    @Synchronized
    internal fun check(ticket: BgmImportTicket) {
        // The stored reason becomes the error code, and without one the error is reported as
        // cancelled.
        if (!accepts(ticket)) throw BgmException(cancellation ?: "cancelled")
    }

    @Synchronized
    internal fun register(ticket: BgmImportTicket, source: Closeable) {
        if (!accepts(ticket)) {
            // A stream offered with a rejected ticket is still closed before the error is thrown.
            cleanup.execute { runCatching { source.close() } }
            throw BgmException(cancellation ?: "cancelled")
        }
        // Only one stream may be registered per import, and a second one throws
        // IllegalStateException.
        check(input == null)
        input = source
    }

    @Synchronized
    internal fun unregister(ticket: BgmImportTicket, source: Closeable) {
        // A stale caller cannot clear a newer import's stream.
        if (active === ticket && input === source) input = null
    }

    @Synchronized
    internal fun <T> commit(ticket: BgmImportTicket, block: () -> T): T {
        // block runs under the gate lock, so no cancel, bind or finish can slip in between the
        // check and the commit.
        check(ticket)
        return block()
    }

    @Synchronized
    fun cancel(ticket: BgmImportTicket? = active, reason: String = "cancelled") {
        // Raising the generation makes the cancelled ticket fail every later check.
        if (ticket == null || active !== ticket) return
        generation += 1
        cancelLocked(reason)
    }

    private fun cancelLocked(reason: String) {
        if (active == null) return
        cancellation = reason
        input?.also {
            // The stream is detached before its close is queued, so a later cancel or unregister
            // finds no stream.
            input = null
            cleanup.execute { runCatching { it.close() } }
        }
    }

    @Synchronized
    fun finish(ticket: BgmImportTicket) {
        // A late finish from an older ticket cannot free a newer import's slot.
        if (active === ticket) {
            active = null
            input = null
            cancellation = null
        }
    }

    @Synchronized
    fun busy() = active != null
}
