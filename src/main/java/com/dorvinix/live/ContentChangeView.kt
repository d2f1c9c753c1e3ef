/*
 * Display snapshot of a content change, which counts as blocked in every phase except RESOLVED,
 * IDLE included.
 */
package com.dorvinix.live

import org.json.JSONObject

internal data class ContentChangeView(
    val namespace: String,
    val sessionId: String,
    val phase: ContentChangeLifecycle.Phase,
    val message: String,
    val session: JSONObject?,
) {
    val blocked: Boolean get() = phase != ContentChangeLifecycle.Phase.RESOLVED
}
