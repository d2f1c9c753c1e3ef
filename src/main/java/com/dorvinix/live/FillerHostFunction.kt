/*
 * Exposes MainActivity.fillerHost as a no-argument function value bound to one activity.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl

private class FillerHostFunction(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "fillerHost",
    "fillerHost()Lcom/dorvinix/live/FillerPreparationHost;",
    0
), Function0<Any?> {
    /**
     * The cast throws if the receiver passed in is not a MainActivity.
     */
    override fun invoke(): FillerPreparationHost = (receiver as MainActivity).fillerHost()
}
