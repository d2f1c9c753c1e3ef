/*
 * Holds an original playback ticket and its request context; a retry goes ahead only if the
 * context is unchanged and the ticket allows it.
 */
package com.dorvinix.live

internal data class BundleAckAttempt internal constructor(
    val original: BundlePlaybackTicket,
    val requestContext: BundlePlaybackContext
) {
    fun acceptsBeforeIo(now: BundlePlaybackContext, scene: BundleSnapshot): Boolean =
        requestContext == now && original.mayRetryOriginalAck(now, scene)

    fun body(): BundleCompletionBody = original.originalAck()
}
