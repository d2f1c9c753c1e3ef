/*
 * Describes one filler phrase cue: its identifiers, revisions, spoken text and voice, plus the
 * audio asset's checksum, byte length, frame duration and path.
 */
package com.dorvinix.live

data class FillerCue(
    val sessionId: String,
    val id: String,
    val attemptId: String,
    val phraseId: String,
    val phraseVersion: Int,
    val afterCueId: String,
    val contentRevision: Long,
    val pacingRevision: Long,
    val text: String,
    val voiceId: String,
    val assetId: String,
    val speechProfileId: String,
    val sha256: String,
    val byteLength: Int,
    val frameDurationMs: Double,
    val path: String
)
