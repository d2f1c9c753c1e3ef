/*
 * Speech rate stored in hundredths, written as a plain decimal and compared against parsed JSON
 * numbers.
 */
package com.dorvinix.live

import java.math.BigDecimal

data class SceneSpeechRate(val hundredths: Int = 100) {
    fun json(): String {
        sceneRequire(75 <= hundredths && hundredths < 126, "scene_speech_rate_invalid")
        // Scale 2, then strip zeros: 120 becomes "1.2" and 100 becomes "1".
        return BigDecimal.valueOf(hundredths.toLong(), 2).stripTrailingZeros().toPlainString()
    }

    fun matches(value: Any?): Boolean =
        value is Number && when (value) {
            is Int, is Long, is Double -> value.toDouble().isFinite() && value.toDouble() == hundredths / 100.0
            else -> false
        }
}
