/*
 * Reply data that receive matches against the request and hash-checks.
 */
package com.dorvinix.live

data class LiveCheckReply(
    val id: String,
    val productId: String,
    val revision: Int,
    val question: String,
    val text: String,
    val expiresAt: Long,
    val textSha256: String,
    val reused: Boolean = false,
)
