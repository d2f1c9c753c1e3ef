/*
 * Tracks which task-space read is still wanted for the visible scene. begin hands out a Ticket
 * stamped with a new epoch and the current namespace and scene. foreground, clear and leave also
 * bump the epoch, so an older ticket stops being current and accept drops its result. settled
 * clears the busy marker for the ticket that holds it.
 */
package com.dorvinix.live

class TaskSpacesReadState {
    class Ticket internal constructor(
        internal val owner: Any,
        internal val epoch: Long,
        val namespace: String,
        val sceneId: String
    )

    private var epoch = 0L
    private var visible = false
    private var namespace = ""
    private var sceneId = ""
    private var active: Ticket? = null
    var result: TaskSpacesResult? = null
        private set

    @Synchronized fun foreground(namespace: String, sceneId: String) {
        epoch += 1L
        visible = true
        this.namespace = namespace
        this.sceneId = sceneId
        result = null
    }

    @Synchronized fun clear() { epoch += 1L; result = null }
    @Synchronized fun leave() { clear(); visible = false }
    @Synchronized fun busy(): Boolean = active != null

    @Synchronized fun begin(): Ticket {
        // Only one read may run at a time, and only while foregrounded; otherwise check throws
        // IllegalStateException.
        check(visible && active == null)
        result = null
        epoch += 1L
        return Ticket(this, epoch, namespace, sceneId).also { active = it }
    }

    // A ticket stays valid only while nothing has bumped the epoch or changed the scene.
    @Synchronized fun current(t: Ticket) = visible &&
        t.owner === this &&
        t.epoch == epoch &&
        t.namespace == namespace &&
        t.sceneId == sceneId

    @Synchronized fun requireCurrent(t: Ticket) =
        check(current(t)) { "本次读取意图已失效。" }

    @Synchronized fun accept(t: Ticket, value: TaskSpacesResult): Boolean {
        if (!current(t)) return false
        result = value
        return true
    }

    @Synchronized fun settled(t: Ticket) {
        if (active === t) active = null
    }
}
