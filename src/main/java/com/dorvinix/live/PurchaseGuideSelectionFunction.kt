/*
 * Exposes MainActivity.purchaseGuideSelection as a no-argument function value bound to one
 * activity; invoke throws a cast error if the receiver is not a MainActivity.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl

private class PurchaseGuideSelectionFunction(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "purchaseGuideSelection",
    "purchaseGuideSelection()Lcom/dorvinix/live/PurchaseGuideSelection;",
    0
), Function0<Any?> {
    override fun invoke(): PurchaseGuideSelection =
        (receiver as MainActivity).purchaseGuideSelection()
}
