package com.dorvinix.live

/**
 * Immutable result of one route sample; the defaults give no devices, single-route reporting and
 * no focus record.
 */
data class PlaybackOutputSnapshot(
    val routeState: PlaybackRouteState, val devices: List<PlaybackRouteDevice> = emptyList(),
    val multipleRoutesSupported: Boolean = false, val focus: PlaybackFocusSnapshot? = null
)
