/*
 * Popup connection, mode, current plan, preview, attempts and in-flight flag.
 */
package com.dorvinix.live

data class PopupStatus(
    val connection: String,
    val mode: String,
    val plan: PopupPlan?,
    val preview: PopupPreview?,
    val attempts: List<PopupAttempt>,
    val inFlight: Boolean,
)
