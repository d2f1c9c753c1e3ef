/*
 * Pairs a speech request ticket with mutable per-ticket state that only code in this module can
 * change.
 */
package com.dorvinix.live

import java.io.Closeable

class BundleHttpTicket internal constructor(
    internal val transport: SpeechRequestTicket
) {
    internal val lock = Any()
    internal val failed = mutableSetOf<Closeable>()
    internal var ended = false
    internal var closes = 0
    /**
     * Volatile makes each write visible to other threads without locking; outside the module it is
     * read-only.
     */
    @Volatile
    var networkStarted = false
        internal set
    @Volatile
    internal var expired = false
}
