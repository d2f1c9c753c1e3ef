/*
 * Holds the identity and output state of one playback connection, and rejects blank namespaces,
 * negative epochs or instance numbers, and session ids that fail BundleChecks.id.
 */
package com.dorvinix.live

data class BundlePlaybackContext(
    val namespace: String,
    val connectionEpoch: Long,
    val serviceInstance: Long,
    val intentEpoch: Long,
    val sessionId: String,
    val cloudOutput: Boolean,
    val suspended: Boolean,
) {
    init {
        require(namespace.isNotBlank() && connectionEpoch >= 0 &&
            serviceInstance >= 0 && intentEpoch >= 0 &&
            BundleChecks.id(sessionId))
    }
}
