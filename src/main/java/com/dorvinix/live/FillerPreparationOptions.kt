/*
 * Filler settings whose defaults keep fillers off with no phrases.
 */
package com.dorvinix.live

data class FillerPreparationOptions(
    val enabled: Boolean = false,
    val phraseIds: List<String> = emptyList(),
    val everyBoundaries: Int = 5,
    val minIntervalSeconds: Int = 45,
)
