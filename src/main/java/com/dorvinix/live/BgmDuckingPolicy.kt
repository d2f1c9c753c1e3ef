/*
 * Computes the background-music gain, which falls to a fifth of the base gain while any duck lease
 * is held. Each change of target starts a linear envelope from the value at that moment, and
 * value() interpolates along it over time. Clock readings pass through a monotonic clamp so time
 * never runs backward. reset() voids every outstanding lease by advancing the lease generation.
 */
package com.dorvinix.live

import java.util.UUID

internal class BgmDuckingPolicy(private val ownerId: String = UUID.randomUUID().toString()) {
    data class Envelope(
        val generation: Long,
        val startMs: Long,
        val durationMs: Long,
        val from: Double,
        val target: Double
    )

    private val leases = linkedSetOf<BgmDuckLease>()
    private var generation = 0L
    private var leaseGeneration = 0L
    private var lastMono = 0L
    var baseGain = .12
        private set
    var envelope = Envelope(0, 0, 0, baseGain, baseGain)
        private set

    /**
     * A reading earlier than the latest one seen is raised to it, so an envelope never steps back.
     */
    private fun monotonic(now: Long): Long {
        lastMono = maxOf(lastMono, now)
        return lastMono
    }

    fun value(now: Long): Double {
        val clock = monotonic(now)
        // A zero-length envelope jumps straight to its target, which also avoids dividing by zero.
        if (envelope.durationMs == 0L) return envelope.target
        return envelope.from + (envelope.target - envelope.from) *
            ((clock - envelope.startMs).toDouble() / envelope.durationMs)
                .coerceIn(0.0, 1.0)
    }

    /**
     * For example, a base gain of .12 gives .12 with no leases and .024 with one or more.
     */
    fun target() = baseGain * if (leases.isEmpty()) 1.0 else .2

    fun nativeStartGain(now: Long): Double {
        val clock = monotonic(now)
        // Start directly at the target gain, without a ramp.
        val gain = target()
        generation++
        envelope = Envelope(generation, clock, 0, gain, gain)
        return gain
    }

    fun acquire(cueId: String, playerInstanceId: String, now: Long) = BgmDuckLease(
        ownerId, leaseGeneration, cueId, UUID.randomUUID().toString(), playerInstanceId
    ).also {
        leases += it
        retarget(now)
    }

    fun release(lease: BgmDuckLease?, now: Long) {
        // An unknown or already released lease leaves the envelope untouched.
        if (lease != null && leases.remove(lease)) retarget(now)
    }

    /**
     * A lease is current only if this policy issued it since the last reset and it has not been
     * released.
     */
    fun current(lease: BgmDuckLease?) =
        lease != null && lease.ownerId == ownerId && lease.generation == leaseGeneration && lease in leases

    fun setBaseGain(value: Double, now: Long) {
        require(value.isFinite() && value in 0.0..0.4)
        baseGain = value
        retarget(now)
    }

    fun reset(now: Long) {
        leaseGeneration++
        leases.clear()
        retarget(now)
    }

    private fun retarget(now: Long) {
        val current = value(now)
        val desired = target()
        // An unchanged target keeps a running ramp's start and duration intact.
        if (envelope.target == desired) return
        generation++
        envelope = Envelope(
            generation, lastMono,
            when {
                // Muting is immediate, ducking down ramps over 80 ms and rising ramps over 450 ms,
                // each starting from the current value.
                desired == 0.0 -> 0
                desired < current -> 80
                else -> 450
            }, current, desired
        )
    }

    fun activeCount() = leases.size
}
