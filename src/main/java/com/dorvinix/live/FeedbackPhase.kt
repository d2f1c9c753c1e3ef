/*
 * Feedback lifecycle phases: idle, loading, empty, error and success.
 */
package com.dorvinix.live

enum class FeedbackPhase { IDLE, LOADING, EMPTY, ERROR, SUCCESS }
