package com.dorvinix.live

/**
 * The nullable unresolvedRequestId is kept separately from the hasCandidate flag.
 */
internal data class NextContext(
    val sessionId: String,
    val hasCandidate: Boolean,
    val unresolvedRequestId: String?,
)
