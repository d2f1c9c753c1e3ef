/*
 * One stored audio track, with its file named by sha256.
 */
package com.dorvinix.live

data class BgmTrack(
    val id: String,
    val sha256: String,
    val displayName: String,
    val byteLength: Long,
    val durationMs: Long,
    val format: String,
) {
    /**
     * "mp3" keeps its extension, and every other format maps to "m4a".
     */
    val relativeFile: String get() = "audio/$sha256.${if (format == "mp3") "mp3" else "m4a"}"
}
