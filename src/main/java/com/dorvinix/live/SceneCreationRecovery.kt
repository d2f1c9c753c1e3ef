/*
 * A value that bundles a token and a record with the saved and clearing flags.
 */
package com.dorvinix.live

data class SceneCreationRecovery(
    val token: String,
    val record: SceneCreationRecord,
    val saved: Boolean,
    val clearing: Boolean,
)
