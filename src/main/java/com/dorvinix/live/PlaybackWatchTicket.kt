/*
 * Pairs a binding with a generation; the monitor compares tickets by identity.
 */
package com.dorvinix.live

internal class PlaybackWatchTicket(val binding: PlaybackWatchBinding, val generation: Long)
