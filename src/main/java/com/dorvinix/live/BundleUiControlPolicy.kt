/*
 * Keeps a process-wide registry of skip tickets keyed by random UUIDs. issue stamps each ticket
 * with the scene's session, cue, binding epoch and control epoch, and canSkip allows a skip only
 * while a fresh snapshot still matches all of them. release and cancelOwner deactivate tickets and
 * drop them from the map; cancelOwner also runs hooks set through onCancel.
 */
package com.dorvinix.live

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BundleUiControlPolicy {
    private val tickets = ConcurrentHashMap<String, BundleUiSkip>()

    fun issue(owner: String, namespace: String, scene: BundleSnapshot): BundleUiSkip {
        scene.validate()
        require(scene.status in setOf("running", "paused") && scene.binding != null && scene.current != null)
        // At most 32 tickets may be registered; beyond that issue throws IllegalArgumentException.
        require(tickets.size < 32)
        return BundleUiSkip(
            UUID.randomUUID().toString(), owner, namespace, scene.sessionId, scene.current.id,
            scene.binding.bindingEpoch, scene.controlEpoch!!
        ).also { tickets[it.id] = it }
    }

    fun get(id: String?): BundleUiSkip? =
        id?.let(tickets::get)?.takeIf { it.active.get() }

    /**
     * Identity check: a ticket removed from the map is no longer current even if it is still
     * flagged active.
     */
    fun current(ticket: BundleUiSkip): Boolean = ticket.active.get() && tickets[ticket.id] === ticket

    fun onCancel(ticket: BundleUiSkip, hook: () -> Unit) {
        synchronized(ticket) { ticket.cancelHook = hook }
        // If the ticket was already cancelled, take and clear the hook under the lock and run it
        // here; cancelOwner takes it the same way, so those two paths never both run it.
        if (!current(ticket)) {
            val pending = synchronized(ticket) { ticket.cancelHook.also { ticket.cancelHook = null } }
            pending?.invoke()
        }
    }

    fun release(ticket: BundleUiSkip) {
        ticket.active.set(false)
        // Two-argument remove drops the entry only if it still maps to this same instance.
        tickets.remove(ticket.id, ticket)
        ticket.cancelHook = null
    }

    fun cancelOwner(owner: String) {
        tickets.values.filter { it.owner == owner }.forEach { ticket ->
            ticket.active.set(false)
            tickets.remove(ticket.id, ticket)
            val hook = synchronized(ticket) { ticket.cancelHook.also { ticket.cancelHook = null } }
            hook?.invoke()
        }
    }

    fun matches(ticket: BundleUiSkip, namespace: String, scene: BundleSnapshot): Boolean =
        current(ticket) &&
        ticket.namespace == namespace &&
        ticket.sessionId == scene.sessionId &&
        ticket.cueId == scene.current?.id &&
        ticket.bindingEpoch == scene.binding?.bindingEpoch &&
        ticket.controlEpoch == scene.controlEpoch

    fun canSkip(
        legacyCanSkip: Boolean,
        permit: BundleUiSkip?,
        namespace: String,
        scene: BundleSnapshot?,
    ): Boolean {
        // Without a scene, fall back to the legacy flag only when no permit is held.
        if (scene == null) return permit == null && legacyCanSkip
        // With a scene present, the legacy flag is ignored and a matching permit is required.
        return scene.status in setOf("running", "paused") && scene.current != null &&
            scene.binding != null && permit != null && matches(permit, namespace, scene)
    }
}
