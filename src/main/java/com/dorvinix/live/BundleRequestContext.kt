/*
 * Holds the namespace and epoch counters that a request runs under, and rejects a blank namespace
 * or any negative counter.
 */
package com.dorvinix.live

data class BundleRequestContext(
    val namespace: String,
    val connectionEpoch: Long,
    val clientInstance: Long,
    val viewEpoch: Long
) {
    init {
        require(namespace.isNotBlank() && connectionEpoch >= 0 && clientInstance >= 0 && viewEpoch >= 0)
    }
}
