/*
 * Outcome of the latest focus release; NOT_REQUESTED before any release.
 */
package com.dorvinix.live

enum class PlaybackFocusReleaseState { NOT_REQUESTED, ACCEPTED, NOT_ACCEPTED }
