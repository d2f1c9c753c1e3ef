/*
 * Tracks foreground state and hands out at most one active Ticket at a time. Each start, leave and
 * cancel bumps epoch, so earlier tickets stop being valid. current also requires the ticket to
 * still be the active one, and finish clears it.
 */
package com.dorvinix.live

internal class SceneProtocolLifecycle {
    class Ticket internal constructor(internal val owner: Any, internal val epoch: Long)

    private var foreground = false
    private var epoch = 0L
    private var active: Ticket? = null
    private val owner = Any()

    @Synchronized
    fun enter() {
        foreground = true
    }

    @Synchronized
    fun leave() {
        foreground = false
        // active is not cleared here; start stays busy until finish is called with that ticket.
        epoch += 1
    }

    @Synchronized
    fun cancel() {
        epoch += 1
    }

    @Synchronized
    fun start(): Ticket {
        // Example: after leave and enter, epoch has moved, so valid is false for the old ticket.
        // start still refuses until that ticket is finished.
        sceneRequire(foreground && active == null, "scene_protocol_busy")
        epoch += 1
        return Ticket(owner, epoch).also { active = it }
    }

    @Synchronized
    fun valid(t: Ticket) = foreground && t.owner === owner && t.epoch == epoch

    @Synchronized
    fun current(t: Ticket) = valid(t) && active === t

    @Synchronized
    fun finish(t: Ticket) {
        // A stale ticket leaves a newer active ticket in place.
        if (active === t) active = null
    }

    @Synchronized
    fun busy() = active != null
}
