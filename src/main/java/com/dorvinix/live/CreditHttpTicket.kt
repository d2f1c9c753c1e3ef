package com.dorvinix.live

import java.io.Closeable
import java.util.concurrent.atomic.AtomicReference

/**
 * One request's hold on the credit transport: the resources it closed or failed to close, the
 * count of closes still queued, and the request body, which cancel and deadline wipe off-thread.
 */
class CreditHttpTicket(
    internal val transport: SpeechRequestTicket
) {
    internal val lock = Any()
    internal val failed: MutableSet<Closeable> = linkedSetOf()
    internal val closed: MutableSet<Closeable> = linkedSetOf()
    internal var ended = false
    internal var closing = 0
    internal val body = AtomicReference<ByteArray?>()

    @Volatile
    internal var expired = false
}
