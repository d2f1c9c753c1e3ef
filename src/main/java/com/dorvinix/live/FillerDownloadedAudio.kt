/*
 * Pairs an audio file on disk with the cue it belongs to.
 */
package com.dorvinix.live

import java.io.File

internal data class FillerDownloadedAudio(
    val file: File,
    val cue: FillerCue
)
