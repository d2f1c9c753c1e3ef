/*
 * Value-equal record of connection and session epochs, namespace, revisions and status.
 */
package com.dorvinix.live

data class FillerPreparationHost(
    val connectionEpoch: Long,
    val namespace: String,
    val sessionEpoch: Long,
    val sessionId: String,
    val contentRevision: Long,
    val pacingRevision: Long,
    val status: String,
)
