/*
 * Identifies one preview grant; equality compares all three fields, the nonce included.
 */
package com.dorvinix.live

data class VoiceClonePreviewTicket(val namespace: String, val requestId: String, val nonce: String)
