/*
 * Holds a scope id, its receipt count and an availability flag.
 */
package com.dorvinix.live

data class SceneProtocolStatus(
    val scopeId: String,
    val receiptCount: Int,
    val available: Boolean
)
