/*
 * Hands out focus leases to the "speech" and "bgm" owners. It calls request only when the first
 * lease of an empty set is taken, and calls abandon once the set empties through release or stop.
 */
package com.dorvinix.live

internal class PlaybackFocusPolicy(
    private val request: () -> Boolean,
    private val abandon: () -> Unit
) {
    data class Lease(val generation: Long, val serial: Long, val owner: String)

    private var generation = 0L
    private var serial = 0L
    private val leases = LinkedHashSet<Lease>()

    fun acquire(owner: String): Lease? {
        require(owner == "speech" || owner == "bgm")
        // Focus is only requested when no lease is held yet.
        if (leases.isEmpty() && !request()) return null
        // Serial is never reset, so each lease differs from every earlier one, even one with the
        // same owner and generation.
        serial += 1
        return Lease(generation, serial, owner).also(leases::add)
    }

    fun release(lease: Lease?) {
        if (lease?.let(leases::remove) == true && leases.isEmpty()) abandon()
    }

    fun isCurrent(lease: Lease?): Boolean =
        lease != null && lease.generation == generation && leases.contains(lease)

    fun stop() {
        // A new generation makes every previously issued lease stale.
        generation += 1
        val hadLeases = leases.isNotEmpty()
        leases.clear()
        if (hadLeases) abandon()
    }

    fun heldCount(): Int = leases.size
}
