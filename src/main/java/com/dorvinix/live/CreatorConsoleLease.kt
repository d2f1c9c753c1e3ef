/*
 * Holds at most one console lease token at a time. offer issues a random token once the caller's
 * check passes, attach binds it once, and release clears it only when given the matching token. A
 * stale offer that was never attached is cleared by the next offer.
 */
package com.dorvinix.live

import java.util.UUID

class CreatorConsoleLease(private val clock: () -> Long = System::currentTimeMillis) {
    private var token: String? = null
    private var current: () -> Boolean = { false }
    private var issued = 0L
    private var attached = false
    private var revoked = false

    val idle: Boolean get() = token == null

    fun offer(currentCheck: () -> Boolean): String {
        val old = token
        // An unattached token is treated as stale when revoked, when it is 60 seconds old or more,
        // or when the clock reads earlier than its issue time; an attached token is never cleared
        // here, so offer then fails.
        if (old != null && !attached && (revoked || clock() < issued || clock() - issued >= 60_000L)) release(old)
        check(idle) { "上一工作台仍在关闭，请稍后再试。" }
        check(currentCheck()) { "客户连接已改变。" }
        return UUID.randomUUID().toString().also {
            token = it
            issued = clock()
            current = currentCheck
            attached = false
            revoked = false
        }
    }

    fun valid(id: String): Boolean {
        if (id != token || revoked) return false
        // Revocation is sticky until release: it happens when the caller's check fails, or when an
        // unattached token is 60 seconds old or the clock went backwards.
        if (!current() || !attached && (clock() < issued || clock() - issued >= 60_000L)) revoke()
        return !revoked
    }

    fun attach(id: String): Boolean {
        if (attached || !valid(id)) return false
        attached = true
        return true
    }

    fun revoke() {
        revoked = true
    }

    fun release(id: String) {
        if (id != token) return
        token = null
        current = { false }
        attached = false
        revoked = false
    }
}
