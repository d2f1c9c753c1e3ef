package com.dorvinix.live

import java.io.Closeable

internal class CreditV3Prepared(
    val record: CreditInstanceRecord,
    val account: CreditInstanceAccount,
    hash: String
) : Closeable {
    /**
     * Kept as chars so close can zero them; the String passed to withHash is a copy that close
     * cannot clear.
     */
    private val hash = hash.toCharArray()
    private var closed = false

    // Only the read of the hash is locked; the action runs outside the lock.
    fun <T> withHash(action: (String) -> T): T {
        val value = synchronized(this) {
            creditRequire(!closed, "credit_approval_expired")
            String(hash)
        }
        return action(value)
    }

    @Synchronized
    override fun close() {
        closed = true
        hash.fill('\u0000')
    }

    override fun toString(): String = "CreditV3Prepared([redacted])"
}
