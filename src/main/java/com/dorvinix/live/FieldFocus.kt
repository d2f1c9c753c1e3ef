package com.dorvinix.live

/** A field key together with a start and end position. */
data class FieldFocus(
    val key: String,
    val start: Int,
    val end: Int,
)
