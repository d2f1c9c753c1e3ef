/*
 * Keeps a single current preview ticket. Granting a new ticket replaces the old one, so earlier
 * tickets stop being accepted. Cancelling a stale ticket leaves a newer grant in place.
 */
package com.dorvinix.live

import java.util.UUID

class VoiceClonePreviewGate {
    companion object { val shared = VoiceClonePreviewGate() }
    private var current: VoiceClonePreviewTicket? = null
    @Synchronized fun grant(namespace: String, requestId: String): VoiceClonePreviewTicket {
        // The random nonce keeps each grant unequal to earlier grants with the same ids.
        val ticket = VoiceClonePreviewTicket(namespace, requestId, UUID.randomUUID().toString()); current = ticket; return ticket
    }
    @Synchronized fun accepts(ticket: VoiceClonePreviewTicket) = current == ticket
    @Synchronized fun cancel(ticket: VoiceClonePreviewTicket) { if (current == ticket) current = null }
}
