/*
 * Snapshot of a context's namespace, epoch and generation, compared by value.
 */
package com.dorvinix.live

internal data class VoiceCloneContextTicket(
    val namespace: String,
    val connectionEpoch: Long,
    val generation: Long
)
