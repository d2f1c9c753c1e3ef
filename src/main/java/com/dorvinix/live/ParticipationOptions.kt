/*
 * Participation settings default to off, with keyword "1", a 60-second window and a threshold of
 * 3.
 */
package com.dorvinix.live

data class ParticipationOptions(val enabled: Boolean = false, val keyword: String = "1", val windowSeconds: Int = 60, val threshold: Int = 3)
