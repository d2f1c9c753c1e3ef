/*
 * Pairs a service id with a playback hold generation.
 */
package com.dorvinix.live

internal data class ContentPlaybackHold(val serviceId: Long, val generation: Long)
