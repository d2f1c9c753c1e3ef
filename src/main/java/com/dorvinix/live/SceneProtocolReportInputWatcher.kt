/*
 * On every edit of the report text, cancels life and any api call, then calls clear with a notice
 * that the content changed and needs review again, and finally calls update, in that order.
 */
package com.dorvinix.live

import android.text.Editable
import android.text.TextWatcher

internal class SceneProtocolReportInputWatcher(
    private val activity: SceneProtocolActivity,
) : TextWatcher {
    override fun beforeTextChanged(
        value: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        value: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
        activity.life.cancel()
        activity.api?.cancel()
        activity.clear("报时内容已改变，请重新审核。")
        activity.update()
    }

    override fun afterTextChanged(value: Editable?) = Unit
}
