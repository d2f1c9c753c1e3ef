/*
 * Wraps one SpeechOriginal in a single-use permit: consume returns it once, only while the current
 * callback holds and the scope, account and preview candidate all match.
 */
package com.dorvinix.live

class SpeechSubmitPermit private constructor(
    private val scope: String,
    private val account: CreditInstanceAccount,
    private val record: SpeechOriginal,
    private val current: () -> Boolean
) {
    private var used = false

    @Synchronized
    fun consume(
        expectedScope: String,
        expectedAccount: CreditInstanceAccount,
        candidate: PreviewCandidate
    ): SpeechOriginal {
        require(
            !used &&
            current() &&
            scope == expectedScope &&
            account == expectedAccount &&
            record.matches(candidate)
        ) { "speech_permit_invalid" }
        // Set only after every check passes, so a rejected call leaves the permit usable.
        used = true
        return record
    }

    companion object {
        // Only the journal's own issuer token may mint permits.
        internal fun issued(
            issuer: Any,
            scope: String,
            account: CreditInstanceAccount,
            record: SpeechOriginal,
            current: () -> Boolean
        ): SpeechSubmitPermit {
            // Identity comparison: an equal but different object is refused.
            require(issuer === speechPermitIssuer)
            return SpeechSubmitPermit(scope, account, record, current)
        }
    }
}
