/*
 * Lets one file operation run at a time by handing out a single Ticket, and acquire fails while
 * any ticket is still held. I/O code calls check before each step, so a cancelled or replaced
 * ticket stops the work at its next step. If a stream fails to close, close keeps that stream as
 * pending, and finish will not release the owner while it stays pending. Only a successful
 * retryCleanup then clears both. The instance monitor guards all state, and shared is one
 * process-wide gate.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class BundleArchiveFileGate {
    class Ticket internal constructor(internal val id: UUID) {
        internal val cancelled = AtomicBoolean(false)
        fun cancel() = cancelled.set(true)
    }

    private var owner: Ticket? = null
    private var pending: Closeable? = null
    /**
     * Set while retryCleanup closes the pending stream outside the lock, so a concurrent second
     * retry fails instead of closing the same stream twice.
     */
    private var cleaning = false

    @Synchronized fun acquire(): Ticket {
        check(owner == null) { "原文件操作或关闭尚未结算，请稍后重试。" }
        return Ticket(UUID.randomUUID()).also { owner = it }
    }
    @Synchronized fun busy(): Boolean = owner != null
    @Synchronized fun cleanupPending(): Boolean = pending != null

    @Synchronized internal fun check(ticket: Ticket) {
        check(owner === ticket && !ticket.cancelled.get()) { "原文件操作已失效。" }
    }
    internal fun close(ticket: Ticket, stream: Closeable) {
        try {
            stream.close()
        } catch (error: Throwable) {
            synchronized(this) {
                check(owner === ticket)
                pending = stream
            }
            throw IllegalStateException("文件关闭尚未确认，请显式重试清理。", error)
        }
    }
    @Synchronized internal fun finish(ticket: Ticket) {
        if (owner === ticket && pending == null) owner = null
    }
    @Throws(IOException::class)
    fun retryCleanup() {
        val closing = synchronized(this) {
            val value = pending ?: return
            check(!cleaning) { "文件关闭仍在执行。" }
            cleaning = true
            val current = owner!!
            current to value
        }
        try {
            closing.second.close()
            synchronized(this) {
                if (owner === closing.first && pending === closing.second) {
                    pending = null
                    owner = null
                }
            }
        } finally {
            synchronized(this) { cleaning = false }
        }
    }
    companion object { val shared = BundleArchiveFileGate() }
}
