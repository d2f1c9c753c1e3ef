/*
 * Data class pairing an alias with a platform string; equality compares both fields.
 */
package com.dorvinix.live

data class TaskSpaceProfile(
    val alias: String,
    val platform: String,
)
