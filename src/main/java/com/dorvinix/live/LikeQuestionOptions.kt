/*
 * Holds like-question settings: off by default, 120-second interval, six per hour.
 */
package com.dorvinix.live

internal data class LikeQuestionOptions(
    val enabled: Boolean = false,
    val minIntervalSeconds: Int = 120,
    val maxPerHour: Int = 6,
)
