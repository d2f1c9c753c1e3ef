/*
 * Holds one cue's id, kind, status and text, plus optional voice, audio path, metadata, options
 * and segment index.
 */
package com.dorvinix.live

data class BundleCue(
    val id: String,
    val kind: String,
    val status: String,
    val text: String,
    val voiceId: String? = null,
    val audioPath: String? = null,
    val metadata: BundleMetadata? = null,
    val options: List<BundleOption>? = null,
    val segmentIndex: Int? = null,
    val hasOtherAudioSource: Boolean = false
)
