/*
 * Holds per-request state around a SpeechRequestTicket: a lock, two ordered Closeable sets, an end
 * flag, a close count and volatile flags.
 */
package com.dorvinix.live

import java.io.Closeable

class ServiceToolsHttpTicket(
    internal val transport: SpeechRequestTicket
) {
    internal val lock = Any()
    internal val failed: MutableSet<Closeable> = linkedSetOf()
    internal val closed: MutableSet<Closeable> = linkedSetOf()
    internal var ended = false
    internal var closes = 0

    @Volatile
    internal var expired = false

    @Volatile
    var networkStarted = false
        internal set
}
