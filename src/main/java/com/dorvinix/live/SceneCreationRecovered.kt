/*
 * Pairs a record that may be null with queryOnly, which defaults to true.
 */
package com.dorvinix.live

data class SceneCreationRecovered(
    val record: SceneCreationRecord?,
    val queryOnly: Boolean = true,
)
