/*
 * Holds one recovery row: its request id, request hash, status text and archived flag.
 */
package com.dorvinix.live

data class VoiceAuditionRecoveryRow(
    val requestId: String,
    val requestHash: String,
    val status: String,
    val archived: Boolean,
)
