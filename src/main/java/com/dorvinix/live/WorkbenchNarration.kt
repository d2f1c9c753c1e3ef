/*
 * Narration controls that do nothing: bind and showFloating ignore their arguments, and stop
 * always returns false.
 */
package com.dorvinix.live

import android.widget.Button
import android.widget.TextView

// No-op implementations that keep callers compiling.
object WorkbenchNarration {
    fun bind(control: Button, status: TextView, mayStart: () -> Boolean) = Unit
    fun stop(): Boolean = false
    fun showFloating(activity: MainActivity) = Unit
}
