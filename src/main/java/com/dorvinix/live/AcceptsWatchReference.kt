/*
 * Wraps a receiver as a one-argument callable that casts it to PlaybackService and passes a ticket
 * to acceptsWatch.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl

private class AcceptsWatchReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    PlaybackService::class.java,
    "acceptsWatch",
    "acceptsWatch(Lcom/dorvinix/live/PlaybackWatchTicket;)Z",
    0
), (PlaybackWatchTicket) -> Any? {
    override fun invoke(p0: PlaybackWatchTicket) = (receiver as PlaybackService).acceptsWatch(p0)
}
