/*
 * Two-valued tag, LEGACY or MODERN, with no behaviour of its own.
 */
package com.dorvinix.live

internal enum class PlaybackFocusApi { LEGACY, MODERN }
