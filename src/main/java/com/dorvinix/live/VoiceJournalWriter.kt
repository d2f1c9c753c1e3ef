/*
 * A closeable byte sink for the journal; only write declares IOException for Java callers.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.IOException

interface VoiceJournalWriter : Closeable {
    @Throws(IOException::class)
    fun write(bytes: ByteArray)
    fun sync()
}
