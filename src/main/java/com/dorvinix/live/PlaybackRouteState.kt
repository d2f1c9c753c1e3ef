/*
 * States a route sample can report; the shown sampler attaches devices only to OBSERVED.
 */
package com.dorvinix.live

enum class PlaybackRouteState {
    SERVICE_INACTIVE, CONTEXT_CHANGED, NO_PLAYER, NOT_PLAYING, UNSUPPORTED, UNKNOWN, OBSERVED
}
