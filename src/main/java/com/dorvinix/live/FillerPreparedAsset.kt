/*
 * Identifies one prepared filler clip by its phrase id and voice id.
 */
package com.dorvinix.live

internal data class FillerPreparedAsset(val phraseId: String, val voiceId: String)
