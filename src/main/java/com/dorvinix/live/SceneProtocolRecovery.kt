/*
 * Pairs a token with a record and a saved flag.
 */
package com.dorvinix.live

data class SceneProtocolRecovery(
    val token: String,
    val record: SceneProtocolRecord,
    val saved: Boolean,
)
