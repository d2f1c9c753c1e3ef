/*
 * Pairs a SceneSpeechOriginal with a status string as one value.
 */
package com.dorvinix.live

data class SceneSpeechCancellation(val original: SceneSpeechOriginal, val status: String)
