/*
 * Builds dark-themed Android form controls in code for one Activity and shows them in a dialog. A
 * caller typically makes a column(), fills it through label(), toggle(), button() and picker(),
 * then passes it to dialog(), which wraps it in a ScrollView and shows it. label(), button() and
 * toggle() add their views to the given parent themselves, while field(), text() and picker()
 * return detached views. Every size goes through dp(), so spacing follows the screen density.
 * feedbackTop() relies on dialog() having made the ScrollView the form's direct parent.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

internal class NativeForm(private val activity: Activity) {
    /**
     * Serves as both the dialog window fill and the text colour of primary buttons, so primary
     * labels take the dialog's own colour.
     */
    val bg = Color.rgb(29, 31, 34)
    val surface = Color.rgb(39, 41, 44)
    val gold = Color.rgb(213, 183, 120)
    val ivory = Color.rgb(243, 239, 229)
    val muted = Color.rgb(174, 170, 159)

    /**
     * Scales by screen density and truncates toward zero: at a density of 2.625, dp(14) is 36.75,
     * which becomes 36 pixels.
     */
    fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()

    fun column(padding: Int = 0) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    /**
     * Returns a detached label with muted text by default and 4dp of extra line spacing on top of
     * the normal line height.
     */
    fun text(value: String, size: Float = 13f, color: Int = muted) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        setLineSpacing(dp(4).toFloat(), 1f)
    }

    fun field(value: String, hint: String, multi: Boolean = false) = EditText(activity).apply {
        setText(value)
        setHint(hint)
        textSize = 15f
        setTextColor(ivory)
        setHintTextColor(muted)
        background = NativeControlBackground.create(activity, surface)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // Kotlin's infix or binds to the whole if expression, so the class is always
        // TYPE_CLASS_TEXT. Only one flag is added: multi-line input, or sentence capitalisation
        // for single-line input.
        inputType = InputType.TYPE_CLASS_TEXT or if (multi) {
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        // A multi-line field opens at 3 lines and grows to at most 12, and a single-line field
        // stays at exactly one. Both keep a 48dp minimum height.
        minLines = if (multi) 3 else 1
        maxLines = if (multi) 12 else 1
        minimumHeight = dp(48)
        gravity = Gravity.TOP or Gravity.START
    }

    /**
     * Passes the caption and the field to NativeFieldSupport.bind before adding either one. It
     * then appends the caption, with 14dp above and 6dp below, followed by the full-width field,
     * so order within the parent matches call order.
     */
    fun label(parent: LinearLayout, title: String, field: View) {
        val view = text(title)
        NativeFieldSupport.bind(view, field)
        parent.addView(
            view,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(14)
                bottomMargin = dp(6)
            },
        )
        parent.addView(
            field,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Adds the button to the parent with a 10dp top margin and also returns it so callers can
     * change it later. The click runs action with no argument.
     */
    fun button(parent: LinearLayout, title: String, primary: Boolean = false, action: () -> Unit): Button {
        val item = Button(activity).apply {
            text = title
            isAllCaps = false
            textSize = 14f
            // Primary buttons are filled gold with dark text, and others are filled with the
            // surface colour and gold text. The third create() argument is true only for
            // non-primary buttons.
            setTextColor(if (primary) bg else gold)
            background = NativeControlBackground.create(
                activity,
                if (primary) gold else surface,
                !primary,
            )
            minHeight = dp(48)
            setPadding(dp(12), dp(9), dp(12), dp(9))
            setOnClickListener { action() }
        }
        parent.addView(
            item,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) },
        )
        return item
    }

    /**
     * Returns the Switch after also() has already appended it to the parent at full width.
     */
    fun toggle(parent: LinearLayout, title: String, value: Boolean) = Switch(activity).apply {
        text = title
        isChecked = value
        setTextColor(ivory)
        minimumHeight = dp(48)
        setPadding(0, dp(8), 0, dp(8))
    }.also {
        parent.addView(
            it,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    fun picker(
        options: List<String>,
        selected: Int = 0,
        changed: (Int) -> Unit,
    ) = Spinner(activity).apply {
        adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            options,
        )
        minimumHeight = dp(48)
        // Clamps the start index to the list. With 3 options, selected 5 becomes 2. With an empty
        // list, size-1 is -1, raised to 0, so the index is 0.
        setSelection(selected.coerceIn(0, (options.size - 1).coerceAtLeast(0)))
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Seeded with the requested index, not the clamped one. The string form of each
            // position passes through accept(), and changed runs only when that returns true.
            private val selection = SelectionChanges(selected.toString())
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                (view as? TextView)?.setTextColor(ivory)
                if (selection.accept(position.toString())) {
                    changed(position)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Shows the dialog immediately and returns it. The negative button has no listener, so
     * pressing it just dismisses the dialog.
     */
    fun dialog(title: String, form: LinearLayout, close: String = "关闭"): AlertDialog {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(form) })
            .setNegativeButton(close, null)
            .create()
        dialog.show()
        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            setColor(bg)
        })
        // Resizing for the soft keyboard lets the ScrollView shrink, so lower fields can still be
        // scrolled into view while typing.
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        return dialog
    }

    /**
     * Works only on a form that dialog() put inside a ScrollView; otherwise the safe cast yields
     * null and nothing happens.
     */
    fun feedbackTop(form: LinearLayout) {
        (form.parent as? ScrollView)?.smoothScrollTo(0, 0)
    }
}
