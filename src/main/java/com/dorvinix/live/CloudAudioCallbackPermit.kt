package com.dorvinix.live

/**
 * Lets a lease's focus and route callbacks through until the lease closes; any that arrive after
 * [close] are dropped.
 */
class CloudAudioCallbackPermit {
    private var closed = false

    @Synchronized
    fun deliver(block: () -> Unit) {
        if (closed) return
        block()
    }

    @Synchronized
    fun close() {
        closed = true
    }
}
