/*
 * Outcome of a popup check: whether it is settled, and its text.
 */
package com.dorvinix.live

data class PopupResolution(
    val confirmed: Boolean,
    val description: String,
)
