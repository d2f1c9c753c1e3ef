/*
 * Holds the views, activity, capabilities and shared references needed to handle one request, so
 * the JSON account result can be passed on as a one-argument function.
 */
package com.dorvinix.live

import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityResultHandler(
    val endpointField: EditText, val activity: MainActivity, val feedback: AsyncFeedbackView,
    val capabilities: JSONObject, val tokenField: EditText, val ticket: Ref.ObjectRef<*>,
    val saved: Ref.ObjectRef<*>, val retry: Ref.ObjectRef<*>
) : Function1<JSONObject, Unit> {
    /**
     * The eight stored values go first, in constructor order, and the incoming result goes last.
     */
    override fun invoke(account: JSONObject): Unit = MainActivity.onAsyncFeedbackResult(
        endpointField,
        activity,
        feedback,
        capabilities,
        tokenField,
        ticket,
        saved,
        retry,
        account
    )
}
