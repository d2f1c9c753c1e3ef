/*
 * Identity and epoch values that a ticket's scope must match exactly.
 */
package com.dorvinix.live

data class FillerPlaybackScope(
    val originIdentity: Any,
    val connectionEpoch: Long,
    val serviceIdentity: Long,
    val controlEpoch: Long,
    val contentGeneration: Long,
)
