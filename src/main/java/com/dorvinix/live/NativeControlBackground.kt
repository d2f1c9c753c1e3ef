/*
 * Builds a control's state-dependent background from rounded GradientDrawable shapes, with
 * separate looks for disabled, focused, pressed and default. shape and normal build the layers,
 * and dp converts density-independent sizes to pixels.
 */
package com.dorvinix.live

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable

object NativeControlBackground {
    fun create(context: Context, fill: Int, border: Boolean = true): Drawable {
        val ink = Color.rgb(0x52, 0x4C, 0x3D)
        val paper = Color.rgb(0xF3, 0xEF, 0xE5)
        val focus = Color.rgb(0x1D, 0x1F, 0x22)
        val pressed = LayerDrawable(
            arrayOf(
                shape(context, focus, paper, 2),
                normal(fill, ink, border, context)
            )
        ).apply { dp(context, 4).let { setLayerInset(1, it, it, it, it) } }
        // States are matched in the order they are added, so disabled wins over focused and
        // focused over pressed, and the empty set catches the rest; reordering them changes which
        // look is shown.
        return StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                normal(fill, ink, border, context).apply { alpha = 0x96 })
            addState(intArrayOf(android.R.attr.state_focused), pressed)
            addState(
                intArrayOf(android.R.attr.state_pressed),
                shape(context, fill, paper, 2)
            )
            addState(intArrayOf(), normal(fill, ink, border, context))
        }
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    private fun shape(
        context: Context,
        fill: Int,
        stroke: Int,
        width: Int,
        radius: Int = 8
    ) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(context, radius).toFloat()
        if (width > 0) setStroke(dp(context, width), stroke)
    }

    private fun normal(fill: Int, stroke: Int, border: Boolean, context: Context) =
        shape(context, fill, stroke, if (border) 1 else 0)
}
