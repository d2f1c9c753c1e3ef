/*
 * A value with field-based equality, which SceneCreationMemory compares and validates.
 */
package com.dorvinix.live

data class SceneCreationMemoryRecord(
    val namespace: String,
    val requestId: String,
    val sessionId: String,
)
