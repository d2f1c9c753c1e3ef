/*
 * Persisted state of one speech request. The defaults describe an entry not yet dispatched, with
 * no metadata or playback.
 */
package com.dorvinix.live

data class SceneSpeechEntry(
    val original: SceneSpeechOriginal,
    val dispatched: Boolean = false,
    val metadata: SceneSpeechMetadata? = null,
    val cancelled: Boolean = false,
    val playback: SceneSpeechPlayRecord? = null
)
