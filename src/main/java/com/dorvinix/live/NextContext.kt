/*
 * Holds a session id, candidate flag and optional unresolved request.
 */
package com.dorvinix.live

data class NextContext(
    val sessionId: String,
    val hasCandidate: Boolean,
    val unresolvedRequestId: String?,
)
