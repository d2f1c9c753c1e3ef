package com.dorvinix.live

import java.util.UUID

/**
 * Tracks one verified account for a console session under a five-second window. begin hands out at
 * most one pending Read, and no more than one per second. accept pins the first owner/operator
 * account that has an authorization id and restarts the window from that read's start. A different
 * account, an invalid account, a failed read or an expired window closes the gate.
 */
class CreatorConsoleIdentityGate(private val clock: () -> Long) {
    data class Read(val id: UUID = UUID.randomUUID(), val started: Long)
    enum class State { WAITING, READY, CLOSED }

    /**
     * Anchors the window before the first verification.
     */
    private val opened = clock()
    private var closed = false
    private var identity: SceneProtocolAccount? = null
    private var verified: Long? = null
    private var pending: Read? = null
    private var lastAttempt: Long? = null

    fun state(): State {
        val now = clock()
        // Closes once five seconds pass since the last verified read, or if the clock runs backwards.
        val anchor = verified ?: opened
        if (now < anchor || now - anchor >= 5_000) close()
        return when {
            closed -> State.CLOSED
            identity == null -> State.WAITING
            else -> State.READY
        }
    }

    fun begin(): Read? {
        if (state() == State.CLOSED || pending != null) return null
        val now = clock()
        // For example, with a last attempt at 10_000, begin at 10_600 returns null and begin at
        // 11_000 proceeds.
        if (lastAttempt?.let { now - it < 1_000 } == true) return null
        return Read(started = now).also {
            pending = it
            lastAttempt = now
        }
    }

    fun accept(read: Read, value: SceneProtocolAccount): Boolean {
        if (pending != read || state() == State.CLOSED) return false
        val valid = value.role in setOf("owner", "operator") && value.authorizationId != null
        if (!valid || identity?.let { it != value } == true) {
            close()
            return false
        }
        pending = null
        identity = value
        // Because the read's start time is used, a read started at 2_000 and accepted at 6_500
        // leaves the gate closing at 7_000.
        verified = read.started
        return state() == State.READY
    }

    fun fail(read: Read) {
        if (pending == read) close()
    }

    fun matches(account: SceneProtocolAccount): Boolean = state() == State.READY && identity == account

    /**
     * Nothing sets closed back to false, so closing is final.
     */
    fun close() {
        closed = true
        identity = null
        pending = null
    }
}
