/*
 * Chooses an audio focus implementation by platform level and wires it to the given AudioManager
 * and Handler.
 */
@file:JvmName("PlaybackPlatformFocusKt")

package com.dorvinix.live

import android.media.AudioManager
import android.os.Handler

/**
 * Level 25 maps to LEGACY and level 26 maps to MODERN.
 */
internal fun playbackFocusApi(level: Int): PlaybackFocusApi =
    if (level >= 26) PlaybackFocusApi.MODERN else PlaybackFocusApi.LEGACY

internal fun createPlaybackPlatformFocus(
    audio: AudioManager, handler: Handler, level: Int
): PlaybackPlatformFocus =
    if (playbackFocusApi(level) == PlaybackFocusApi.MODERN)
        ModernPlaybackPlatformFocus(audio, handler)
    else LegacyPlaybackPlatformFocus(audio, handler)
