/*
 * Immutable value holding an enabled flag, start and end strings and a time zone name.
 */
package com.dorvinix.live

data class QuietSchedule(
	val enabled: Boolean,
	val start: String,
	val end: String,
	val timeZone: String,
)
