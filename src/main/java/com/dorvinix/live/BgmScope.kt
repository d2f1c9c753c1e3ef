/*
 * Session context whose change makes BgmPolicy clear its state.
 */
package com.dorvinix.live

data class BgmScope(
    val ownerId: String,
    val namespace: String,
    val connectionEpoch: Long,
    val sessionId: String,
    val contentRevision: Long,
)
