package com.dorvinix.live

/**
 * Invokes the callback only when [captured] is the current ticket and still current.
 */
object CloudRecordingInterruption {
    fun deliver(
        captured: VoiceCloneImportTicket,
        current: VoiceCloneImportTicket?,
        callback: () -> Unit
    ) {
        // This is an identity comparison, so an equal but distinct ticket does not qualify.
        if (current !== captured || !captured.isCurrent()) return
        callback()
    }
}
