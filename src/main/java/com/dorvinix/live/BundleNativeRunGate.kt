/*
 * Tracks one active native playback run. Calling begin replaces the previous run, so older runs
 * can no longer play or complete.
 */
package com.dorvinix.live

import java.util.UUID

internal class BundleNativeRunGate {
    class Run(val ticket: BundlePlaybackTicket, val playerIdentity: String, val nonce: UUID = UUID.randomUUID())

    private var current: Run? = null

    fun begin(ticket: BundlePlaybackTicket, playerIdentity: String): Run {
        require(playerIdentity.isNotBlank())
        return Run(ticket, playerIdentity).also { current = it }
    }

    fun mayPlay(run: Run, now: BundlePlaybackContext, scene: BundleSnapshot): Boolean =
        current === run && run.ticket.accepts(now, scene)

    /**
     * Returns the ticket and clears the run only if the run is still current and the player
     * identity matches; otherwise it returns null.
     */
    fun nativeCompleted(run: Run, playerIdentity: String): BundlePlaybackTicket? =
        run.takeIf { current === it && it.playerIdentity == playerIdentity }?.ticket?.also { current = null }

    fun invalidate() { current = null }
}
