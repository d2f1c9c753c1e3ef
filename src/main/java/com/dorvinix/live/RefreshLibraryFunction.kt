/*
 * Exposes MainActivity.refreshLibrary as a no-argument function value bound to the given activity.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshLibraryFunction(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "refreshLibrary",
    "refreshLibrary()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as MainActivity).refreshLibrary()
    }
}
