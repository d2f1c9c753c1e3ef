/*
 * A single page of speech entries, with page requests for older and newer entries and selected and
 * current entries.
 */
package com.dorvinix.live

data class SceneSpeechHistory(
    val request: SceneSpeechPageRequest,
    val entries: kotlin.collections.List<SceneSpeechEntry>,
    val older: SceneSpeechPageRequest?,
    val newer: SceneSpeechPageRequest?,
    val selected: SceneSpeechEntry?,
    val current: SceneSpeechEntry?,
)
