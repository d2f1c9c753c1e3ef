/*
 * Holds pacing settings, which default to off with a 400 ms base pause and 80 ms variation.
 */
package com.dorvinix.live

data class PacingOptions(val enabled: Boolean = false, val basePauseMs: Int = 400, val variationMs: Int = 80)
