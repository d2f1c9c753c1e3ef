/*
 * Carries an account, a scope and a proof string, a configured flag, and the voices on offer.
 */
package com.dorvinix.live

data class VoiceAuditionSetup(
    val account: CreditInstanceAccount,
    val scope: String,
    val proof: String,
    val configured: Boolean,
    val voices: List<VoiceAuditionVoice>,
)
