/*
 * Outcome of the latest focus request, stored by PlaybackFocusDiagnostics.requestReturned.
 */
package com.dorvinix.live

enum class PlaybackFocusRequestState { NOT_REQUESTED, GRANTED, DENIED, DELAYED, UNKNOWN }
