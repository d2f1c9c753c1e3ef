/*
 * Immutable value pairing a voice id with a rate.
 */
package com.dorvinix.live

data class BundleVoice(val voiceId: String, val rate: Double)
