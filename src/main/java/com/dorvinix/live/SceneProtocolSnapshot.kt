/*
 * Pairs an optional record with a flag for foreign pending state.
 */
package com.dorvinix.live

data class SceneProtocolSnapshot(
    val record: SceneProtocolRecord?,
    val foreignPending: Boolean
)
