/*
 * Wraps a receiver as a no-argument callable that casts it to PlaybackService and calls
 * ensurePreparingWatch.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl

private class EnsurePreparingWatchReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    PlaybackService::class.java,
    "ensurePreparingWatch",
    "ensurePreparingWatch()V",
    0
), () -> Any? {
    override fun invoke() = (receiver as PlaybackService).ensurePreparingWatch()
}
