/*
 * Per-read state shared by the caller, timeout and cleanup threads; every field except expired is
 * read and changed under lock.
 */
package com.dorvinix.live.update

import com.dorvinix.live.SpeechRequestTicket
import java.io.Closeable

class UpdateHttpTicket internal constructor(internal val speech: SpeechRequestTicket) {
    @Volatile var expired = false
    val lock = Any()
    val failed: MutableSet<Closeable> = linkedSetOf()
    val closed: MutableSet<Closeable> = linkedSetOf()
    var closes = 0
    var ended = false
}
