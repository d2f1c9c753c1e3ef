/*
 * Wraps a receiver as a no-argument callable that casts it to PlaybackService and calls
 * playPrepared.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl

private class PlayPreparedReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    PlaybackService::class.java,
    "playPrepared",
    "playPrepared()V",
    0
), () -> Any? {
    override fun invoke() = (receiver as PlaybackService).playPrepared()
}
