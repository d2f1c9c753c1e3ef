/*
 * Chosen track ids with a base gain that defaults to 0.12.
 */
package com.dorvinix.live

data class BgmPreferences(val trackIds: List<String>, val baseGain: Double = 0.12)
