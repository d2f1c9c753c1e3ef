/*
 * Issues tickets stamping namespace, connection epoch and generation, and accepts a ticket only
 * while active and unchanged since capture; all methods synchronize on the instance.
 */
package com.dorvinix.live

internal class VoiceCloneContext(private val namespace: String) {
    private var connectionEpoch = 0L
    private var generation = 0L
    private var active = true

    @Synchronized
    fun capture(): VoiceCloneContextTicket {
        check(active)
        return VoiceCloneContextTicket(namespace, connectionEpoch, generation)
    }

    @Synchronized
    fun accepts(ticket: VoiceCloneContextTicket): Boolean =
        active && ticket == VoiceCloneContextTicket(namespace, connectionEpoch, generation)

    @Synchronized
    fun invalidate(connectionChanged: Boolean = false) {
        // Always bumped, so tickets captured before invalidate stay rejected after resume; e.g.
        // (ns,0,0) fails once generation is 1.
        generation += 1
        if (connectionChanged) {
            connectionEpoch += 1
        }
        active = false
    }

    @Synchronized
    fun resume() {
        active = true
    }

    @Synchronized
    fun epoch(): Long = connectionEpoch
}
