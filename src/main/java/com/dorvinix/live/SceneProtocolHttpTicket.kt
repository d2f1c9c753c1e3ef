/*
 * Holds state for one request over a speech transport ticket. It keeps a lock object, sets of
 * failed and closed resources, an atomic body slot, a closing count, an ended flag and a volatile
 * expired flag.
 */
package com.dorvinix.live

import java.io.Closeable
import java.util.concurrent.atomic.AtomicReference

class SceneProtocolHttpTicket(internal val transport: SpeechRequestTicket) {
    internal val lock = Any()
    internal val failed: MutableSet<Closeable> = linkedSetOf()
    internal val closed: MutableSet<Closeable> = linkedSetOf()
    internal val body = AtomicReference<ByteArray>()
    internal var closing = 0
    internal var ended = false

    @Volatile
    internal var expired = false
}
