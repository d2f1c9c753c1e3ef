/*
 * Wraps a SpeechRequestTicket, exposed only within the module as transport.
 */
package com.dorvinix.live

internal class FillerRequestTicket internal constructor(
    internal val transport: SpeechRequestTicket
)
