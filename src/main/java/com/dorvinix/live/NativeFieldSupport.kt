/*
 * Links labels to fields for accessibility, and saves and restores which tagged field had focus
 * along with its selection. A field must be tagged with identify first, because capture and
 * restore only find fields by that tag prefix.
 */
package com.dorvinix.live

import android.view.View
import android.widget.EditText
import android.widget.TextView

object NativeFieldSupport {
    fun bind(label: TextView, field: View) {
        if (field.id == View.NO_ID) field.id = View.generateViewId()
        label.labelFor = field.id
        field.minimumHeight = (48 * field.resources.displayMetrics.density).toInt()
    }

    fun identify(field: EditText, key: String) {
        field.tag = "kirin-field:$key"
    }

    fun capture(root: View): FieldFocus? {
        val field = root.findFocus() as? EditText ?: return null
        val key = (field.tag as? String)?.takeIf { it.startsWith("kirin-field:") } ?: return null
        // A negative selection, as EditText reports when there is none, becomes 0.
        return FieldFocus(key, field.selectionStart.coerceAtLeast(0), field.selectionEnd.coerceAtLeast(0))
    }

    fun restore(root: View, saved: FieldFocus?) {
        val value = saved ?: return
        val field = root.findViewWithTag<View>(value.key) as? EditText ?: return
        field.requestFocus()
        // Offsets are clamped to the current text length in case the text has become shorter.
        field.setSelection(value.start.coerceIn(0, field.length()), value.end.coerceIn(0, field.length()))
    }
}
