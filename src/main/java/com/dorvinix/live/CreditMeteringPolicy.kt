/*
 * A status is supported when automaticMetering is false, or when it is true with the
 * speech-character scope; baseFields removes meteringScope only in that speech case.
 */
package com.dorvinix.live

object CreditMeteringPolicy {
    private fun speechCards(status: Map<String, Any?>): Boolean =
        status["automaticMetering"] == true &&
            status["meteringScope"] == "live_check_speech_characters"

    fun baseFields(status: Map<String, Any?>): Map<String, Any?> =
        if (speechCards(status)) status - "meteringScope" else status

    fun supported(status: Map<String, Any?>): Boolean =
        status["automaticMetering"] == false || speechCards(status)
}
