/*
 * Exposes MainActivity.selectPreparedAudio as a one-argument function value bound to one activity,
 * and passes each JSONObject given to invoke on to it.
 */
package com.dorvinix.live

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class SelectPreparedAudioFunction(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "selectPreparedAudio",
    "selectPreparedAudio(Lorg/json/JSONObject;)V",
    0
), Function1<JSONObject, Any?> {
    override fun invoke(
        p1: JSONObject
    ) {
        (receiver as MainActivity).selectPreparedAudio(p1)
    }
}
