package com.dorvinix.live

/**
 * NOT_REQUESTED stays until the first request result is recorded.
 */
internal enum class PlaybackFocusRequestState { NOT_REQUESTED, GRANTED, DENIED, DELAYED, UNKNOWN }
