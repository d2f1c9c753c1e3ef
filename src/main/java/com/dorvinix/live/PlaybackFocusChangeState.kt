/*
 * Six focus-change outcomes, including NONE and UNKNOWN, with no behaviour attached.
 */
package com.dorvinix.live

enum class PlaybackFocusChangeState { NONE, GAIN, LOSS, TRANSIENT_LOSS, DUCK_LOSS, UNKNOWN }
