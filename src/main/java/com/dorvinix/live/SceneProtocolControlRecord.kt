/*
 * Tracks one control request by id, action and expected token, with dispatch flag, optional result
 * and hashes.
 */
package com.dorvinix.live

data class SceneProtocolControlRecord(
    val requestId: String,
    val action: String,
    val expectedToken: String,
    val dispatchMarked: Boolean = false,
    val result: SceneProtocolControlResult? = null,
    val cueHash: String? = null,
    val audioHash: String? = null,
)
