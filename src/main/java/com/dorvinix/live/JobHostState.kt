package com.dorvinix.live

/** Snapshot of the connection and session epochs, namespace and session id. */
data class JobHostState(
    val connectionEpoch: Long,
    val namespace: String,
    val sessionEpoch: Long,
    val sessionId: String,
)
