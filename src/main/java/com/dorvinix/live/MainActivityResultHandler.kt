package com.dorvinix.live

import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Keeps the captured views, JSON and refs so each result is forwarded with them to
 * onAsyncFeedbackResult.
 */
class MainActivityResultHandler(
    val text: EditText, val activity: MainActivity, val view: AsyncFeedbackView,
    val json: JSONObject, val secondText: EditText, val first: Ref.ObjectRef<*>,
    val second: Ref.ObjectRef<*>, val third: Ref.ObjectRef<*>
) : Function1<JSONObject, Unit> {
    override fun invoke(p1: JSONObject): Unit = MainActivity.onAsyncFeedbackResult(
        text,
        activity,
        view,
        json,
        secondText,
        first,
        second,
        third,
        p1
    )
}
