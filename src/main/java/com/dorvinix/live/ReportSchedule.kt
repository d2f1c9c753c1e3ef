/*
 * Immutable value grouping a report mode, interval, time zone and template.
 */
package com.dorvinix.live

data class ReportSchedule(
    val mode: String,
    val intervalSeconds: Int,
    val timeZone: String,
    val template: String
)
