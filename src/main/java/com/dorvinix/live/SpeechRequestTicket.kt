/*
 * Ticket state that the gate reads and updates under its lock.
 */
package com.dorvinix.live

class SpeechRequestTicket(internal val owner: Any, internal val generation: Long) {
    internal var registered = false
    internal var finished = false
}
