/*
 * An immutable UI feedback snapshot; its defaults are idle with empty text.
 */
package com.dorvinix.live

data class FeedbackState(
    val phase: FeedbackPhase = FeedbackPhase.IDLE,
    val title: String = "",
    val message: String = "",
    val retryLabel: String? = null,
)
