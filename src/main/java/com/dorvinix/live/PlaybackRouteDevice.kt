/*
 * Pairs an output device id with its numeric type code from a route sample.
 */
package com.dorvinix.live

data class PlaybackRouteDevice(val id: Int, val type: Int)
