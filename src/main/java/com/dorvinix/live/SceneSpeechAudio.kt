/*
 * Carries a speech clip's sha256 text and its byteLength together.
 */
package com.dorvinix.live

data class SceneSpeechAudio(val sha256: String, val byteLength: Int)
