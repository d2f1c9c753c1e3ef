/*
 * Checks whether a job view still belongs to the host's connection and namespace, and to its
 * session when one was recorded.
 */
package com.dorvinix.live

data class JobViewScope(
    val connectionEpoch: Long,
    val namespace: String,
    val sessionEpoch: Long?,
    val sessionId: String?,
) {
    fun matches(host: JobHostState): Boolean =
        connectionEpoch == host.connectionEpoch &&
            namespace == host.namespace &&
            sessionId?.let { it == host.sessionId && sessionEpoch == host.sessionEpoch } != false
}
