/*
 * Skip ticket tying an owner and namespace to one session, cue and epoch pair; only the active
 * flag and cancel hook change.
 */
package com.dorvinix.live

import java.util.concurrent.atomic.AtomicBoolean

class BundleUiSkip(
    val id: String,
    val owner: String,
    val namespace: String,
    val sessionId: String,
    val cueId: String,
    val bindingEpoch: String,
    val controlEpoch: Long,
) {
    @Volatile
    internal var cancelHook: (() -> Unit)? = null
    /**
     * Starts true; release or cancelOwner clears it, after which get and current reject the
     * ticket.
     */
    internal val active = AtomicBoolean(true)
}
