/*
 * Page of speech requests: a direction, latest by default, plus an optional anchor request.
 */
package com.dorvinix.live

data class SceneSpeechPageRequest(
    val direction: SceneSpeechDirection = SceneSpeechDirection.LATEST,
    val anchor: SceneSpeechOriginal? = null,
)
