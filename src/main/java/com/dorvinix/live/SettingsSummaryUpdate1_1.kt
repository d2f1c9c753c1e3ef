/*
 * Holds a summary view, a JSON value and the activity so that a no-argument call refreshes that
 * summary through MainActivity.settingsDialogUpdateSummary.
 */
package com.dorvinix.live

import android.widget.TextView
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import org.json.JSONObject

private class SettingsSummaryUpdate1_1(
    val summary: TextView, val value: JSONObject, val activity: MainActivity
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "updateSummary",
    "settingsDialog\$updateSummary(Landroid/widget/TextView;Lorg/json/JSONObject;Lcom/dorvinix/live/MainActivity;)V",
    0
), Function0<Any?> {
    override fun invoke() {
        // Each call reuses the same three stored objects.
        MainActivity.settingsDialogUpdateSummary(summary, value, activity)
    }
}
