package com.dorvinix.live

/**
 * Outcome of a control request; createdAt is kept as a string.
 */
internal data class SceneProtocolControlResult(
    val status: String,
    val createdAt: String,
)
