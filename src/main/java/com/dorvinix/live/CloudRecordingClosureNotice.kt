/*
 * Reports each change in closing state once, while armed, from busy and cleanup-pending flags; a
 * new action or reaching STOPPED disarms it until begin is called again.
 */
package com.dorvinix.live

internal class CloudRecordingClosureNotice {
    enum class State {
        CLOSING,
        CLEANUP_REQUIRED,
        STOPPED
    }

    private var previous: State? = null
    private var armed = false

    private fun state(busy: Boolean, cleanupPending: Boolean) = when {
        // A pending cleanup outranks busy.
        cleanupPending -> State.CLEANUP_REQUIRED
        busy -> State.CLOSING
        else -> State.STOPPED
    }

    fun begin(busy: Boolean, cleanupPending: Boolean): State {
        val current = state(busy, cleanupPending)
        previous = current
        // Arms only when the state is not already STOPPED.
        armed = current != State.STOPPED
        return current
    }

    fun invalidate() {
        armed = false
        previous = null
    }

    fun observe(busy: Boolean, cleanupPending: Boolean, newAction: Boolean): State? {
        if (newAction) { invalidate(); return null }
        if (!armed) return null
        val current = state(busy, cleanupPending)
        // A repeated state returns null, so each transition is reported once.
        if (current == previous) return null
        previous = current
        if (current == State.STOPPED) armed = false
        return current
    }
}
