/*
 * Pairs a control outcome's status with its creation time, both kept as text.
 */
package com.dorvinix.live

data class SceneProtocolControlResult(
    val status: String,
    val createdAt: String,
)
