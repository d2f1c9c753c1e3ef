/*
 * A ticket names one import or recording run by namespace, connection epoch and generation, and
 * hands each check, cancel, resource registration, finish and commit to its gate along with
 * itself, so the gate can judge whether it is current.
 */
package com.dorvinix.live

import java.io.Closeable

class VoiceCloneImportTicket(
    internal val owner: Any,
    val namespace: String,
    val connectionEpoch: Long,
    internal val generation: Long,
    private val gate: VoiceCloneImportGate,
) {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    internal var cancelled = false

    fun check() {
        gate.check(this)
    }

    fun isCurrent(): Boolean = gate.isCurrent(this)

    fun cancel() {
        gate.cancel(this)
    }

    fun register(
        close: Closeable,
    ) {
        gate.register(this, close)
    }

    fun unregister(close: Closeable) {
        gate.unregister(this, close)
    }

    fun closeResource(close: Closeable) {
        gate.closeResource(this, close)
    }

    fun finish() {
        gate.finish(this)
    }

    internal fun onSettled(action: () -> Unit) {
        gate.onSettled(this, action)
    }

    internal fun <T> commit(block: () -> T): T = gate.commit(this, block)
}
