/*
 * Holds a request's ids, status and creation time; the request hash and session id may be null.
 */
package com.dorvinix.live

data class SceneProtocolReceipt(
    val requestId: String,
    val scopeId: String,
    val requestHash: String?,
    val status: String,
    val sessionId: String?,
    val createdAt: String,
)
