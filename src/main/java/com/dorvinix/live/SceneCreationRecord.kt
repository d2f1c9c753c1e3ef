/*
 * A request's creation state. known is true once sessionId is non-null, whatever audioJobId holds.
 */
package com.dorvinix.live

data class SceneCreationRecord(
    val requestId: String,
    val requestHash: String,
    val audioEnabled: Boolean,
    val audioJobId: String? = null,
    val sessionId: String? = null,
) {
    val known: Boolean
        get() = sessionId != null
}
