/*
 * Describes one cleanup entry: name, byte size, modified text and optional key.
 */
package com.dorvinix.live

internal data class VoiceCloneCleanupStamp(
    val name: String,
    val bytes: Long,
    val modified: String,
    val key: String?
)
