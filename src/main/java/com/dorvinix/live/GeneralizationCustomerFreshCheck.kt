/*
 * Zero-argument function object bound to one GeneralizationCustomerActivity; invoking it calls
 * that activity's current() and returns its Boolean result.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl

private class GeneralizationCustomerFreshCheck(owner: GeneralizationCustomerActivity) :
    FunctionReferenceImpl(0, owner, GeneralizationCustomerActivity::class.java, "current", "current()Z", 0),
    Function0<Any?> {
    override fun invoke(): Boolean = (receiver as GeneralizationCustomerActivity).current()
}
